/*
 * Reads a bundled XML resource into a flat settings map: the nested parser stores each leaf's
 * trimmed text found inside Android elements under its slash-joined path. Two keys get special
 * values: Marketplace holds a recognized store tag's name, and SupportedRenditions holds a list of
 * TargetDimension. Missing-resource and parse failures are logged rather than thrown.
 */
package com.brironix.subaru.drive.android.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.TargetDimension;
import com.brironix.subaru.drive.android.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class LocalSettingsReader {
	
	private Context _context;
	
	@Inject
	public LocalSettingsReader(Context context) {
		this._context = context;
	}
	
	/**
	 * The map is filled in place, so a failure midway keeps entries stored before it, and a
	 * missing resource yields an empty map.
	 */
	public Map<String, Object> getSettings() {
		Map<String, Object> settings = new HashMap<String, Object>();
		try {
			// Raw resource holding the application settings XML
			AppSettingsXmlParser.parseAppSettingsXml(_context.getResources().openRawResource(2131034112), settings);
		} catch (Resources.NotFoundException ex) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", ex);
		} catch (XmlPullParserException ex) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", ex);
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
		}
		return settings;
	}
	
	private static class AppSettingsXmlParser extends BaseXmlParser {

		public static void parseAppSettingsXml(InputStream contentStream, Map<String, Object> settings) throws XmlPullParserException, IOException {
			XmlPullParser parser = createParser(contentStream);
			parser.nextTag();
			try {
			  int evtType = parser.getEventType();
			  while (evtType != XmlPullParser.END_TAG) {
				  if (parser.getEventType() == XmlPullParser.START_TAG) {
					  String elementName = parser.getName();
					  if ("Settings".equals(elementName)) {
						  /*move on to inner elements*/
					  } else if ("Android".equals(elementName)) {
						  processAndroidTag(parser, settings);
					  } else {
						  skipTag(parser);
					  }
				  }
				  evtType = parser.next();
			  }
			} finally {
			  if (contentStream != null) {
				  try {
					  contentStream.close(); 
				  } catch (Exception ignored) {}
			  }
			}
		}
		
		private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings) throws XmlPullParserException, IOException {
			// Moves off the Android start tag so the walk begins inside it; an empty element lands
			// on its end tag and stores nothing.
			parser.next(); /*skip the tag*/
			processSubTag(parser, settings, "");
		}
		
		private static void processSubTag(XmlPullParser parser, Map<String, Object> settings, String prefix) throws XmlPullParserException, IOException {
			int evtType = parser.getEventType();
			while (evtType != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					String tagName = parser.getName();
					
					// Attributes are readable only while the parser sits on the start tag, so the
					// rendition is handled before the text read below moves the parser.
					if (prefix.startsWith("SupportedRenditions") && tagName.equals("Rendition")) {
						processRenditionTag(parser, settings);
					}
					
					String tagText = readXmlTextNoFail(parser).trim();
					// Records the store name itself, e.g. an Amazon tag under Marketplace sets
					// Marketplace to Amazon; a later matching tag overwrites an earlier one.
					if (prefix.startsWith("Marketplace") 
							&& (tagName.equals("GooglePlay") || tagName.equals("Amazon") || tagName.equals("Samsung"))) {
						settings.put("Marketplace", tagName);
					}
					// Text that trims to empty marks a container, so the walk descends with the
					// tag added to the prefix: Marketplace holding GooglePlay with text true
					// yields key Marketplace/GooglePlay.
					if (!Strings.isNullOrEmpty(tagText)) {
						settings.put(prefix + tagName, tagText);
					} else {
						processSubTag(parser, settings, prefix + tagName + "/");
					}
				}
				evtType = parser.next();
			}
		}

		private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings) {
			String shortEdgeStr = parser.getAttributeValue(null, "ShortEdge");
			String longEdgeStr = parser.getAttributeValue(null, "LongEdge");
			
			// Both edges must be present and parse as integers, otherwise the rendition is
			// silently dropped.
			if (shortEdgeStr != null && longEdgeStr != null) {
				Integer shortEdge = Ints.tryParse(shortEdgeStr);
				Integer longEdge = Ints.tryParse(longEdgeStr);
				
				if (shortEdge != null && longEdge != null) {
					@SuppressWarnings("unchecked")
					Collection<TargetDimension> list = (Collection<TargetDimension>) settings.get("SupportedRenditions");
					if (list == null) {
						list = new ArrayList<TargetDimension>();
						settings.put("SupportedRenditions", list);
					}
					try {
						// Long edge goes first: ShortEdge 768 and LongEdge 1024 become
						// TargetDimension(1024, 768); a rejected pair is logged and skipped.
						list.add(new TargetDimension(longEdge, shortEdge));
					} catch (IllegalArgumentException ex) {
						DpsLog.e(DpsLogCategory.SETTINGS, ex);
					}
				}
			}
		}
	}
}
