/*
 * Decides whether a touch gesture belongs to the web view or to the central gesture detector,
 * using touch events that page JavaScript reports through onJSEvent. A touchmove the page
 * consumed, or one the content can scroll, sets the web view's target to WEBVIEW. An unclaimed
 * move while the target is UNKNOWN posts a main-thread task that replays the stored down event and
 * a synthetic move into the detector, and sends a cancel to the web view. A touchend, touchcancel
 * or touchleave either replays the stored down and up events to the detector, or sends it the up
 * event turned into a cancel. The two classes share state held by the web view: the gesture
 * target, the latest down and up events, and the latest coordinates.
 */
package com.brironix.subaru.drive.android.webview;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.folioview.gesture.FolioViewGestureDetector;

import javax.inject.Inject;

public class JavascriptEventToViewerGesture implements JavascriptEventHandler
{
	private final DpsAbstractWebView _webView;

	@Inject FolioViewGestureDetector _centralGestureDetector;


	public JavascriptEventToViewerGesture(final DpsAbstractWebView webView)
	{
		// The detector field is injected here, before any event can use it.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		this._webView = webView;
	}


	@Override
	public void onJSEvent(final String type, final int x, final int y, final int screenX, final int screenY, final boolean consumed)
	{
		if ("touchstart".equals(type)) {
			DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
			// This flag is set only on API level 15.
			if(Build.VERSION.SDK_INT == 15) {
				_webView.setDownReturned(true);
			}
		}

		if ("touchmove".equals(type))
		{
			DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);
			// The webview target is set even when the page did not consume the move, as long as
			// canScroll reports room to scroll.
			if (consumed || canScroll(x, y, screenX, screenY))
			{
				DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
				_webView.setGestureTarget(GestureTarget.WEBVIEW);
			}

			if (!consumed && (_webView.getGestureTarget() == GestureTarget.UNKNOWN))
			{
				{
					// Posting to the main looper runs the hand-off on the UI thread, where
					// MotionEvents are dispatched, whatever thread calls onJSEvent.
					final Handler handler = new Handler(Looper.getMainLooper());

					handler.post(new Runnable() {
						@Override
						public void run() {
							MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();
							// The detector's state is checked again when the task runs, because it
							// may have changed since the post. If it no longer handles the
							// pointer, the move is only logged.
							if (_centralGestureDetector.isDpsHandlingPointer())
							{
								DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");

								_webView.setGestureTarget(GestureTarget.CENTRAL);

								if (downEvent != null)
								{
									// Setting the location to the raw coordinates gives the
									// detector screen positions instead of positions relative to
									// the web view.
									downEvent.setLocation(downEvent.getRawX(), downEvent.getRawY());
									DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", downEvent.hashCode(), downEvent.getAction(), downEvent.getX(), downEvent.getY(), downEvent.getRawX(), downEvent.getRawY());
									_centralGestureDetector.onTouchEvent(downEvent);
									// Events retrieved for consumption are recycled by this code
									// once the detector has seen them.
									downEvent.recycle();
								}

								// The move is synthetic: its down and event times are 0, it sits
								// at the web view's latest coordinates and it carries no meta
								// state.
								final MotionEvent moveEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);
								DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", moveEvent.hashCode(), moveEvent.getAction(), moveEvent.getX(), moveEvent.getY(), moveEvent.getRawX(), moveEvent.getRawY());
								_centralGestureDetector.onTouchEvent(moveEvent);

								final MotionEvent cancel = MotionEvent.obtain(moveEvent);
								cancel.setAction(MotionEvent.ACTION_CANCEL);
								// A cancel copy of the move goes to the web view so it stops
								// tracking the gesture that the detector now owns.
								_webView.consumeTouchEvent(cancel);
								cancel.recycle();

								moveEvent.recycle();
							}
							else
							{
								DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
							}
						}
					});
				}
			}
		}
		else if ("touchend".equals(type) || ("touchcancel".equals(type)) || ("touchleave".equals(type)))
		{
			DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);
			final Handler handler = new Handler(Looper.getMainLooper());

			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!consumed && (_webView.getGestureTarget() != GestureTarget.WEBVIEW))
					{
						final Handler handler2 = new Handler(Looper.getMainLooper());
						// The replay is posted once more, so it runs on a later turn of the main
						// loop than the check above it.
						handler2.post(new Runnable(){
							public void run()
							{
								MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();
								if (downEvent != null)
								{
									_centralGestureDetector.onTouchEvent(downEvent);
									downEvent.recycle();
								}
								MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();
								if (upEvent != null)
								{
									_centralGestureDetector.onTouchEvent(upEvent);
									upEvent.recycle();
								}
							}
						});
					}
					else
					{
						// When the page consumed the gesture or the target is WEBVIEW, the up
						// event becomes a cancel, so the detector resets without acting on the
						// release.
						MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();
						if (upEvent != null)
						{
							upEvent.setAction(MotionEvent.ACTION_CANCEL);
							DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", upEvent.hashCode(), upEvent.getAction(), upEvent.getX(), upEvent.getY(), upEvent.getRawX(), upEvent.getRawY());
							_centralGestureDetector.onTouchEvent(upEvent);
						}
					}
				}
			});
		}
	}


	@Override
	public boolean canScroll(final int x, final int y, final int diffX, final int diffY)
	{
		// Integer division truncates the angle. diffX 10 with diffY 5 gives 0, which counts as
		// horizontal, while diffY 15 gives 1, which counts as vertical. diffX 0 gives MAX_VALUE,
		// which also counts as vertical.
		final int angle = (diffX != 0) ? Math.abs(diffY / diffX) : Integer.MAX_VALUE;

		// Each direction needs the web view's offset flag for that axis and positive values for
		// both the position and the difference on that axis. A negative difference never counts as
		// scrollable.
		return ((angle < 1) && _webView.isOffsetX() && (x > 0) && (diffX > 0)) || ((angle >= 1) && _webView.isOffsetY() && (y > 0) && (diffY > 0));
	}
}
