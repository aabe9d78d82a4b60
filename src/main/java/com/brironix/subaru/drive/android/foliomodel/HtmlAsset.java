/*
 * Marks an asset as HTML content; it adds nothing to the base URI and size.
 */
package com.brironix.subaru.drive.android.foliomodel;

import android.net.Uri;

public class HtmlAsset extends Asset
{
	public HtmlAsset(Uri uri, Dimension size)
	{
		super(uri, size);
	}
}
