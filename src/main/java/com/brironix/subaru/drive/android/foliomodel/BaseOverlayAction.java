package com.brironix.subaru.drive.android.foliomodel;

/**
 * Base class for all overlay actions.
 */
public abstract class BaseOverlayAction
{
	/**
	 * Defaults to one run of the action.
	 */
	public int loopCount = 1;
}
