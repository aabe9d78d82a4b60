/*
 * Mutable description of one overlay asset: id, source string, type defaulting to RASTER, size,
 * tag and a landscape flag.
 */
package com.brironix.subaru.drive.android.foliomodel.parser;

import com.brironix.subaru.drive.android.foliomodel.Dimension;

class OverlayAsset {
	public String id;
	public String source;
	public AssetType type = AssetType.RASTER;
	public Dimension size;
	public String tag;
	public boolean isLandscape;
}
