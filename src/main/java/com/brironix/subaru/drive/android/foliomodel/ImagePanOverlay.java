/*
 * Describes a pannable image with an asset and an initial viewport rectangle for each orientation.
 * The anchor point defaults to (0.5, 0.5).
 */
package com.brironix.subaru.drive.android.foliomodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay
{
	public Asset landscapeAsset;
	public Rect landscapeInitialViewport;
	public PointF anchorPoint = new PointF(0.5f, 0.5f);
	public Asset portraitAsset;
	public Rect portraitInitialViewport;

	public ImagePanOverlay(String id)
	{
		super(id);
	}
}
