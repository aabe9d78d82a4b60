package com.brironix.subaru.drive.android.folioview.gesture;

/**
 * A view that the central {@link FolioViewGestureDetector} drives through an {@link OnGestureListener}.
 */
public interface HasOnGestureListener {
	/**
	 * Each view the central detector drives hands it one listener through this method.
	 */
	OnGestureListener getOnGestureListener();
}
