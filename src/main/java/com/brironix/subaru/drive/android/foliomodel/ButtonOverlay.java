/*
 * Describes a button with per-state assets for each orientation; portrait has no selected-state
 * asset. The state transition duration defaults to 500.
 */
package com.brironix.subaru.drive.android.foliomodel;

public class ButtonOverlay extends BindableOverlay
{
	public Asset landscapeNormalAsset;
	public Asset landscapeSelectedAsset;
	public Asset landscapeDownAsset;
	public Asset landscapeDisabledAsset;
	public Asset portraitNormalAsset;
	public Asset portraitDownAsset;
	public Asset portraitDisabledAsset;
	public int stateTransitionDuration = 500;

	public ButtonOverlay(String id)
	{
		super(id);
	}
}
