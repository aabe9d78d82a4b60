/*
 * Describes a link overlay: target URI and description, confirmation and in-app flags, and URIs
 * for the up and down state assets.
 */
package com.brironix.subaru.drive.android.foliomodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay
{
	public Uri uri;
	public String uriDescription;
	public boolean requestNavigationConfirmation = false;
	public boolean openInApplication = false;
	public Uri upStateAssetUri;
	public Uri downStateAssetUri;
	
	public HyperlinkOverlay(String id)
	{
		super(id);
	}
}
