package com.brironix.subaru.drive.android.folioview.gesture;

import android.view.GestureDetector;

/**
 * A view that receives single-tap-confirmed and double-tap events from the central
 * {@link FolioViewGestureDetector}.
 */
public interface HasOnDoubleTapListener {
	/**
	 * May return null; taps then pass on to the views around it.
	 */
	GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
