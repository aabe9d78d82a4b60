/*
 * Marker interface with no methods, implemented by OnEventOverlayBinding and OverlayActionGroup,
 * the types that hold actions.
 */
package com.brironix.subaru.drive.android.foliomodel;

public interface IOverlayActionContainer
{
	// no methods
}
