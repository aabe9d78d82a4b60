/*
 * Base for media assets, holding a content URI, asserted non-null, and a size.
 */
package com.brironix.subaru.drive.android.foliomodel;

import android.net.Uri;

public abstract class Asset
{
	public Uri uri;
	public Dimension size;
	
	public Asset(Uri uri, Dimension size)
	{
		// The assert only runs when assertions are enabled; otherwise a null URI is stored
		// unchecked.
		assert (uri != null);
		this.uri = uri;
		this.size = size;
	}
}
