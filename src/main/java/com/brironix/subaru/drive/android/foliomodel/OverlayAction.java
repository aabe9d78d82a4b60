package com.brironix.subaru.drive.android.foliomodel;

/**
 * Base class for all parameterized actions that need to be run against
 * specific target overlays.
 */
public abstract class OverlayAction extends BaseOverlayAction
{
	/**
	 * The target names an overlay as a string.
	 */
	public String target;
}
