package com.brironix.subaru.drive.android.debug.log;

/**
 * List of all log tags.
 *
 * These have a '_isEnabled' property that indicates if logging will succeed.
 * It can be used to indicate that all logs for a given category should NOT be output.
 * This can be useful if a single category is creating too much logcat output.
 *
 * It is not that flexible - at this time it is not possible to insert a 'custom' tag
 * unless you modify this file.
 */
public enum DpsLogCategory
{
	ACTIVITY("ACTIVITY"),
	ANALYTICS("ANALYTICS"),
	AUDIO("AUDIO"),
	AUTHENTICATION("AUTHENTICATION"),
	AUTH_VIEW("AUTH VIEW"),
	BACKGROUND_SERVICE("BACKGROUND SERVICE"),
	BITMAP_POOLING("BITMAP POOLING", true),
	CONFIG("CONFIG"),
	CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
	DATABASE("DATABASE"),
	DISTRIBUTION("DISTRIBUTION"),
	DOWNLOAD("DOWNLOAD"),
	ENTITLEMENT("ENTITLEMENT"),
	EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
	FOLIO_ARCHIVE("FOLIO ARCHIVE"),
	FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
	FOLIO_CONTROLLER("FOLIO CONTROLLER"),
	FOLIO_PROCESSING("FOLIO PROCESSING"),
	FOLIO_VIEW("FOLIO VIEW"),
	FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
	GESTURE("GESTURE"),
	PURCHASING("PURCHASING"),
	HYPERLINKS("HYPERLINKS"),
	IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),
	JS_BRIDGE("JS BRIDGE"),
	LIBRARY_UPDATE("LIBRARY_UPDATE"),
	LIBRARY_VIEW("LIBRARY VIEW"),
	LOG_TEST("LOG TEST"),
	MEMORY("MEMORY"),
	MODEL("MODEL"),
	MSO("MSO"),
	NETWORK("NETWORK"),
	OPERATIONS("OPERATIONS"),
	OVERLAYS("OVERLAYS"),
	PDF("PDF"),
	/**
	 * These categories are disabled, so all their output is dropped.
	 */
	PREVIEW_IMAGES("PREVIEW IMAGES", false),
	REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),
	RENDERER("RENDERER",false),
	SDK("SDK"),
	SETTINGS("SETTINGS"),
	TOC("TOC"),
	TEMPORARY("TEMPORARY"),
	PERFORMANCE("PERFORMANCE", true),
	UTILS("UTILS"),
	VIDEO("VIDEO"),
	WEBVIEW("WEBVIEW"),
	LOGGING("LOGGING"),
	HTML("HTML");

	private final String _tag;
	/**
	 * Enabled unless the two-argument constructor passes false. There is no setter, so the value
	 * is fixed for each constant.
	 */
	private boolean _isEnabled = true;
	
	
	DpsLogCategory(final String tag)
	{
		if(tag == null)
		{
			// A null tag falls back to a fixed placeholder instead of failing.
			_tag = "INVALIDTAG";
		}
		else if(tag.length() > 23)
		{
			// Tags are cut to 23 characters, the Android Log tag limit on older API levels.
			// "EXTERNAL INTENT HANDLER" is exactly 23, so it passes unchanged.
			_tag = tag.substring(0, 23);
		}
		else
		{
			_tag = tag;
		}
	}


	DpsLogCategory(final String tag, final boolean isEnabled)
	{
		this(tag);
		// Assigned after this(tag), because the delegating call must come first.
		_isEnabled = isEnabled;
	}
		
	
	public boolean isEnabled() { return _isEnabled; }

	public String getTag() { return _tag;	}
}
