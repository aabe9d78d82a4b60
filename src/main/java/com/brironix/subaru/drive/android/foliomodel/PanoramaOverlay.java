/*
 * Describes a panorama viewer: limits, rotation and field of view, which starts at 55 within a
 * range of 0 to 100. Each orientation holds exactly six assets.
 */
package com.brironix.subaru.drive.android.foliomodel;

public class PanoramaOverlay extends Overlay
{
	public float upLimit = 0;
	public float downLimit = 0;
	public float leftLimit = 0;
	public float rightLimit = 0;
	public float rotX = 0;
	public float rotY = 0;
	public float initialFieldOfView = 55;
	public float minFieldOfView = 0;
	public float maxFieldOfView = 100;
	public boolean useRectilinearFieldOfView = false;
	public Asset portraitAssets[] = new Asset[6];
	public Asset landscapeAssets[] = new Asset[6];

	public PanoramaOverlay(String id)
	{
		super(id);
	}
}
