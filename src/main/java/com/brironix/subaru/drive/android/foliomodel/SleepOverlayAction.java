/*
 * Action carrying a wait time in milliseconds, zero by default.
 */
package com.brironix.subaru.drive.android.foliomodel;

public final class SleepOverlayAction extends OverlayAction
{
	public int timeInMs = 0;
}
