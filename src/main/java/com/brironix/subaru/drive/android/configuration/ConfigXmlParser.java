package com.brironix.subaru.drive.android.configuration;

import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.configuration.exceptions.ConfigParserException;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.utils.BaseXmlParser;
import com.brironix.subaru.drive.android.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a <result> root holding <apis> and <endpoints>. Only API versions from 1 to 2 inclusive
 * are accepted.
 */
@Singleton
class ConfigXmlParser extends BaseXmlParser {

	/**
	 * This is the inclusive range checked in parseApis. Raising the maximum admits newer <api>
	 * blocks.
	 */
	private int _minimumSupportedApiVersion = 1;
	private int _maximumSupportedApiVersion = 2;
	
	@Inject
	public ConfigXmlParser() {
	}

	/**
	 * Endpoints and the external_signin keys share one map, and a later duplicate key overwrites
	 * an earlier one. The stream is always closed, and I/O or XML errors are rethrown as
	 * ConfigParserException.
	 */
	public Map<String, String> parseViewerRoles(InputStream contentStream) throws ConfigParserException {
		Map<String, String> parsedRoles = new HashMap<String, String>();
		try {
			XmlPullParser parser = createParser(contentStream);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "result");

			Map<String, String> parsedElement;

			// The loop ends at </result>. Each handler must leave the parser on its own end tag,
			// or the loop would stop early.
			while (parser.next() != XmlPullParser.END_TAG) {
				// Ignores whitespace
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String elementName = parser.getName();
				if (elementName.equals("apis")) {
					parsedElement = parseApis(parser);
					parsedRoles.putAll(parsedElement);
				} else if (elementName.equals("endpoints")) {
					parsedElement = parseEndpoints(parser);
					parsedRoles.putAll(parsedElement);
				} else {
					// Unexpected start tag; skip it.
					DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", elementName);
					skipTag(parser);
				}
			}
		} catch (IOException ex) {
			throw new ConfigParserException(ex);
		} catch (XmlPullParserException ex) {
			throw new ConfigParserException(ex);
		} finally {
			if (contentStream != null) {
				try {
					contentStream.close();
				} catch (Exception ignored) {}
			}
		}

		return parsedRoles;
	}

	private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException {
		Map<String, String> endpoints = new HashMap<String, String>();
		parser.require(XmlPullParser.START_TAG, null, "endpoints");
		while (parser.next() != XmlPullParser.END_TAG) {
			// Ignores whitespace
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String serviceName = parser.getName();
			String serviceUri = readXmlTextNoFail(parser);
			// A repeated service name keeps the last value read.
			endpoints.put(serviceName, serviceUri);
		}
		return endpoints;
	}

	private Map<String, String> parseApis(XmlPullParser parser) throws XmlPullParserException, IOException, ConfigParserException {
		Map<String, String> apis = new HashMap<String, String>();
		parser.require(XmlPullParser.START_TAG, null, "apis");

		String serviceAuthUrl = null;
		int maxApiVersion = 0;

		while (parser.next() != XmlPullParser.END_TAG) {
			// Ignores whitespace
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String elementName = parser.getName();
			// Starts by looking for the entry tag
			if (elementName.equals("api")) {
				String versionString = parser.getAttributeValue(null, "version");
				// This stays -1 when the attribute is missing or non-numeric (parseInt also
				// rejects null), so the minimum check below skips the tag.
				int versionInt = -1;
				try {
				  versionInt = Integer.parseInt(versionString);
				} catch (NumberFormatException ex) {
				  // TODO We need to better handle the fix for this. Where can we display the error?
				  DpsLog.w(DpsLogCategory.CONFIG, "Unable to interpret API version of: %s", versionString);
				}
				// We support version 1 and up. -1 should be dealt with at another time.
				if (_minimumSupportedApiVersion > versionInt) {
					// TODO We need to better handle the fix for this. Where can we display the error?
					DpsLog.w(DpsLogCategory.CONFIG, "Received unsupported API version of: %s", versionString);
					skipTag(parser);
					continue;
				}
				// Only the highest in-range version is kept, whatever the order. For example,
				// versions 1, 3, 2 give: 1 parsed, 3 skipped, then 2 parsed and kept.
				if (versionInt <= maxApiVersion || versionInt > _maximumSupportedApiVersion) {
					// Skip the tag since this is a version we already have data for or greater than max.
					skipTag(parser);
					continue;
				}
				// Use the maximum value tag to get the external authentication service.
				serviceAuthUrl = parseApi(parser);
				// The higher version's result replaces the earlier URL even when parseApi returned
				// null.
				maxApiVersion = versionInt;
			} else {
				// Unexpected start tag; skip it.
				DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", elementName);
				skipTag(parser);
			}
		}
		// The version is stored as a string, e.g. "2". Neither key is written without a URL.
		if (!Strings.isNullOrEmpty(serviceAuthUrl)) {
			apis.put("external_signin", serviceAuthUrl);
			apis.put("external_signin_version", Integer.toString(maxApiVersion));
		} else {
			DpsLog.e(DpsLogCategory.CONFIG, "Parsed apis element but was unable to retrieve a serviceAuthUrl.");
		}

		return apis;
	}

	/**
	 * An explicit serviceAuthURL wins; otherwise the URL is built from serviceHost and
	 * servicePath. This returns null when neither an auth URL nor a host is present.
	 */
	private static String parseApi(XmlPullParser parser) throws XmlPullParserException, IOException {
		// This method expects to be given an opening <api> element and it will leave the
		// parser at the closing </api> element.
		parser.require(XmlPullParser.START_TAG, null, "api");
		String serviceAuthUrl = null;
		String servicePath = null;
		String serviceHostUrl = null;
		while (parser.next() != XmlPullParser.END_TAG) {
			// Ignores whitespace
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String elementName = parser.getName();
			if (elementName.equals("serviceHost")) {
				serviceHostUrl = readXmlTextNoFail(parser);
			} else if (elementName.equals("servicePath")) {
				servicePath = readXmlTextNoFail(parser);
			} else if (elementName.equals("serviceAuthURL")) {
				serviceAuthUrl = readXmlTextNoFail(parser);
			} else {
				// Unexpected start tag; skip it.
				DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", elementName);
				skipTag(parser);
			}
		}
		// Without an explicit auth URL, build one from the host and path.
		if (Strings.isNullOrEmpty(serviceAuthUrl) && !Strings.isNullOrEmpty(serviceHostUrl)) {
			// A missing servicePath is passed as an empty string rather than null.
			serviceAuthUrl = UriUtils.combinePathParts(serviceHostUrl, Strings.nullToEmpty(servicePath));
		}
		return serviceAuthUrl;
	}

}
