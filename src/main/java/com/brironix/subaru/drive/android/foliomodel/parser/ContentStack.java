/*
 * Carries the parsed description of one content stack, extending FolioDescriptor with a content
 * id, a table-of-contents URI, asset and overlay lists for each orientation, scrolling, layout and
 * zoom settings, and display metadata. Every field is public and mutable. String metadata starts
 * empty and the tag, intent and extra-metadata collections start empty, while the asset and
 * overlay lists, lastUpdated and subFolio stay null until assigned.
 */
package com.brironix.subaru.drive.android.foliomodel.parser;

import android.net.Uri;

import com.brironix.subaru.drive.android.foliomodel.LayoutType;
import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.foliomodel.SupportedOrientations;
import com.brironix.subaru.drive.android.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

class ContentStack extends FolioDescriptor {

	public ContentStack() {
		super();
	}

	/**
	 * Pins the serialization version so it is not computed from the class shape, which would
	 * change whenever a field is added or removed.
	 */
	private static final long serialVersionUID = 1L;

	public String contentId;

	public Uri toc;

	/**
	 * These asset lists, and the overlay lists below, start null unlike tags and intents, so code
	 * reading them must check for null before iterating.
	 */
	public List<ContentStackAsset> portraitAssets;
	public List<ContentStackAsset> landscapeAssets;

	public List<Overlay> portraitOverlays;
	public List<Overlay> landscapeOverlays;

	public SupportedOrientations smoothScrolling = SupportedOrientations.NONE;

	public LayoutType layout = LayoutType.VERTICAL;

	public boolean alwaysDisplayOverlays = true;
	public boolean enableZooming = false;

	public String title = "";
	public String description = "";
	public String author = "";
	public String kicker = "";
	public Date lastUpdated;
	public String subFolio;
	public ArrayList<String> tags = new ArrayList<String>();
	public ArrayList<String> intents = new ArrayList<String>();
	public boolean hasPhoto = false;
	public boolean hasVideo = false;
	public boolean hasAudio = false;
	public boolean hasSlideshow = false;
	public boolean isAdvertisement = false;
	public boolean hideFromToc = false;
	/**
	 * A HashMap keeps no key order, and putting a key again replaces its earlier value.
	 */
	public HashMap<String, String> otherMetadata = new HashMap<String, String>();
	public String section = "";
	public boolean isTrustedContent = false;
}
