/*
 * Keeps an arbitrary data object per overlay, stored and later retrieved by that overlay.
 */
package com.brironix.subaru.drive.android.content.overlays;

import com.brironix.subaru.drive.android.foliomodel.Overlay;

public interface IOverlayDataStore {

	void storeDataForOverlay(Overlay overlay, Object data);
	Object retrieveDataForOverlay(Overlay overlay);
}
