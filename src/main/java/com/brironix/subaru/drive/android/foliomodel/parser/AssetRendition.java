/*
 * Package-private record of one asset rendition: its type, source URI, size and two flags that
 * start false.
 */
package com.brironix.subaru.drive.android.foliomodel.parser;

import android.net.Uri;

import com.brironix.subaru.drive.android.foliomodel.Dimension;

class AssetRendition {
	public AssetType type;
	public Uri source;
	public Dimension size;
	public boolean includesOverlays = false;
	public boolean paginated = false;
}
