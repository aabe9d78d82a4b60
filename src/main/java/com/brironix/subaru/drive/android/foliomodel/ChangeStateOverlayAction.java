/*
 * Action record carrying the name of a state for its target overlay.
 */
package com.brironix.subaru.drive.android.foliomodel;

public final class ChangeStateOverlayAction extends OverlayAction
{
	public String state;
}
