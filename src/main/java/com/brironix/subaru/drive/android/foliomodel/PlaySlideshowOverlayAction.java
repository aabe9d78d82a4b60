/*
 * Slideshow action options: a 2000 ms delay by default, zero transition time, forward order, no
 * toggling and no stop at the end.
 */
package com.brironix.subaru.drive.android.foliomodel;

public final class PlaySlideshowOverlayAction extends OverlayAction
{
	public boolean stopAtEnd = false;
	public int delayInMs = 2000;
	public boolean reverseDirection = false;
	public boolean toggle = false;
	public int stateTransitionDurationInMs = 0;
}
