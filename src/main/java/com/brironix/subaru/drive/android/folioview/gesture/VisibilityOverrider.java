package com.brironix.subaru.drive.android.folioview.gesture;

/**
 * Implementations should return true when they have no opinion.
 */
public interface VisibilityOverrider {
	/**
	 *
	 * @return true if the VisibilityOverrider wants to override (set it to true
	 * 		if it doesn't care)
	 */
	public boolean actingVisible();
}
