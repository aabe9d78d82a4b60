/*
 * Action carrying a link URI and the confirmation and in-app flags, all set by its one
 * constructor.
 */
package com.brironix.subaru.drive.android.foliomodel;

import android.net.Uri;

public final class OpenLinkAction extends OverlayAction
{
	public Uri uri = null;
	public boolean requestConfirmation = false;
	public boolean openInApp = false;

	public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp)
	{
		this.uri = uri;
		this.requestConfirmation = requestConfirmation;
		this.openInApp = openInApp;
	}
}
