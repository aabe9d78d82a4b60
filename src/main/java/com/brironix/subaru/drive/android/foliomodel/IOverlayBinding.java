package com.brironix.subaru.drive.android.foliomodel;

/**
 * Marker interface for overlay bindings; it declares no methods.
 */
public interface IOverlayBinding
{
	// no methods
}
