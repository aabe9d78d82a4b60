/*
 * Turns an article's Folio.xml into an ArticleDescriptor in two stages. A pull-parser pass fills a
 * ContentStack with metadata, settings, per-orientation page assets and overlays.
 * createArticleDescriptor then lays the pages out as Tiles and hands each overlay to the tile
 * where it starts. Each overlay element is first gathered into an OverlayElement so that its
 * attributes, rects, assets, bindings and nested overlays are all known before readOverlay picks a
 * model type. Containers are then rewritten as scrollable frames or multi-state overlays, and
 * slideshows as multi-state overlays plus buttons. Parse, date and value-conversion failures all
 * surface as FolioReaderException.
 */
package com.brironix.subaru.drive.android.foliomodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Asset;
import com.brironix.subaru.drive.android.foliomodel.AudioOverlay;
import com.brironix.subaru.drive.android.foliomodel.BaseOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.ButtonOverlay;
import com.brironix.subaru.drive.android.foliomodel.ChangeStateOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.HorizontalJustification;
import com.brironix.subaru.drive.android.foliomodel.HtmlAsset;
import com.brironix.subaru.drive.android.foliomodel.HyperlinkOverlay;
import com.brironix.subaru.drive.android.foliomodel.IOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.ImageOverlay;
import com.brironix.subaru.drive.android.foliomodel.ImagePanOverlay;
import com.brironix.subaru.drive.android.foliomodel.ImageSequenceOverlay;
import com.brironix.subaru.drive.android.foliomodel.LayoutType;
import com.brironix.subaru.drive.android.foliomodel.MatchOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.MultiStateOverlay;
import com.brironix.subaru.drive.android.foliomodel.NextStateOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.OnEventOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.OpenLinkAction;
import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.foliomodel.OverlayAction;
import com.brironix.subaru.drive.android.foliomodel.OverlayActionGroup;
import com.brironix.subaru.drive.android.foliomodel.OverlayEvent;
import com.brironix.subaru.drive.android.foliomodel.PauseOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.PdfAsset;
import com.brironix.subaru.drive.android.foliomodel.PlaySlideshowOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.RasterAsset;
import com.brironix.subaru.drive.android.foliomodel.ResetOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.ScalingBehavior;
import com.brironix.subaru.drive.android.foliomodel.ScrollableFrameOverlay;
import com.brironix.subaru.drive.android.foliomodel.SetPropertyOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.SleepOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.StartOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.StopOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.SupportedOrientations;
import com.brironix.subaru.drive.android.foliomodel.TargetDimension;
import com.brironix.subaru.drive.android.foliomodel.Tile;
import com.brironix.subaru.drive.android.foliomodel.VerticalJustification;
import com.brironix.subaru.drive.android.foliomodel.VideoOverlay;
import com.brironix.subaru.drive.android.foliomodel.WebviewOverlay;
import com.brironix.subaru.drive.android.model.vo.ArticleDescriptor;
import com.brironix.subaru.drive.android.utils.BaseXmlParser;
import com.brironix.subaru.drive.android.utils.Version;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an article's Folio.xml. Attribute and element names are the model's field names; asset
 * paths are relative to the article folder; top-level overlay bounds are in article coordinates,
 * child overlay bounds are relative to their parent.
 */
public class FolioXmlReader extends BaseXmlParser {

	/**
	 * One parsed overlay element before it becomes a model overlay.
	 */
	private static final class OverlayElement {
		/**
		 * Attributes of the overlay's own start tag, keyed by name.
		 */
		final Map<String, String> attributes;
		/**
		 * Rectangles keyed by the child element's name, such as portraitBounds,
		 * landscapeScrollableBounds or portraitInitialViewport.
		 */
		final Map<String, Rect> rects = new HashMap<String, Rect>();
		final List<OverlayAsset> assets = new ArrayList<OverlayAsset>();
		final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();
		/**
		 * Nested overlays already converted by recursive readOverlay calls, in document order.
		 */
		final List<Overlay> children = new ArrayList<Overlay>();
		/**
		 * Insertion order is document order, which makes the first state read the fallback default
		 * in convertContainer.
		 */
		final LinkedHashMap<String, Set<String>> states = new LinkedHashMap<String, Set<String>>();
		final List<OverlayEvent> events = new ArrayList<OverlayEvent>();
		/**
		 * Slideshow layouts keyed by element name, such as portraitLayout and landscapeLayout.
		 */
		final Map<String, SlideshowOverlay.Layout> layouts = new HashMap<String, SlideshowOverlay.Layout>();

		OverlayElement(Map<String, String> attributes) {
			this.attributes = attributes;
		}

		String get(String name) {
			return attributes.get(name);
		}

		boolean bool(String name, boolean defaultValue) {
			return convertToBoolean(attributes.get(name), defaultValue);
		}

		int integer(String name, int defaultValue) {
			return convertToInt(attributes.get(name), defaultValue);
		}

		float decimal(String name, float defaultValue) {
			String value = attributes.get(name);
			// Float.parseFloat throws NumberFormatException, an IllegalArgumentException, on bad
			// text, and readArticleFolioXml wraps that as FolioReaderException.
			return value == null ? defaultValue : Float.parseFloat(value);
		}
	}

	@Inject
	public FolioXmlReader() {
	}

	/**
	 * Reads the Folio.xml stream of the article stored in articleRoot; the stream is closed.
	 */
	public ArticleDescriptor readArticleFolioXml(InputStream in, File articleRoot, boolean isRightBinding) throws FolioReaderException {
		try {
			XmlPullParser parser = createParser(in);
			parser.nextTag();
			// The document root must be folio, and readContentStack reads its attributes, so the
			// parser has to stay on this start tag.
			parser.require(XmlPullParser.START_TAG, null, "folio");
			ContentStack stack = readContentStack(parser, articleRoot);
			return createArticleDescriptor(stack, articleRoot, isRightBinding);
		} catch (XmlPullParserException | IOException | ParseException | IllegalArgumentException e) {
			throw new FolioReaderException(e);
		} finally {
			try {
				// A failure while closing is ignored so that it cannot replace the returned
				// descriptor or the exception already being thrown.
				in.close();
			} catch (IOException ignored) {}
		}
	}

