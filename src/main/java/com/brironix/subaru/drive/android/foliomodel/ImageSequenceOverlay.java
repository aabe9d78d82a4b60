/*
 * Describes an image sequence with frame lists for each orientation and playback options. It
 * defaults to 16 frames per second, with swipe, tap and circular viewing on and autostart off.
 */
package com.brironix.subaru.drive.android.foliomodel;

import java.util.List;

public class ImageSequenceOverlay extends Overlay
{
	public List<Asset> portraitAssets;
	public List<Asset> landscapeAssets;
	public float framesPerSecond = 16;
	public boolean circularViewEnabled = true;
	public boolean swipeEnabled = true;
	public boolean tapEnabled = true;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public int loopCount = 0;
	public boolean autoPlayStopAtLast = false;
	public boolean reverseImageOrder = false;

	public ImageSequenceOverlay(String id)
	{
		super(id);
	}
}
