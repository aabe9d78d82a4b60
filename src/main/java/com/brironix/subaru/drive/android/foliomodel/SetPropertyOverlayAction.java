/*
 * Action record naming a property and the value to give it on the target.
 */
package com.brironix.subaru.drive.android.foliomodel;

public final class SetPropertyOverlayAction extends OverlayAction
{
	public String propertyName;
	public String propertyValue;
}
