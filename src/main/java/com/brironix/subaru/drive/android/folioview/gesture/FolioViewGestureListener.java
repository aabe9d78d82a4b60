package com.brironix.subaru.drive.android.folioview.gesture;

import android.view.MotionEvent;

import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The listener of last resort of the {@link FolioViewGestureDetector}: it gets the confirmed single
 * taps that no view under the finger consumed (the reader toggles its HUD on them).
 */
@Singleton
public class FolioViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

	private final SignalFactory.SignalImpl<MotionEvent> _unhandledTapSignal;

	@Inject
	public FolioViewGestureListener(SignalFactory signalFactory) {
		_unhandledTapSignal = signalFactory.createSignal();
	}

	/**
	 * Dispatched with the tap's down event (raw screen coordinates, valid only during the dispatch).
	 * Handlers are held weakly, so keep a reference to them.
	 */
	public Signal<MotionEvent> getUnhandledTapSignal() {
		return _unhandledTapSignal;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Every confirmed single tap that reaches here counts as consumed.
		_unhandledTapSignal.dispatch(e);
		return true;
	}
}
