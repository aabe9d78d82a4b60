/*
 * Marks an asset as raster content; it adds nothing to the base URI and size.
 */
package com.brironix.subaru.drive.android.foliomodel;

import android.net.Uri;

public class RasterAsset extends Asset
{
	public RasterAsset(Uri uri, Dimension size)
	{
		super(uri, size);
	}
}