	private ContentStack readContentStack(XmlPullParser parser, File root) throws XmlPullParserException, IOException, ParseException, FolioReaderException {
		ContentStack stack = new ContentStack();
		Map<String, String> attributes = readAttributes(parser);
		stack.id = attributes.get("id");
		// A missing version leaves formatVersion null, while a missing targetViewerVersion falls
		// back to the parser's default constant.
		stack.formatVersion = attributes.get("version") == null ? null : Version.fromString(attributes.get("version"));
		stack.targetViewerVersion = attributes.get("targetViewerVersion") == null
				? FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION : Version.fromString(attributes.get("targetViewerVersion"));
		if (attributes.get("orientation") != null) {
			stack.orientation = SupportedOrientations.fromString(attributes.get("orientation"));
		}
		// targetDimensions is required because createArticleDescriptor derives both page sizes
		// from it.
		if (attributes.get("targetDimensions") == null) {
			throw new FolioReaderException("Folio.xml has no targetDimensions");
		}
		stack.targetDimensions = TargetDimension.fromString(attributes.get("targetDimensions"));

		// Each branch below must consume its element through its end tag, so that the END_TAG
		// ending this loop is the folio's own.
		while (next(parser) != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("metadata")) {
				readMetadata(parser, stack);
			} else if (name.equals("settings")) {
				attributes = readAttributes(parser);
				if (attributes.get("layout") != null) {
					stack.layout = LayoutType.fromString(attributes.get("layout"));
				}
				if (attributes.get("smoothScrolling") != null) {
					stack.smoothScrolling = SupportedOrientations.fromString(attributes.get("smoothScrolling"));
				}
				// Attributes that are absent keep the ContentStack's existing values, because
				// those values are passed as the defaults.
				stack.alwaysDisplayOverlays = convertToBoolean(attributes.get("alwaysDisplayOverlays"), stack.alwaysDisplayOverlays);
				stack.enableZooming = convertToBoolean(attributes.get("enableZooming"), stack.enableZooming);
				skipTag(parser);
			} else if (name.equals("toc")) {
				// The toc source is resolved like any asset path, so a relative path becomes a
				// file under the article folder.
				stack.toc = resolve(root, parser.getAttributeValue(null, "source"));
				skipTag(parser);
			} else if (name.equals("portrait")) {
				stack.portraitAssets = readStackAssets(parser, root);
			} else if (name.equals("landscape")) {
				stack.landscapeAssets = readStackAssets(parser, root);
			} else if (name.equals("overlays")) {
				// The lists are created only here, so a Folio.xml without an overlays element
				// leaves them null, and createTiles checks for that.
				stack.portraitOverlays = new ArrayList<Overlay>();
				stack.landscapeOverlays = new ArrayList<Overlay>();
				List<Overlay> overlays = new ArrayList<Overlay>();
				// Every start tag inside overlays is handed to readOverlay, whatever its name.
				while (next(parser) != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						readOverlay(parser, root, overlays);
					}
				}
				// An overlay with both bounds goes into both lists, and one with neither goes into
				// no list.
				for (Overlay overlay : overlays) {
					if (overlay.portraitBounds != null) {
						stack.portraitOverlays.add(overlay);
					}
					if (overlay.landscapeBounds != null) {
						stack.landscapeOverlays.add(overlay);
					}
				}
			} else {
				skipTag(parser);
			}
		}

		// At least one orientation must have pages; createArticleDescriptor relies on this when it
		// derives the supported orientations.
		if (stack.portraitAssets == null && stack.landscapeAssets == null) {
			throw new FolioReaderException("Folio.xml has no portrait or landscape pages");
		}
		return stack;
	}

	private void readMetadata(XmlPullParser parser, ContentStack stack) throws XmlPullParserException, IOException, ParseException {
		while (next(parser) != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// The key attribute has to be read before readXmlTextNoFail moves the parser off the
			// start tag.
			String key = parser.getAttributeValue(null, "key");
			String text = readXmlTextNoFail(parser);
			switch (name) {
				case "title": stack.title = text; break;
				case "description": stack.description = text; break;
				case "author": stack.author = text; break;
				case "kicker": stack.kicker = text; break;
				case "section": stack.section = text; break;
				// parseDateString can throw ParseException, which readArticleFolioXml turns into
				// FolioReaderException.
				case "lastUpdated": stack.lastUpdated = parseDateString(text); break;
				// Repeated tag and intent elements accumulate; the other scalar cases keep the
				// last value seen.
				case "tag": stack.tags.add(text); break;
				case "intent": stack.intents.add(text); break;
				case "other": stack.otherMetadata.put(key, text); break;
				case "hasPhoto": stack.hasPhoto = convertToBoolean(text); break;
				case "hasVideo": stack.hasVideo = convertToBoolean(text); break;
				case "hasAudio": stack.hasAudio = convertToBoolean(text); break;
				case "hasSlideshow": stack.hasSlideshow = convertToBoolean(text); break;
				case "isAdvertisement": stack.isAdvertisement = convertToBoolean(text); break;
				case "hideFromToc": stack.hideFromToc = convertToBoolean(text); break;
				case "isTrustedContent": stack.isTrustedContent = convertToBoolean(text); break;
				// Unknown metadata is only logged; its text has already been consumed, so the loop
				// stays in step.
				default: DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Ignoring metadata %s", name);
			}
		}
	}

	/**
	 * Returns one entry per asset element in document order, and that order becomes the page
	 * order.
	 */
	private List<ContentStackAsset> readStackAssets(XmlPullParser parser, File root) throws XmlPullParserException, IOException, FolioReaderException {
		List<ContentStackAsset> assets = new ArrayList<ContentStackAsset>();
		while (next(parser) != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (!parser.getName().equals("asset")) {
				skipTag(parser);
				continue;
			}
			ContentStackAsset asset = new ContentStackAsset();
			while (next(parser) != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("content")) {
					asset.content = readRendition(parser, root);
				} else if (name.equals("scrubber")) {
					asset.scrubber = readRendition(parser, root);
				} else if (name.equals("thumbnail")) {
					asset.thumbnail = readRendition(parser, root);
				} else {
					skipTag(parser);
				}
			}
			// Every page asset needs content, because createTiles reads the content's type, source
			// and size.
			if (asset.content == null) {
				throw new FolioReaderException("Folio.xml has a page asset without content");
			}
			assets.add(asset);
		}
		return assets;
	}

	private AssetRendition readRendition(XmlPullParser parser, File root) throws XmlPullParserException, IOException, FolioReaderException {
		Map<String, String> attributes = readAttributes(parser);
		// skipTag consumes the element, since a rendition's data lives entirely in its attributes.
		skipTag(parser);
		if (attributes.get("source") == null) {
			throw new FolioReaderException("Folio.xml has a rendition without source");
		}
		AssetRendition rendition = new AssetRendition();
		// A rendition without a type is treated as raster.
		rendition.type = attributes.get("type") == null ? AssetType.RASTER : AssetType.fromString(attributes.get("type"));
		rendition.source = resolve(root, attributes.get("source"));
		// The size may be null here; toAsset later falls back to the page size.
		rendition.size = parseDimension(attributes.get("size"));
		rendition.includesOverlays = convertToBoolean(attributes.get("includesOverlays"));
		rendition.paginated = convertToBoolean(attributes.get("paginated"));
		return rendition;
	}

	/**
	 * Reads one overlay element and adds the model overlays it becomes to out (a slideshow adds its
	 * buttons too; unrendered types add nothing).
	 */
	private void readOverlay(XmlPullParser parser, File root, List<Overlay> out) throws XmlPullParserException, IOException, FolioReaderException {
		// Attributes are taken before the loop because next() moves the parser off the overlay's
		// start tag.
		OverlayElement e = new OverlayElement(readAttributes(parser));
		while (next(parser) != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("asset")) {
				OverlayAsset asset = new OverlayAsset();
				Map<String, String> attributes = readAttributes(parser);
				asset.id = attributes.get("id");
				asset.source = attributes.get("source");
				if (attributes.get("type") != null) {
					asset.type = AssetType.fromString(attributes.get("type"));
				}
				asset.size = parseDimension(attributes.get("size"));
				asset.tag = attributes.get("tag");
				asset.isLandscape = convertToBoolean(attributes.get("isLandscape"));
				e.assets.add(asset);
				skipTag(parser);
			} else if (name.equals("overlay")) {
				// A nested overlay recurses into the same method, so a child slideshow adds its
				// multi-state overlay and its buttons to children.
				readOverlay(parser, root, e.children);
			} else if (name.equals("onEvent")) {
				// Every start tag inside onEvent is read as an action, so with several the last
				// one wins; a binding with no action is rejected.
				OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.fromString(parser.getAttributeValue(null, "type")));
				binding.target = parser.getAttributeValue(null, "target");
				while (next(parser) != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						binding.action = readAction(parser);
					}
				}
				if (binding.action == null) {
					throw new FolioReaderException("Folio.xml has an onEvent binding without action");
				}
				e.bindings.add(binding);
			} else if (name.equals("match")) {
				MatchOverlayBinding binding = new MatchOverlayBinding();
				binding.target = parser.getAttributeValue(null, "target");
				binding.attributeToMatch = parser.getAttributeValue(null, "attributeToMatch");
				binding.valueToMatch = parser.getAttributeValue(null, "valueToMatch");
				binding.attributeToSet = parser.getAttributeValue(null, "attributeToSet");
				binding.valueToSetIfMatch = parser.getAttributeValue(null, "valueToSetIfMatch");
				binding.valueToSetIfNoMatch = parser.getAttributeValue(null, "valueToSetIfNoMatch");
				e.bindings.add(binding);
				skipTag(parser);
			} else if (name.equals("state")) {
				String overlayIds = parser.getAttributeValue(null, "overlays");
				// The overlays attribute is split on runs of whitespace and commas: " a, b  c"
				// trims to "a, b  c" and yields {a, b, c}. A missing attribute gives an empty set.
				e.states.put(parser.getAttributeValue(null, "id"), overlayIds == null ? new HashSet<String>()
						: new HashSet<String>(Arrays.asList(overlayIds.trim().split("[\\s,]+"))));
				skipTag(parser);
			} else if (name.equals("event")) {
				OverlayEvent event = new OverlayEvent();
				event.type = OverlayEvent.Type.fromString(parser.getAttributeValue(null, "type"));
				event.handler = OverlayEvent.Handler.fromString(parser.getAttributeValue(null, "handler"));
				event.reverseDirection = convertToBoolean(parser.getAttributeValue(null, "reverseDirection"));
				e.events.add(event);
				skipTag(parser);
			} else if (name.endsWith("Layout")) {
				e.layouts.put(name, readSlideshowLayout(parser));
			} else if (name.endsWith("Bounds") || name.endsWith("Viewport")) {
				e.rects.put(name, readRect(parser));
			} else {
				skipTag(parser);
			}
		}

		String id = e.get("id");
		// The id is required because it is used as the model overlay's id, the name state sets
		// match against, and the prefix of slideshow image and button ids.
		if (id == null) {
			throw new FolioReaderException("Folio.xml has an overlay without id");
		}
		OverlayType type = OverlayType.fromString(e.get("type"));
		Overlay overlay;
		switch (type) {
			case AUDIO: {
				AudioOverlay audio = new AudioOverlay(id);
				audio.uri = resolve(root, e.get("uri"));
				audio.autoStart = e.bool("autoStart", audio.autoStart);
				audio.autoStartDelay = e.integer("autoStartDelay", audio.autoStartDelay);
				audio.continuePlayingInBackground = e.bool("continuePlayingInBackground", audio.continuePlayingInBackground);
				// Audio assets are told apart by orientation and by the tags play and pause.
				audio.portraitPlayAssets = assets(e, root, false, "play");
				audio.portraitPauseAssets = assets(e, root, false, "pause");
				audio.landscapePlayAssets = assets(e, root, true, "play");
				audio.landscapePauseAssets = assets(e, root, true, "pause");
				overlay = audio;
				break;
			}
			case BUTTON: {
				ButtonOverlay button = new ButtonOverlay(id);
				button.portraitNormalAsset = asset(e, root, false, "normal");
				button.portraitDownAsset = asset(e, root, false, "down");
				button.portraitDisabledAsset = asset(e, root, false, "disabled");
				button.landscapeNormalAsset = asset(e, root, true, "normal");
				button.landscapeSelectedAsset = asset(e, root, true, "selected");
				button.landscapeDownAsset = asset(e, root, true, "down");
				button.landscapeDisabledAsset = asset(e, root, true, "disabled");
				button.stateTransitionDuration = e.integer("stateTransitionDuration", button.stateTransitionDuration);
				button.bindings.addAll(e.bindings);
				overlay = button;
				break;
			}
			case CONTAINER: {
				ContainerOverlay container = new ContainerOverlay(id);
				// The bounds are set now because convertContainer copies them from the container
				// with copyBase.
				initOverlay(container, e);
				if (e.get("layoutPolicy") != null) {
					container.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(e.get("layoutPolicy"));
				}
				container.showScrollIndicators = e.bool("showScrollIndicators", container.showScrollIndicators);
				container.hiddenUntilTriggered = e.bool("hiddenUntilTriggered", container.hiddenUntilTriggered);
				container.circularViewEnabled = e.bool("circularViewEnabled", container.circularViewEnabled);
				container.stateTransitionDuration = e.integer("stateTransitionDuration", container.stateTransitionDuration);
				container.overlayStates.putAll(e.states);
				container.defaultState = e.get("defaultState");
				container.overlayEvents.addAll(e.events);
				container.bindings.addAll(e.bindings);
				// Children are split by which bounds they have; one with both appears in both
				// lists.
				for (Overlay child : e.children) {
					if (child.portraitBounds != null) {
						container.portraitChildren.add(child);
					}
					if (child.landscapeBounds != null) {
						container.landscapeChildren.add(child);
					}
				}
				// The model type of a container depends on its states and events, and
				// convertContainer chooses it.
				overlay = convertContainer(container);
				break;
			}
			case HYPERLINK: {
				HyperlinkOverlay hyperlink = new HyperlinkOverlay(id);
				hyperlink.uri = e.get("uri") == null ? null : Uri.parse(e.get("uri"));
				hyperlink.uriDescription = e.get("uriDescription");
				hyperlink.requestNavigationConfirmation = e.bool("requestNavigationConfirmation", hyperlink.requestNavigationConfirmation);
				hyperlink.openInApplication = e.bool("openInApplication", hyperlink.openInApplication);
				// Only assets tagged up or down are used, and a later asset with the same tag
				// replaces an earlier one.
				for (OverlayAsset asset : e.assets) {
					if ("up".equals(asset.tag)) {
						hyperlink.upStateAssetUri = resolve(root, asset.source);
					} else if ("down".equals(asset.tag)) {
						hyperlink.downStateAssetUri = resolve(root, asset.source);
					}
				}
				overlay = hyperlink;
				break;
			}
			case IMAGE: {
				ImageOverlay image = new ImageOverlay(id);
				if (e.get("scalingBehavior") != null) {
					image.scalingBehavior = ScalingBehavior.fromString(e.get("scalingBehavior"));
				}
				if (e.get("verticalJustification") != null) {
					image.verticalJustification = VerticalJustification.fromString(e.get("verticalJustification"));
				}
				if (e.get("horizontalJustification") != null) {
					image.horizontalJustification = HorizontalJustification.fromString(e.get("horizontalJustification"));
				}
				// The untagged asset of each orientation is the image itself, and
				// pdfThumbnail-tagged assets are its thumbnails.
				image.portraitAsset = asset(e, root, false, null);
				image.landscapeAsset = asset(e, root, true, null);
				image.portraitPdfThumbnail = asset(e, root, false, "pdfThumbnail");
				image.landscapePdfThumbnail = asset(e, root, true, "pdfThumbnail");
				overlay = image;
				break;
			}
			case IMAGE_PAN: {
				ImagePanOverlay pan = new ImagePanOverlay(id);
				pan.portraitAsset = asset(e, root, false, null);
				pan.landscapeAsset = asset(e, root, true, null);
				pan.portraitInitialViewport = e.rects.get("portraitInitialViewport");
				pan.landscapeInitialViewport = e.rects.get("landscapeInitialViewport");
				overlay = pan;
				break;
			}
			case IMAGE_SEQUENCE: {
				ImageSequenceOverlay sequence = new ImageSequenceOverlay(id);
				sequence.portraitAssets = assets(e, root, false, null);
				sequence.landscapeAssets = assets(e, root, true, null);
				sequence.framesPerSecond = e.decimal("framesPerSecond", sequence.framesPerSecond);
				sequence.circularViewEnabled = e.bool("circularViewEnabled", sequence.circularViewEnabled);
				sequence.swipeEnabled = e.bool("swipeEnabled", sequence.swipeEnabled);
				sequence.tapEnabled = e.bool("tapEnabled", sequence.tapEnabled);
				sequence.autoStart = e.bool("autoStart", sequence.autoStart);
				sequence.autoStartDelay = e.integer("autoStartDelay", sequence.autoStartDelay);
				sequence.loopCount = e.integer("loopCount", sequence.loopCount);
				sequence.autoPlayStopAtLast = e.bool("autoPlayStopAtLast", sequence.autoPlayStopAtLast);
				sequence.reverseImageOrder = e.bool("reverseImageOrder", sequence.reverseImageOrder);
				overlay = sequence;
				break;
			}
			case SCROLLABLE_FRAME: {
				ScrollableFrameOverlay frame = new ScrollableFrameOverlay(id);
				frame.portraitScrollableBounds = e.rects.get("portraitScrollableBounds");
				frame.landscapeScrollableBounds = e.rects.get("landscapeScrollableBounds");
				frame.allowVerticalScroll = e.bool("allowVerticalScroll", frame.allowVerticalScroll);
				frame.allowHorizontalScroll = e.bool("allowHorizontalScroll", frame.allowHorizontalScroll);
				frame.showScrollIndicators = e.bool("showScrollIndicators", frame.showScrollIndicators);
				frame.bindings.addAll(e.bindings);
				for (Overlay child : e.children) {
					if (child.portraitBounds != null) {
						frame.portraitChildren.add(child);
					}
					if (child.landscapeBounds != null) {
						frame.landscapeChildren.add(child);
					}
				}
				overlay = frame;
				break;
			}
			case SLIDESHOW: {
				SlideshowOverlay slideshow = new SlideshowOverlay(id);
				// The bounds are set now because the asset loop below sizes each asset from the
				// slideshow's bounds.
				initOverlay(slideshow, e);
				slideshow.portraitLayout = e.layouts.get("portraitLayout");
				slideshow.landscapeLayout = e.layouts.get("landscapeLayout");
				slideshow.portraitAssets = new LinkedHashMap<String, Asset>();
				slideshow.landscapeAssets = new LinkedHashMap<String, Asset>();
				for (OverlayAsset asset : e.assets) {
					Rect bounds = asset.isLandscape ? slideshow.landscapeBounds : slideshow.portraitBounds;
					// Each asset is sized to the display area: the layout's displayBounds if there
					// is one, otherwise the slideshow's size at the origin. For example, bounds
					// (100,50,500,350) without a layout give a 400x300 asset when no size
					// attribute is present.
					bounds = bounds == null ? null : displayBounds(asset.isLandscape ? slideshow.landscapeLayout : slideshow.portraitLayout, bounds);
					(asset.isLandscape ? slideshow.landscapeAssets : slideshow.portraitAssets).put(asset.id, toAsset(asset, root, bounds));
				}
				slideshow.crossFadeImages = e.bool("crossFadeImages", slideshow.crossFadeImages);
				slideshow.crossFadeImageDelay = e.decimal("crossFadeImageDelay", slideshow.crossFadeImageDelay);
				slideshow.defaultSelected = e.bool("defaultSelected", slideshow.defaultSelected);
				slideshow.autoStart = e.bool("autoStart", slideshow.autoStart);
				// A decimal number that convertSlideshow multiplies by 1000 to get milliseconds,
				// as it does crossFadeImageDelay and autoTransitionDuration.
				slideshow.autoStartDelay = e.decimal("autoStartDelay", slideshow.autoStartDelay);
				slideshow.loopCount = e.integer("loopCount", slideshow.loopCount);
				slideshow.reverseImageOrder = e.bool("reverseImageOrder", slideshow.reverseImageOrder);
				slideshow.tapEnabled = e.bool("tapEnabled", slideshow.tapEnabled);
				slideshow.swipeEnabled = e.bool("swipeEnabled", slideshow.swipeEnabled);
				slideshow.swipeStop = e.bool("swipeStop", slideshow.swipeStop);
				slideshow.autoTransitionDuration = e.decimal("autoTransitionDuration", slideshow.autoTransitionDuration);
				slideshow.autoPlayStopAtLast = e.bool("autoPlayStopAtLast", slideshow.autoPlayStopAtLast);
				// The slideshow adds its own overlays to out, so the shared initOverlay and
				// out.add below are skipped.
				convertSlideshow(slideshow, out);
				return;
			}
			case VIDEO: {
				VideoOverlay video = new VideoOverlay(id);
				video.uri = resolve(root, e.get("uri"));
				video.playInContext = e.bool("playInContext", video.playInContext);
				video.showControlsByDefault = e.bool("showControlsByDefault", video.showControlsByDefault);
				video.autoStart = e.bool("autoStart", video.autoStart);
				video.autoStartDelay = e.integer("autoStartDelay", video.autoStartDelay);
				video.hideWhenFinishedPlaying = e.bool("hideWhenFinishedPlaying", video.hideWhenFinishedPlaying);
				video.allowPause = e.bool("allowPause", video.allowPause);
				overlay = video;
				break;
			}
			case WEBVIEW: {
				WebviewOverlay web = new WebviewOverlay(id);
				web.uri = resolve(root, e.get("uri"));
				web.hasSoftBottom = e.bool("hasSoftBottom", web.hasSoftBottom);
				web.autoStart = e.bool("autoStart", web.autoStart);
				web.autoStartDelay = e.integer("autoStartDelay", web.autoStartDelay);
				web.useTransparentBackground = e.bool("useTransparentBackground", web.useTransparentBackground);
				web.userInteractionEnabled = e.bool("userInteractionEnabled", web.userInteractionEnabled);
				web.scaleContentToFit = e.bool("scaleContentToFit", web.scaleContentToFit);
				web.isTrustedContent = e.bool("isTrustedContent", web.isTrustedContent);
				overlay = web;
				break;
			}
			default:
				// Any other type is dropped together with the children and bindings read for it.
				DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, "Skipping %s overlay %s, which the viewer does not render", type, id);
				return;
		}

		// For a converted container this repeats the same bounds that copyBase already set.
		initOverlay(overlay, e);
		// A scrollable frame without explicit scrollable bounds, including one converted from a
		// container, takes the extent of its children.
		if (overlay instanceof ScrollableFrameOverlay) {
			ScrollableFrameOverlay frame = (ScrollableFrameOverlay) overlay;
			if (frame.portraitScrollableBounds == null) {
				frame.portraitScrollableBounds = extent(frame.portraitChildren, false);
			}
			if (frame.landscapeScrollableBounds == null) {
				frame.landscapeScrollableBounds = extent(frame.landscapeChildren, true);
			}
		}
		out.add(overlay);
	}

	private static void initOverlay(Overlay overlay, OverlayElement e) {
		overlay.contentDescriptionForAutomation = e.get("contentDescriptionForAutomation");
		overlay.portraitBounds = e.rects.get("portraitBounds");
		overlay.landscapeBounds = e.rects.get("landscapeBounds");
	}

	private static void copyBase(Overlay from, Overlay to) {
		to.contentDescriptionForAutomation = from.contentDescriptionForAutomation;
		to.portraitBounds = from.portraitBounds;
		to.landscapeBounds = from.landscapeBounds;
	}

	/**
	 * The area the children span, from the frame's origin; null without children.
	 */
	private static Rect extent(List<Overlay> children, boolean landscape) {
		// Example: children (10,10,110,60) and (50,80,150,200) give the rects (0,0,110,60) and
		// then (0,0,150,200). The first union sets the empty Rect to the first rect, so the result
		// is (0,0,150,200).
		Rect extent = null;
		for (Overlay child : children) {
			Rect bounds = landscape ? child.landscapeBounds : child.portraitBounds;
			if (extent == null) {
				extent = new Rect();
			}
			extent.union(0, 0, bounds.right, bounds.bottom);
		}
		return extent;
	}

	/**
	 * A container with states and no scroll handler becomes a multi-state overlay; otherwise it is
	 * a scrollable frame over its children.
	 */
	private static Overlay convertContainer(ContainerOverlay container) {
		// Example: states {a, b} plus one SCROLL event still become a scrollable frame, and the
		// states are dropped.
		boolean scrolls = container.overlayStates.isEmpty();
		for (OverlayEvent event : container.overlayEvents) {
			scrolls |= event.handler == OverlayEvent.Handler.SCROLL;
		}

		if (scrolls) {
			ScrollableFrameOverlay frame = new ScrollableFrameOverlay(container.id);
			frame.showScrollIndicators = container.showScrollIndicators;
			frame.portraitChildren.addAll(container.portraitChildren);
			frame.landscapeChildren.addAll(container.landscapeChildren);
			for (OverlayEvent event : container.overlayEvents) {
				if (event.handler == OverlayEvent.Handler.SCROLL) {
					// A SCROLL event of type HORIZONTAL_SWIPE allows horizontal scrolling, and any
					// other type allows vertical scrolling.
					if (event.type == OverlayEvent.Type.HORIZONTAL_SWIPE) {
						frame.allowHorizontalScroll = true;
					} else {
						frame.allowVerticalScroll = true;
					}
				}
			}
			copyBase(container, frame);
			frame.bindings.addAll(container.bindings);
			return frame;
		}

		MultiStateOverlay multiState = new MultiStateOverlay(container.id);
		multiState.hiddenUntilTriggered = container.hiddenUntilTriggered;
		multiState.circularViewEnabled = container.circularViewEnabled;
		multiState.stateTransitionDuration = container.stateTransitionDuration;
		// Every event sets the swipe behavior whatever its handler, so the last event wins.
		for (OverlayEvent event : container.overlayEvents) {
			if (event.type == OverlayEvent.Type.HORIZONTAL_SWIPE) {
				multiState.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
			} else {
				multiState.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE : MultiStateOverlay.SwipeBehavior.VERTICAL;
			}
		}
		// A child is placed in each state whose id set names it; a child named by no state appears
		// in no state.
		for (Map.Entry<String, Set<String>> entry : container.overlayStates.entrySet()) {
			MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey(), multiState);
			for (Overlay child : container.portraitChildren) {
				if (entry.getValue().contains(child.id)) {
					state.portraitChildren.add(child);
				}
			}
			for (Overlay child : container.landscapeChildren) {
				if (entry.getValue().contains(child.id)) {
					state.landscapeChildren.add(child);
				}
			}
			multiState.states.put(state.id, state);
		}
		// Falls back to the first state in document order; overlayStates cannot be empty here,
		// since an empty map would have made scrolls true.
		multiState.defaultState = multiState.states.get(container.defaultState);
		if (multiState.defaultState == null) {
			multiState.defaultState = multiState.states.values().iterator().next();
		}
		copyBase(container, multiState);
		multiState.bindings.addAll(container.bindings);
		return multiState;
	}

	/**
	 * A slideshow becomes a multi-state overlay with one image state per slide asset (assets that
	 * layout buttons show are not slides; tap and auto play become bindings), followed by a button
	 * overlay per layout button that changes to its slide.
	 */
	private static void convertSlideshow(SlideshowOverlay slideshow, List<Overlay> out) {
		MultiStateOverlay multiState = new MultiStateOverlay(slideshow.id);
		copyBase(slideshow, multiState);
		// The cross-fade delay is converted to milliseconds, for example 0.5 becomes 500; without
		// cross fade the transition is 0.
		int transition = slideshow.crossFadeImages ? Math.round(slideshow.crossFadeImageDelay * 1000) : 0;
		multiState.stateTransitionDuration = transition;
		multiState.swipeBehavior = slideshow.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;

		// The slide ids are the union of portrait and landscape asset ids, portrait order first.
		Set<String> slideIds = new LinkedHashSet<String>(slideshow.portraitAssets.keySet());
		slideIds.addAll(slideshow.landscapeAssets.keySet());
		for (SlideshowOverlay.Layout layout : Arrays.asList(slideshow.portraitLayout, slideshow.landscapeLayout)) {
			for (SlideshowOverlay.Button button : layout == null ? Collections.<SlideshowOverlay.Button>emptyList() : layout.buttons) {
				// Assets shown on layout buttons are removed from the slides, so they never become
				// states.
				slideIds.remove(button.defaultId);
				slideIds.remove(button.selectedId);
			}
		}
		List<String> slides = new ArrayList<String>(slideIds);
		if (slideshow.reverseImageOrder) {
			Collections.reverse(slides);
		}
		for (String slide : slides) {
			MultiStateOverlay.State state = new MultiStateOverlay.State(slide, multiState);
			// The image id joins the slideshow id and the slide id, for example show and s1 give
			// show-s1.
			ImageOverlay image = new ImageOverlay(slideshow.id + "-" + slide);
			image.portraitAsset = slideshow.portraitAssets.get(slide);
			image.landscapeAsset = slideshow.landscapeAssets.get(slide);
			// A slide gets an image in an orientation only when that orientation has both the
			// asset and slideshow bounds. The image bounds come from displayBounds and are
			// relative to the multi-state overlay.
			if (image.portraitAsset != null && slideshow.portraitBounds != null) {
				image.portraitBounds = displayBounds(slideshow.portraitLayout, slideshow.portraitBounds);
				state.portraitChildren.add(image);
			}
			if (image.landscapeAsset != null && slideshow.landscapeBounds != null) {
				image.landscapeBounds = displayBounds(slideshow.landscapeLayout, slideshow.landscapeBounds);
				state.landscapeChildren.add(image);
			}
			multiState.states.put(slide, state);
		}
		// With no slides, defaultState stays unset.
		if (!multiState.states.isEmpty()) {
			multiState.defaultState = multiState.states.values().iterator().next();
		}

		// Tapping advances one state forward, as NextStateOverlayAction(true).
		if (slideshow.tapEnabled) {
			OnEventOverlayBinding tap = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
			tap.action = new NextStateOverlayAction(true);
			multiState.bindings.add(tap);
		}
		if (slideshow.autoStart) {
			PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
			// The transition time is converted from seconds to milliseconds, for example 2.5
			// becomes 2500.
			play.delayInMs = Math.round(slideshow.autoTransitionDuration * 1000);
			play.stopAtEnd = slideshow.autoPlayStopAtLast;
			play.stateTransitionDurationInMs = transition;
			play.loopCount = slideshow.loopCount;
			OnEventOverlayBinding autoStart = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);
			autoStart.action = play;
			// A positive start delay becomes a sleep before the play in a sequence, for example
			// 1.2 becomes a sleep of 1200 ms.
			if (slideshow.autoStartDelay > 0) {
				SleepOverlayAction sleep = new SleepOverlayAction();
				sleep.timeInMs = Math.round(slideshow.autoStartDelay * 1000);
				OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
				group.actions = new ArrayList<BaseOverlayAction>(Arrays.asList(sleep, play));
				autoStart.action = group;
			}
			multiState.bindings.add(autoStart);
		}
		// The multi-state overlay is added before its buttons, so the buttons come after it in
		// out.
		out.add(multiState);

		// Keyed by button id, so the same targetId in the portrait and landscape layouts fills one
		// ButtonOverlay with both orientations.
		Map<String, ButtonOverlay> buttons = new LinkedHashMap<String, ButtonOverlay>();
		addSlideshowButtons(slideshow, false, buttons);
		addSlideshowButtons(slideshow, true, buttons);
		out.addAll(buttons.values());
	}

	/**
	 * Without layout displayBounds, the slideshow's width and height are placed at the origin, for
	 * example bounds (100,50,500,350) give (0,0,400,300).
	 */
	private static Rect displayBounds(SlideshowOverlay.Layout layout, Rect slideshowBounds) {
		return layout != null && layout.displayBounds != null ? layout.displayBounds
				: new Rect(0, 0, slideshowBounds.width(), slideshowBounds.height());
	}

	private static void addSlideshowButtons(SlideshowOverlay slideshow, boolean landscape, Map<String, ButtonOverlay> buttons) {
		SlideshowOverlay.Layout layout = landscape ? slideshow.landscapeLayout : slideshow.portraitLayout;
		Rect slideshowBounds = landscape ? slideshow.landscapeBounds : slideshow.portraitBounds;
		if (layout == null || layout.buttons == null || slideshowBounds == null) {
			return;
		}
		Map<String, Asset> assets = landscape ? slideshow.landscapeAssets : slideshow.portraitAssets;
		for (SlideshowOverlay.Button slideButton : layout.buttons) {
			// The button id joins the slideshow id and the target slide, for example
			// show-button-s2.
			String id = slideshow.id + "-button-" + slideButton.targetId;
			ButtonOverlay button = buttons.get(id);
			if (button == null) {
				button = new ButtonOverlay(id);
				ChangeStateOverlayAction change = new ChangeStateOverlayAction();
				change.target = slideshow.id;
				change.state = slideButton.targetId;
				OnEventOverlayBinding click = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
				click.action = change;
				// With stopEnabled, a click first stops the slideshow and then changes the state,
				// in sequence.
				if (slideButton.stopEnabled) {
					StopOverlayAction stop = new StopOverlayAction();
					stop.target = slideshow.id;
					OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
					group.actions = new ArrayList<BaseOverlayAction>(Arrays.asList(stop, change));
					click.action = group;
				}
				button.bindings.add(click);
				// The button gets its selected attribute set when the slideshow's state attribute
				// equals this button's target slide.
				MatchOverlayBinding selected = new MatchOverlayBinding();
				selected.target = slideshow.id;
				selected.attributeToMatch = "state";
				selected.valueToMatch = slideButton.targetId;
				selected.attributeToSet = "selected";
				button.bindings.add(selected);
				buttons.put(id, button);
			}
			// A copy is taken so that the layout's own rect is not shifted. The offset moves the
			// button from slideshow-relative to the slideshow's parent coordinates, for example
			// (10,10,60,40) in a slideshow at (100,50) becomes (110,60,160,90).
			Rect bounds = new Rect(slideButton.bounds);
			bounds.offset(slideshowBounds.left, slideshowBounds.top);
			if (landscape) {
				button.landscapeBounds = bounds;
				button.landscapeNormalAsset = assets.get(slideButton.defaultId);
				// In landscape the selected and down assets are the same selected-id asset.
				button.landscapeSelectedAsset = button.landscapeDownAsset = assets.get(slideButton.selectedId);
			} else {
				button.portraitBounds = bounds;
				button.portraitNormalAsset = assets.get(slideButton.defaultId);
				button.portraitDownAsset = assets.get(slideButton.selectedId);
			}
		}
	}

	private SlideshowOverlay.Layout readSlideshowLayout(XmlPullParser parser) throws XmlPullParserException, IOException, FolioReaderException {
		SlideshowOverlay.Layout layout = new SlideshowOverlay.Layout();
		// The buttons list always exists after this call, even when the layout has no buttons.
		layout.buttons = new ArrayList<SlideshowOverlay.Button>();
		while (next(parser) != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("displayBounds")) {
				layout.displayBounds = readRect(parser);
			} else if (parser.getName().equals("button")) {
				SlideshowOverlay.Button button = new SlideshowOverlay.Button();
				button.targetId = parser.getAttributeValue(null, "targetId");
				button.defaultId = parser.getAttributeValue(null, "defaultId");
				button.selectedId = parser.getAttributeValue(null, "selectedId");
				button.stopEnabled = convertToBoolean(parser.getAttributeValue(null, "stopEnabled"));
				// Every start tag inside a button is read as its bounds, so the last one wins.
				while (next(parser) != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						button.bounds = readRect(parser);
					}
				}
				if (button.bounds == null) {
					throw new FolioReaderException("Folio.xml has a slideshow button without bounds");
				}
				layout.buttons.add(button);
			} else {
				skipTag(parser);
			}
		}
		return layout;
	}

	private BaseOverlayAction readAction(XmlPullParser parser) throws XmlPullParserException, IOException, FolioReaderException {
		String name = parser.getName();
		// Attributes are taken before the group loop or skipTag moves the parser off the start
		// tag.
		Map<String, String> attributes = readAttributes(parser);
		BaseOverlayAction action;
		if (name.equals("actionGroup")) {
			OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(attributes.get("type")));
			group.actions = new ArrayList<BaseOverlayAction>();
			while (next(parser) != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					// Nested actionGroup elements recurse, so groups can contain groups to any
					// depth.
					group.actions.add(readAction(parser));
				}
			}
			action = group;
		} else if (name.equals("action")) {
			OverlayAction overlayAction = createAction(attributes);
			overlayAction.target = attributes.get("target");
			action = overlayAction;
			skipTag(parser);
		} else {
			// Element names other than actionGroup and action are rejected.
			throw new FolioReaderException("Folio.xml has an unknown action element " + name);
		}
		// loopCount applies to groups and single actions alike, and without the attribute the
		// action's default is kept.
		action.loopCount = convertToInt(attributes.get("loopCount"), action.loopCount);
		return action;
	}

	private static OverlayAction createAction(Map<String, String> a) {
		// String.valueOf turns a missing type into "null", so the switch cannot throw
		// NullPointerException; it reaches default, and that IllegalArgumentException becomes a
		// FolioReaderException.
		switch (String.valueOf(a.get("type"))) {
			case "changeState": {
				ChangeStateOverlayAction action = new ChangeStateOverlayAction();
				action.state = a.get("state");
				return action;
			}
			case "nextState": {
				// isForwardDirection defaults to true, so a nextState without it moves forward.
				NextStateOverlayAction action = new NextStateOverlayAction(convertToBoolean(a.get("isForwardDirection"), true));
				action.stopAtEnd = convertToBoolean(a.get("stopAtEnd"));
				return action;
			}
			case "openLink":
				return new OpenLinkAction(a.get("uri") == null ? null : Uri.parse(a.get("uri")),
						convertToBoolean(a.get("requestConfirmation")), convertToBoolean(a.get("openInApp")));
			case "pause":
				return new PauseOverlayAction();
			case "playSlideshow": {
				PlaySlideshowOverlayAction action = new PlaySlideshowOverlayAction();
				action.stopAtEnd = convertToBoolean(a.get("stopAtEnd"));
				action.delayInMs = convertToInt(a.get("delayInMs"), action.delayInMs);
				action.reverseDirection = convertToBoolean(a.get("reverseDirection"));
				action.toggle = convertToBoolean(a.get("toggle"));
				action.stateTransitionDurationInMs = convertToInt(a.get("stateTransitionDurationInMs"), action.stateTransitionDurationInMs);
				return action;
			}
			case "reset":
				return new ResetOverlayAction();
			case "setProperty": {
				SetPropertyOverlayAction action = new SetPropertyOverlayAction();
				action.propertyName = a.get("propertyName");
				action.propertyValue = a.get("propertyValue");
				return action;
			}
			case "sleep": {
				SleepOverlayAction action = new SleepOverlayAction();
				action.timeInMs = convertToInt(a.get("timeInMs"), action.timeInMs);
				return action;
			}
			case "start": {
				StartOverlayAction action = new StartOverlayAction();
				action.stopAtEnd = convertToBoolean(a.get("stopAtEnd"));
				return action;
			}
			case "stop":
				return new StopOverlayAction();
			default:
				throw new IllegalArgumentException("Unknown action type " + a.get("type"));
		}
	}

	/**
	 * The first asset of the orientation with the tag (null: untagged).
	 */
	private static Asset asset(OverlayElement e, File root, boolean landscape, String tag) {
		List<Asset> assets = assets(e, root, landscape, tag);
		return assets.isEmpty() ? null : assets.get(0);
	}

	private static List<Asset> assets(OverlayElement e, File root, boolean landscape, String tag) {
		List<Asset> assets = new ArrayList<Asset>();
		Rect bounds = e.rects.get(landscape ? "landscapeBounds" : "portraitBounds");
		for (OverlayAsset asset : e.assets) {
			// A null tag matches only untagged assets, and a non-null tag matches only assets
			// carrying that exact tag.
			if (asset.isLandscape == landscape && (tag == null ? asset.tag == null : tag.equals(asset.tag))) {
				assets.add(toAsset(asset, root, bounds));
			}
		}
		return assets;
	}

	/**
	 * An asset without size takes the size of the overlay's bounds.
	 */
	private static Asset toAsset(OverlayAsset asset, File root, Rect bounds) {
		Uri uri = resolve(root, asset.source);
		// Example: no size attribute with bounds (20,30,220,130) gives 200x100; with neither a
		// size nor bounds the size stays null.
		Dimension size = asset.size != null || bounds == null ? asset.size : new Dimension(bounds.width(), bounds.height());
		switch (asset.type) {
			case PDF: return new PdfAsset(uri, 0, size);
			case HTML: return new HtmlAsset(uri, size);
			default: return new RasterAsset(uri, size);
		}
	}

	private static Asset toAsset(AssetRendition rendition, Dimension pageSize, int pageIndex) {
		if (rendition == null) {
			return null;
		}
		// A rendition without its own size takes the page size of its orientation.
		Dimension size = rendition.size != null ? rendition.size : pageSize;
		switch (rendition.type) {
			case PDF: return new PdfAsset(rendition.source, pageIndex, size);
			case HTML: return new HtmlAsset(rendition.source, size);
			default: return new RasterAsset(rendition.source, size);
		}
	}

	private ArticleDescriptor createArticleDescriptor(ContentStack stack, File root, boolean isRightBinding) {
		ArticleDescriptor descriptor = new ArticleDescriptor();
		// Without an id attribute, the article folder's name is used.
		descriptor.id = stack.id != null ? stack.id : root.getName();
		descriptor.root = root;
		descriptor.formatVersion = stack.formatVersion;
		descriptor.targetViewerVersion = stack.targetViewerVersion;
		descriptor.targetDimensions = stack.targetDimensions;
		// With no orientation attribute, the orientations follow the pages present: only landscape
		// pages give LANDSCAPE_ONLY, and so on. Both being absent is ruled out by
		// readContentStack.
		descriptor.orientations = stack.orientation != null ? stack.orientation
				: stack.portraitAssets == null ? SupportedOrientations.LANDSCAPE_ONLY
				: stack.landscapeAssets == null ? SupportedOrientations.PORTRAIT_ONLY : SupportedOrientations.BOTH;

		descriptor.portraitLayoutPolicy = stack.layout;
		descriptor.landscapeLayoutPolicy = stack.layout;
		descriptor.isPortraitSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH || stack.smoothScrolling == SupportedOrientations.PORTRAIT_ONLY;
		descriptor.isLandscapeSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH || stack.smoothScrolling == SupportedOrientations.LANDSCAPE_ONLY;
		// Pages are reversed only for right-binding folios with a horizontal layout.
		boolean reverse = isRightBinding && stack.layout == LayoutType.HORIZONTAL;
		TargetDimension target = stack.targetDimensions;
		// For example, a narrow dimension of 768 and a wide dimension of 1024 give a 768x1024
		// portrait page and a 1024x768 landscape page.
		descriptor.portraitTiles = createTiles(stack.portraitAssets, stack.portraitOverlays, false, stack.layout,
				new Dimension(target.narrowDimension, target.wideDimension), reverse);
		descriptor.landscapeTiles = createTiles(stack.landscapeAssets, stack.landscapeOverlays, true, stack.layout,
				new Dimension(target.wideDimension, target.narrowDimension), reverse);
		// The page count is null for an orientation that has no pages.
		descriptor.portraitPages = descriptor.portraitTiles == null ? null : descriptor.portraitTiles.size();
		descriptor.landscapePages = descriptor.landscapeTiles == null ? null : descriptor.landscapeTiles.size();

		descriptor.title = stack.title;
		descriptor.description = stack.description;
		descriptor.author = stack.author;
		descriptor.kicker = stack.kicker;
		descriptor.lastUpdated = stack.lastUpdated;
		// An empty section name is stored as null; stack.section must be non-null for this call.
		descriptor.section = stack.section.isEmpty() ? null : stack.section;
		descriptor.tags = stack.tags;
		descriptor.intents = stack.intents;
		descriptor.otherMetadata = stack.otherMetadata;
		descriptor.hasPhoto = stack.hasPhoto;
		descriptor.hasVideo = stack.hasVideo;
		descriptor.hasAudio = stack.hasAudio;
		descriptor.hasSlideshow = stack.hasSlideshow;
		descriptor.isAdvertisement = stack.isAdvertisement;
		descriptor.hideFromToc = stack.hideFromToc;
		descriptor.isTrustedContent = stack.isTrustedContent;
		descriptor.alwaysDisplayOverlays = stack.alwaysDisplayOverlays;
		descriptor.enableZooming = stack.enableZooming;
		descriptor.tocThumbnail = stack.toc == null ? null : stack.toc.toString();
		return descriptor;
	}

	/**
	 * Lays the pages out one after another (left to right, or top to bottom) and gives each
	 * overlay to the page where it starts. Reversed pages are laid out again, their overlays moved
	 * with them.
	 */
	private static List<Tile> createTiles(List<ContentStackAsset> assets, List<Overlay> overlays, boolean landscape,
			LayoutType layout, Dimension pageSize, boolean reverse) {
		if (assets == null) {
			return null;
		}
		boolean horizontal = layout == LayoutType.HORIZONTAL;
		int count = assets.size();
		Asset[] contents = new Asset[count];
		int[] starts = new int[count];
		Map<Uri, Integer> pdfPages = new HashMap<Uri, Integer>();
		int position = 0;
		// The first pass records each page's natural start position, in document order, before any
		// reversing; the overlay placement below matches against these starts.
		for (int i = 0; i < count; i++) {
			AssetRendition content = assets.get(i).content;
			int pageIndex = 0;
			if (content.paginated) {
				// 1-based, as PdfAssetRenderer reads it (0: the file's first page)
				Integer previous = pdfPages.get(content.source);
				// Each repeat of the same paginated source takes the next page index: the first
				// gets 1, the next 2, and so on.
				pageIndex = previous == null ? 1 : previous + 1;
				pdfPages.put(content.source, pageIndex);
			}
			contents[i] = toAsset(content, pageSize, pageIndex);
			starts[i] = position;
			// Positions add up along the layout axis, for example horizontal pages 768 wide start
			// at 0, 768 and 1536.
			position += horizontal ? contents[i].size.width : contents[i].size.height;
		}

		List<Tile> tiles = new ArrayList<Tile>();
		Tile[] tileOfAsset = new Tile[count];
		position = 0;
		for (int n = 0; n < count; n++) {
			// When reversed, tile n shows asset count-1-n and the positions are assigned again
			// from 0.
			int i = reverse ? count - 1 - n : n;
			Dimension size = contents[i].size;
			Rect bounds = horizontal ? new Rect(position, 0, position + size.width, size.height)
					: new Rect(0, position, size.width, position + size.height);
			tileOfAsset[i] = new Tile(n, contents[i], bounds, toAsset(assets.get(i).thumbnail, pageSize, 0),
					toAsset(assets.get(i).scrubber, pageSize, 0));
			tiles.add(tileOfAsset[i]);
			position += horizontal ? size.width : size.height;
		}

		// count > 0 guarantees that tileOfAsset[0] exists for the search below.
		if (overlays != null && count > 0) {
			for (Overlay overlay : overlays) {
				Rect bounds = landscape ? overlay.landscapeBounds : overlay.portraitBounds;
				int start = horizontal ? bounds.left : bounds.top;
				int i = 0;
				// Finds the last page whose natural start is at or before the overlay's start, for
				// example starts 0, 768 and 1536 with an overlay left of 900 give page 1.
				while (i + 1 < count && starts[i + 1] <= start) {
					i++;
				}
				Tile tile = tileOfAsset[i];
				// The overlay's bounds are shifted in place by the distance its page moved. For
				// example, with three 768-wide pages reversed, page 0 moves to 1536, so an overlay
				// at left 100 moves to 1636.
				int shift = (horizontal ? tile.bounds.left : tile.bounds.top) - starts[i];
				bounds.offset(horizontal ? shift : 0, horizontal ? 0 : shift);
				tile.overlays.add(overlay);
			}
		}
		return tiles;
	}

	private static Map<String, String> readAttributes(XmlPullParser parser) {
		Map<String, String> attributes = new HashMap<String, String>();
		// Attributes are keyed by local name only; namespaces are not considered.
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		return attributes;
	}

	/**
	 * Reads x, y, width and height attributes into a Rect.
	 */
	private static Rect readRect(XmlPullParser parser) throws XmlPullParserException, IOException {
		int x = convertToInt(parser.getAttributeValue(null, "x"));
		int y = convertToInt(parser.getAttributeValue(null, "y"));
		// Width and height are added to x and y, for example x=10 width=100 gives left 10 and
		// right 110.
		Rect rect = new Rect(x, y, x + convertToInt(parser.getAttributeValue(null, "width")),
				y + convertToInt(parser.getAttributeValue(null, "height")));
		skipTag(parser);
		return rect;
	}

	/**
	 * "WIDTHxHEIGHT", or null.
	 */
	private static Dimension parseDimension(String value) {
		if (value == null) {
			return null;
		}
		// Example: "768x1024" becomes 768x1024, and spaces around the numbers are trimmed. A value
		// without exactly one lowercase x, or with a non-number, throws IllegalArgumentException.
		String[] parts = value.split("x");
		if (parts.length != 2) {
			throw new IllegalArgumentException("Invalid size " + value);
		}
		return new Dimension(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
	}

	/**
	 * A path without scheme is a file under the article folder; anything else is taken as given.
	 */
	private static Uri resolve(File root, String path) {
		if (path == null) {
			return null;
		}
		Uri uri = Uri.parse(path);
		return uri.getScheme() != null ? uri : Uri.fromFile(new File(root, path));
	}
}
