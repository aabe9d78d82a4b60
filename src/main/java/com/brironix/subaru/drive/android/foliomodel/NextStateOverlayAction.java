/*
 * Action record whose direction is given at construction; stopAtEnd starts false and may be set
 * afterwards.
 */
package com.brironix.subaru.drive.android.foliomodel;

public final class NextStateOverlayAction extends OverlayAction
{
	public boolean stopAtEnd = false;
	public boolean isForwardDirection;
	
	public NextStateOverlayAction(boolean isForwardDirection)
	{
		this.isForwardDirection = isForwardDirection;
	}
}
