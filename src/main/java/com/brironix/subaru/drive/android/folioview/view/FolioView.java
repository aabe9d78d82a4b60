/*
 * A frame layout that reports each new size to one optional listener, but only when both sides are
 * positive.
 */
package com.brironix.subaru.drive.android.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame that holds the folio scroll view and reports its size once it is known.
 */
public class FolioView extends FrameLayout {

	public interface OnSizeChangedListener {
		void onSizeChanged(int newWidth, int newHeight);
	}

	private OnSizeChangedListener _onSizeChangedListener = null;

	public FolioView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces any earlier listener; passing null stops the reports.
	 */
	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		_onSizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A size such as 200 by 0 is not reported, and the old width and height are never passed
		// on.
		if (_onSizeChangedListener != null && w > 0 && h > 0) {
			_onSizeChangedListener.onSizeChanged(w, h);
		}
	}
}
