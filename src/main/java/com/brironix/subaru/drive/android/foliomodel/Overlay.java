/*
 * Base of the overlay types: an id given at construction, an automation description, and separate
 * portrait and landscape bounds.
 */
package com.brironix.subaru.drive.android.foliomodel;

import android.graphics.Rect;

public abstract class Overlay
{
	public String id;
	public String contentDescriptionForAutomation;

	public Rect portraitBounds;
	public Rect landscapeBounds;

	protected Overlay(String id)
	{
		this.id = id;
	}
}
