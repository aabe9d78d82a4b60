/*
 * Mutable settings for a web-view overlay: a URI plus display, start and interaction flags and a
 * delay, each keeping its initialiser's default until it is assigned.
 */
package com.brironix.subaru.drive.android.foliomodel;

import android.net.Uri;

public class WebviewOverlay extends Overlay {
	public Uri uri;
	public boolean hasSoftBottom = false;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public boolean useTransparentBackground = false;
	public boolean userInteractionEnabled = true;
	public boolean scaleContentToFit = false;
	public boolean isTrustedContent = false;
	
	public WebviewOverlay(String id) {
		super(id);
	}
}
