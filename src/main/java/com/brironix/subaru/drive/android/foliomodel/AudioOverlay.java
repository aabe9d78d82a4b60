/*
 * Describes an audio overlay: the sound URI, play and pause assets for each orientation, and
 * autostart and background-playback settings, all public and mutable.
 */
package com.brironix.subaru.drive.android.foliomodel;

import android.net.Uri;

import java.util.List;

public class AudioOverlay extends Overlay
{
	public Uri uri;
	public List<Asset> portraitPlayAssets;
	public List<Asset> portraitPauseAssets;
	public List<Asset> landscapePlayAssets;
	public List<Asset> landscapePauseAssets;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public boolean continuePlayingInBackground = false;

	public AudioOverlay(String id)
	{
		super(id);
	}
}
