/*
 * Mutable settings for a video overlay: a URI plus playback flags and a delay, each keeping its
 * initialiser's default until it is assigned.
 */
package com.brironix.subaru.drive.android.foliomodel;

import android.net.Uri;

public class VideoOverlay extends Overlay {
	public Uri uri;
	public boolean playInContext = true;
	public boolean showControlsByDefault = false;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public boolean hideWhenFinishedPlaying = true;
	public boolean allowPause = true;
	
	public VideoOverlay(String id) {
		super(id);
	}

}
