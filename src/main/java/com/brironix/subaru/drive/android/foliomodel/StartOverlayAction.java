/*
 * Action with a stopAtEnd flag, false by default, beside the inherited target.
 */
package com.brironix.subaru.drive.android.foliomodel;

public final class StartOverlayAction extends OverlayAction
{
	public boolean stopAtEnd = false;
}
