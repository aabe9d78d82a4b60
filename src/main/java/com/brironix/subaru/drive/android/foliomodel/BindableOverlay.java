/*
 * Gives an overlay a list of bindings whose reference is final but whose contents can change.
 */
package com.brironix.subaru.drive.android.foliomodel;

import java.util.ArrayList;
import java.util.List;

public abstract class BindableOverlay extends Overlay
{
	public final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();

	public BindableOverlay(String id)
	{
		super(id);
	}
}
