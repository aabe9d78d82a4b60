/*
 * A WebView base class that decides, for each touch gesture, whether the page handles the touches
 * or they go to a shared folio gesture detector, and that loads and unloads its page. The
 * constructor injects dependencies, configures the view and registers a JavaScript interface.
 * loadContent loads the URI with any pending anchor and subscribes to activity pause and resume
 * signals, and unloadContent undoes both. onTouchEvent resets per-gesture state on each down,
 * tracks the central detector's pointer flag and hands each accepted event to routeEvent, which
 * follows _gestureTarget. On SDK 15 only, events are cached until setDownReturned reports an
 * answer, and they are replayed to the central detector if no answer comes.
 */
package com.brironix.subaru.drive.android.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.content.IContent;
import com.brironix.subaru.drive.android.content.IScalableContent;
import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.folioview.FolioActivity;
import com.brironix.subaru.drive.android.folioview.gesture.FolioViewGestureDetector;
import com.brironix.subaru.drive.android.folioview.gesture.FolioViewGestureListener;
import com.brironix.subaru.drive.android.folioview.gesture.HasOnDoubleTapListener;
import com.brironix.subaru.drive.android.folioview.gesture.HasOnGestureListener;
import com.brironix.subaru.drive.android.folioview.gesture.OnGestureListener;
import com.brironix.subaru.drive.android.folioview.gesture.VisibilityOverrider;
import com.brironix.subaru.drive.android.jsapi.JsApiMediator;
import com.brironix.subaru.drive.android.jsapi.ReadingApiMediator;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.ActivityLifecycleService;
import com.brironix.subaru.drive.android.utils.NetworkUtils;
import com.brironix.subaru.drive.android.utils.UriUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.web.DpsWebChromeClient;
import com.brironix.subaru.drive.android.web.WebViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public abstract class DpsAbstractWebView extends WebView implements
		IContent, IScalableContent, HasOnDoubleTapListener,
		HasOnGestureListener, VisibilityOverrider {

	/**
	 * Created last in the constructor; it is returned by both the gesture-listener and
	 * double-tap-listener getters.
	 */
	protected DpsWebViewGestureListener _localGestureListener = null;
	/**
	 * Nothing in this class assigns it, yet onCreateInputConnection (SDK 19+), loadContent,
	 * unloadContent and makeVisible dereference it, so it must be set before any of them runs.
	 */
	protected IContentLifecycle _lifecycleDelegate = null;
	@Inject
	protected SignalFactory _signalFactory;
	@Inject
	protected FolioViewGestureDetector _centralGestureDetector;
	@Inject
	protected FolioViewGestureListener _centralGestureListener;
	@Inject
	protected BackgroundExecutor _backgroundExecutor;
	@Inject 
	protected NetworkUtils _networkUtils;
	/**
	 * Package-private rather than protected; the injection adapter sets it from the same package.
	 */
	@Inject
	WebViewUtils _webViewUtils;
	protected boolean _scaleContentToFit = true;
	protected boolean _useTransparentBackground = false;
	protected boolean _userInteractionEnabled = true;
	protected Uri _uri = null;
	/**
	 * A fragment for the next load; loadContent takes it with getAndSet(null), so each anchor
	 * serves one successful load only.
	 */
	protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);
	protected final ActivityLifecycleService _activityLifecycleService;

	/**
	 * Injection must come before initViews, which calls _webViewUtils.applyViewerConfig; in the
	 * other order that field would still be null. The lifecycle service is only stored here, and
	 * its signals are subscribed to in loadContent.
	 */
	public DpsAbstractWebView(Context context, String contentDirectory,
			ActivityLifecycleService activityLifecycleService) {
		super(context);
		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
		this._activityLifecycleService = activityLifecycleService;
		this.initViews(contentDirectory);

		this._localGestureListener = new DpsWebViewGestureListener(this);
	}

	/**
	 * Set once loadContent has called loadUrl, which blocks repeat loads; forceNextReload and
	 * unloadContent clear it.
	 */
	protected boolean _hasLoaded = false;
	// Becomes true once the page has finished loading; reset when the content is unloaded.
	protected boolean _loadCompleted = false;
	
	/**
	 * Pause and resume reach the WebView only for FolioActivity instances; both handlers are added
	 * in loadContent and removed in unloadContent.
	 */
	private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {

		public void onDispatch(Activity activity) {

			if (activity instanceof FolioActivity) {
				DpsAbstractWebView.this.onResume();
			}
		}
	};

	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {

		public void onDispatch(Activity activity) {

			if (activity instanceof FolioActivity) {
				DpsAbstractWebView.this.onPause();
			}
		}
	};

	/**
	 * Posted 100 ms after an SDK 15 up while the target is unknown; setDownReturned removes it, so
	 * it acts only if the page never answered the down, feeding the cached events to the central
	 * detector in order.
	 */
	private Runnable _replayToCentral = new Runnable() {
		@Override
		public void run() {
			if (!_downReturned) {
				// JavaScript never answered, so hand the cached events to the viewer
				for (MotionEvent mEvent : _motionEventCache) {
					DpsLog.w(DpsLogCategory.WEBVIEW, "JavaScript is unable to process events, so now replaying events to viewer.");
					_centralGestureDetector.onTouchEvent(mEvent);
				}
			}
		}
	};
	
	protected boolean _hasSentDownToWebView = false;
	/**
	 * Reset to UNKNOWN on each down, then set to WEBVIEW or CENTRAL during the gesture; routeEvent
	 * sends to the central detector only while it is CENTRAL.
	 */
	protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
	/**
	 * Both hold copies made with MotionEvent.obtain; resetGestureState recycles the old ones on
	 * each down, and the retrieve...ForConsumption methods give a copy away by clearing the field.
	 */
	private MotionEvent _latestDownEvent = null;
	private MotionEvent _latestUpEvent = null;
	private float _latestX;
	private float _latestY;
	/**
	 * Volatile so that a write from another thread is visible to the touch handling and the replay
	 * runnable.
	 */
	private volatile boolean _downReturned;
	/**
	 * The cache and the counter grow together and are cleared together in resetGestureState, so
	 * the counter equals the cache size; past 3 the cache therefore holds at least four events.
	 */
	private List<MotionEvent> _motionEventCache = new ArrayList<MotionEvent>();
	private int _numUnansweredEvents = 0;

	private final GestureMotionState _gestureMotionState = new GestureMotionState();
	/**
	 * A reused buffer for getLocationOnScreen, shared by routeEvent and GestureMotionState.reset.
	 */
	private final int[] _viewLocation = new int[2];
    
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // On KitKat and later, toggle the layer type while the keyboard accepts text
        // for content that is in view.
        if(Build.VERSION.SDK_INT >= 19
         && IContentLifecycle.LifecycleState.IN_VIEW == this._lifecycleDelegate.getLifecycleState()) {
            InputMethodManager imm 
             = (InputMethodManager) getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isAcceptingText()) {
                DpsLog.w(DpsLogCategory.WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", this._uri);
                // Switching to software and straight back leaves the view on a hardware layer
                // again after passing through a software one.
                this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }

        return super.onCreateInputConnection(outAttrs);
    }

	/**
	 * Returns true only for events it accepts and routes. Events are refused while interaction is
	 * off or the page is unfinished, and a down is refused while the central detector's handling
	 * flag is already set.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean returnVal = false;
		if (Build.VERSION.SDK_INT > 15) {
			// Equal old and new positions re-report the current scroll position without any real
			// scroll.
			onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
		}

		if (!(this._userInteractionEnabled && _loadCompleted)) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s", this._userInteractionEnabled, this._loadCompleted);
		} else {
			int action = event.getActionMasked();
			
			if (!(_centralGestureDetector.isDpsHandlingPointer() && action == MotionEvent.ACTION_DOWN)) {
				if (action == MotionEvent.ACTION_POINTER_DOWN) {
					// A second finger commits the rest of the gesture to the WebView.
					setGestureTarget(GestureTarget.WEBVIEW);
					// Only on SDK 15
					if (Build.VERSION.SDK_INT == 15) {
						// Synthesize a cancel from the latest down event, then resend the down
						MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);
						cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
						// The WebView gets a cancel and then the stored down again, so it restarts
						// the gesture from the first pointer.
						super.onTouchEvent(cancelEvent);
						super.onTouchEvent(_latestDownEvent);
					}
				}
				int[] storedViewLocation = new int[2];
				this.getLocationOnScreen(storedViewLocation);
				// A down claims the pointer on the central detector and resets all per-gesture
				// state; up and cancel release the pointer.
				if (action == MotionEvent.ACTION_DOWN) {
					_centralGestureDetector.setDpsHandlingPointer(true);
					resetGestureState(event, storedViewLocation);
				} else if (action == MotionEvent.ACTION_UP) {
					_centralGestureDetector.setDpsHandlingPointer(false);
					// Copied because the framework may recycle the original event after dispatch.
					this.setLatestUpEvent(MotionEvent.obtain(event));
				} else if (action == MotionEvent.ACTION_CANCEL) {
					_centralGestureDetector.setDpsHandlingPointer(false);
				}

				// Only on SDK 15
				if (Build.VERSION.SDK_INT == 15 && getGestureTarget() == GestureTarget.UNKNOWN) {
					// With more than three unanswered events, the gesture is decided natively from
					// the first and last cached events. x and y are first minus last, so a finger
					// moving from x=300 to x=100 gives x=200.
					if (_numUnansweredEvents > 3) {
						DpsLog.w(DpsLogCategory.WEBVIEW, "Too many unanswered events so cutting our losses to allow folio navigation.");
						int x = Math.round(_motionEventCache.get(0).getX() - _motionEventCache.get(_motionEventCache.size() - 1).getX());
						int y = Math.round(_motionEventCache.get(0).getY() - _motionEventCache.get(_motionEventCache.size() - 1).getY());
						// If the webview can scroll, mark as WEBVIEW
						if (canWebViewScroll(x, y)) {
							setGestureTarget(GestureTarget.WEBVIEW);
						} else {
							// When the page cannot scroll that way, the cached events go to the
							// central detector, and the WebView gets a cancel built from the down
							// so it drops the gesture.
							setGestureTarget(GestureTarget.CENTRAL);
							for (MotionEvent mEvent : _motionEventCache) {
								DpsLog.d(DpsLogCategory.WEBVIEW, "SENDING TO CENTRAL FROM CACHE Action=%d [%f, %f].", action, mEvent.getRawX(), mEvent.getRawY());
								_centralGestureDetector.onTouchEvent(mEvent);								
							}
							if (_latestDownEvent != null) {
								MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);
								cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
								consumeTouchEvent(cancelEvent);
							}
						}
					} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
						// Otherwise, on an up, the replay is scheduled 100 ms later in case no
						// answer arrives.
						postDelayed(_replayToCentral, 100);
					}
					// The current event is cached after the decision above, so it is not part of
					// that replay; routeEvent below delivers it.
					if (!_downReturned) {
						_numUnansweredEvents++;
						_motionEventCache.add(MotionEvent.obtain(event));
					}
				}

				// Remember the latest raw position
				_latestX = event.getRawX();
				_latestY = event.getRawY();
				DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", action, event.getRawX(), event.getRawY(), this._gestureTarget);
				// Every accepted event reaches the WebView, the central detector, or both,
				// whichever branch above ran.
				this.routeEvent(event);
				returnVal = true;
			}
		}

		return returnVal;
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return this._localGestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return this._localGestureListener;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return this._lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(int layerType) {
		boolean returnVal = true;

		// Only hardware and software are accepted; any other value, including none, returns false
		// and leaves the layer alone.
		if (layerType == LAYER_TYPE_HARDWARE || layerType == LAYER_TYPE_SOFTWARE) {
			super.setLayerType(layerType, null);
		} else {
			returnVal = false;
		}
		return returnVal;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		return 0;
	}

	@Override
	public boolean actingVisible() {
		return true;
	}

	@Override
	public void setScalingFactor(float factor, float snapshotScale, Rect rect, boolean animating) {

		// On SDK 15 only, a scale that differs from the snapshot scale moves the view to a
		// software layer; other versions ignore the call.
		if(Build.VERSION.SDK_INT == 15 && Float.compare(factor, snapshotScale) != 0 && this.getLayerType() != DpsAbstractWebView.LAYER_TYPE_SOFTWARE) {
			DpsLog.i(DpsLogCategory.WEBVIEW, "Now scaling on ICS, so turning off hardware acceleration");
			this.setLayerType(DpsAbstractWebView.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * The caller takes ownership; a second call returns null until the next down stores a new
	 * copy.
	 */
	public MotionEvent retrieveLatestDownEventForConsumption() {
		MotionEvent event = this.getLatestDownEvent();
		this.setLatestDownEvent(null);
		return event;
	}

	public MotionEvent retrieveLatestUpEventForConsumption() {
		MotionEvent event = this.getLatestUpEvent();
		this.setLatestUpEvent(null);
		return event;
	}

	public float getLatestX() {
		return _latestX;
	}

	public float getLatestY() {
		return _latestY;
	}

	/**
	 * Stops further caching and counting for this gesture and cancels any pending replay.
	 */
	public void setDownReturned(boolean downReturned) {
		this._downReturned = downReturned;
		// no longer need to replay if down has actually returned
		this.removeCallbacks(_replayToCentral);
	}

	/**
	 * Goes straight to the WebView's own handling and skips routing; a null event is logged and
	 * dropped.
	 */
	public void consumeTouchEvent(MotionEvent event) {

		if (event != null) {
			super.onTouchEvent(event);
		} else {
			DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
		}
	}

	public boolean isOffsetX() {
		// True when the content is scrolled away from its left edge; a scroll of zero gives false.
		return getScrollX() > 0;
	}

	public boolean isOffsetY() {
		return getScrollY() > 0;
	}

	public boolean isUserInteractionEnabled() {
		return this._userInteractionEnabled;
	}

	public GestureTarget getGestureTarget() {
		return this._gestureTarget;
	}

	public void setGestureTarget(GestureTarget target) {
		this._gestureTarget = target;
	}

	public MotionEvent getLatestDownEvent() {
		return this._latestDownEvent;
	}

	public int getVerticalScrollExtent() {
		// These wrappers expose the protected compute* scroll metrics that canWebViewScroll reads.
		return computeVerticalScrollExtent();
	}

	public int getVerticalScrollOffset() {
		return computeVerticalScrollOffset();
	}

	public int getVerticalScrollRange() {
		return computeVerticalScrollRange();
	}

	public int getHorizontalScrollExtent() {
		return computeHorizontalScrollExtent();
	}

	public int getHorizontalScrollOffset() {
		return computeHorizontalScrollOffset();
	}

	public int getHorizontalScrollRange() {
		return computeHorizontalScrollRange();
	}

	/**
	 * Returns true only when a load pass ran because _hasLoaded was false; in every case the view
	 * is made visible and marked fully ready. On SDK 19+ the layer type read at the start is
	 * restored at the end, so a software layer set for a transparent background lasts only for
	 * this call; on SDK 15 it stays.
	 */
	public boolean loadContent() {
		boolean shouldLoadContent = false;
		DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoaded=%s for DpsAbstractWebView: %s", this._hasLoaded, this._uri);
		// Remember the current layer type so it can be restored afterwards.
		int layerType = this.getLayerType();
		this.getSettings().setSupportZoom(true);
		this.getSettings().setBuiltInZoomControls(true);
		this.getSettings().setDisplayZoomControls(false);

		if (!_hasLoaded) {

			if (this._scaleContentToFit) {
				this.getSettings().setLoadWithOverviewMode(true);
				this.getSettings().setUseWideViewPort(true);
			}
			if (this._useTransparentBackground) {
				this.setBackgroundColor(0);

				if(Build.VERSION.SDK_INT == 15) { // ICS
					this.setLayerType(LAYER_TYPE_SOFTWARE, null);
					
				}
				else if (Build.VERSION.SDK_INT >= 19) { //KitKat
					this.setLayerType(LAYER_TYPE_SOFTWARE, null);
				}
			}
			// If the URI is not resolvable, nothing loads and _hasLoaded stays false, so the next
			// call tries again and the anchor is kept.
			if(UriUtils.isResolvableUri(this._uri, this._networkUtils)) {
				Uri.Builder builder = this._uri.buildUpon();
				// Replaces the URI's fragment with the pending anchor and consumes it.
				builder.encodedFragment(this._namedAnchor.getAndSet(null));
				String url = builder.build().toString();
				DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", url);
				loadUrl(url);
				this._hasLoaded = true;
			}
			this._activityLifecycleService.getActivityPausedSignal().add(this._activityPausedHandler);
			this._activityLifecycleService.getActivityResumedSignal().add(this._activityResumedHandler);

			shouldLoadContent = true;

		}

		this.makeVisible();
		this._lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
		if(Build.VERSION.SDK_INT >= 19) {
			this.setLayerType(layerType, null);
		}

		return shouldLoadContent;
	}

	public void forceNextReload() {
		
		DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s", this._hasLoaded, this._uri);
		// Loads nothing now; it only lets the next loadContent load the URI again.
		this._hasLoaded = false;
	}
	
	public void unloadContent() {
		DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", this._hasLoaded, this._uri);
		// The blocker added here is removed by makeVisible in the next loadContent; ready state
		// drops to NONE and the signal handlers added by loadContent are removed.
		this._lifecycleDelegate.addVisibilityBlocker(this);
		loadUrl("about:blank");
		this._hasLoaded = false;
		this._loadCompleted = false;
		this._lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
		this._activityLifecycleService.getActivityPausedSignal().remove(this._activityPausedHandler);
		this._activityLifecycleService.getActivityResumedSignal().remove(this._activityResumedHandler);
	}

	public void onPageFinished() {
		// Touches are refused until this has been called.
		this._loadCompleted = true;
	}
	
	void makeVisible() {
		// Removes the visibility blocker that unloadContent added, then re-reports the current
		// scroll position.
		this._lifecycleDelegate.removeVisibilityBlocker(this);
		onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
	}

	@SuppressLint("NewApi")
	void initViews(String contentDirectory) {
		// Runs from the constructor after injection; the JavaScript interface wraps a
		// JavascriptEventToViewerGesture bound to this view together with the content directory.
		this._webViewUtils.applyViewerConfig(this);
		if (Build.VERSION.SDK_INT >= 16) {
			getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
    	DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
		this.addJavascriptInterface(
				new DpsWebViewJavascriptInterface(
						new JavascriptEventToViewerGesture(this), contentDirectory),
						"_adobedps_native_overlay");
		

		this.setWebViewClient(new DpsWebViewClient());
		this.setWebChromeClient(new DpsWebChromeClient());
	}

	private void setLatestDownEvent(MotionEvent event) {
		this._latestDownEvent = event;
	}

	private MotionEvent getLatestUpEvent() {
		return this._latestUpEvent;
	}

	private void setLatestUpEvent(MotionEvent event) {
		this._latestUpEvent = event;
	}

	private void routeEvent(MotionEvent event) {
		// While CENTRAL, a move compares the view's screen x with the previous one. If the view is
		// dragged back across its position at the down and the page can scroll that way, the
		// target switches to WEBVIEW mid-gesture. Example: offset 0, previous 40, now -10 gives
		// LEFT and crosses 0, so WEBVIEW if willWebViewScroll agrees.
		if (this._gestureTarget == GestureTarget.CENTRAL) {
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				this.getLocationOnScreen(_viewLocation);
				// An unchanged x keeps the previous direction.
				if (_viewLocation[0] < _gestureMotionState.prevXPos) {
					_gestureMotionState.direction = Direction.LEFT;
				} else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
					_gestureMotionState.direction = Direction.RIGHT;
				}

				if (_gestureMotionState.direction == Direction.LEFT
						&& _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos
						&& _viewLocation[0] <= _gestureMotionState.offsetXPos
						&& willWebViewScroll(_gestureMotionState)) {
					// The view has moved back past its starting offset and the webview can scroll
					setGestureTarget(GestureTarget.WEBVIEW);
				} else if (_gestureMotionState.direction == Direction.RIGHT
						&& _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos
						&& _viewLocation[0] >= _gestureMotionState.offsetXPos
						&& willWebViewScroll(_gestureMotionState)) {
					// The view has moved back past its starting offset and the webview can scroll
					setGestureTarget(GestureTarget.WEBVIEW);
				}
				// Updated on every move, so the next direction is measured against this move.
				_gestureMotionState.prevXPos = _viewLocation[0];
			}

			// Have to do it twice, because we could have changed it.
			if (this._gestureTarget == GestureTarget.CENTRAL) {
				sendToCentral(event);
				if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
					// Up and cancel also reach the WebView, so it sees the end of a gesture whose
					// other events went only to the central detector.
					super.onTouchEvent(event);
				}
			} else {
				super.onTouchEvent(event);
			}
		} else {
			super.onTouchEvent(event);
		}
	}

	private void sendToCentral(MotionEvent event) {
		// Changes the event object itself to raw screen coordinates before the central detector
		// sees it.
		event.setLocation(event.getRawX(), event.getRawY());
		this._centralGestureDetector.onTouchEvent(event);
	}

	/**
	 * This method determines if the pointer has the capacity to scroll the
	 * webView without it globbing input.  For multi-touch L->R and R->L
	 * the pointer should not simply assume that it can always scroll. 
	 * @param x - the change in X
	 * @param y - the change in Y
	 * @return true if the webview can scroll in the direction of the movement
	 */
	private boolean canWebViewScroll(int x, int y) {
		float slope;

		// Slope is |y/x|: x=200 and y=50 give 0.25, a horizontal move. A pure vertical move gets
		// Float.MAX_VALUE, and no movement gets 1, which takes the horizontal branch.
		if (x != 0) {
			slope = Math.abs((float) y / (float) x);
		} else {
			if (y != 0) {
				slope = Float.MAX_VALUE;
			} else {
				// no movement at all, so treat the slope as 1
				slope = 1;
			}
		}

		boolean returnVal = false;

		if (slope > 1) {
			// Moving up or down
			int vScrollOffset = this.getVerticalScrollOffset();

			if (y < 0) {
				// Finger moving down, content scrolling up
				if (vScrollOffset > 0) {
					DpsLog.d(DpsLogCategory.WEBVIEW, "Finger DOWN / scrolling UP. Returning true since vScrollOffset =%d.", vScrollOffset);
					returnVal = true;
				}
			} else if (y > 0) {
				// Finger moving up, content scrolling down
				int extent = this.getVerticalScrollExtent();
				int range = this.getVerticalScrollRange();

				// Example: range 2000, extent 800 and offset 1000 leave 200 pixels below, so true;
				// at offset 1200 the result is 0, so false.
				int availableY = range - (extent + vScrollOffset);
				if (availableY > 0) {
					DpsLog.d(DpsLogCategory.WEBVIEW, "Finger UP / scrolling DOWN. Returning true since availableY =%d.", availableY);
					returnVal = true;
				}
			} else {
				DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in a y direction, because slope is > 1 [%f], yet dY=0.", slope);
			}

		} else {
			// Moving left or right
			int hScrollOffset = this.getHorizontalScrollOffset();

			if (x < 0) {
				// finger moving to the right, content could be offset left
				if (hScrollOffset > 0) {
					DpsLog.d(DpsLogCategory.WEBVIEW, "Finger RIGHT / scrolling LEFT. Returning true since hScrollOffset =%d.", hScrollOffset);
					returnVal = true;
				}
			} else if (x > 0) {
				// finger moving to the left, content could be offset right
				int extent = this.getHorizontalScrollExtent();
				int totalRange = this.getHorizontalScrollRange();
				int availableRight = totalRange - (extent + hScrollOffset);

				// The same test as availableRight > 0.
				if (hScrollOffset + extent < totalRange) {
					DpsLog.d(DpsLogCategory.WEBVIEW, "Finger LEFT / scrolling RIGHT. Returning true since availableX =%d.", availableRight);
					returnVal = true;
				}
			} else {
				DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in an x direction, because slope is < 1 [%f], yet dX=0.", slope);
			}
		}

		return returnVal;
	}

	/**
	 * Runs on every down: it recycles the previous up and down copies, stores a copy of the new
	 * down, and returns the target, answer flag, counter, cache and motion state to their starting
	 * values.
	 */
	private void resetGestureState(MotionEvent event, int[] storedViewLocation) {
		MotionEvent oldUpEvent = this.getLatestUpEvent();
		this.setLatestUpEvent(null);

		if (oldUpEvent != null) {
			oldUpEvent.recycle();
		}

		MotionEvent oldDownEvent = this.getLatestDownEvent();
		this.setLatestDownEvent(MotionEvent.obtain(event));

		if (oldDownEvent != null) {
			oldDownEvent.recycle();
		}

		onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());

		_hasSentDownToWebView = false;
		this.setGestureTarget(GestureTarget.UNKNOWN);
		_downReturned = false;
		_numUnansweredEvents = 0;
		_motionEventCache.clear();
		_gestureMotionState.reset();
	}
	
	protected void setReadingApiEnabled(boolean enabled) {
		if(enabled) {
			// Both branches register under the same JavaScript name, so the mediator from the
			// latest call is the one the page sees.
			this.addJavascriptInterface(new ReadingApiMediator(this), "_adobedps_native_bridge");
		} else {
			this.addJavascriptInterface(new JsApiMediator(this), "_adobedps_native_bridge");
		}
	}

	/**
	 * Uses raw scrollX and width against the horizontal range. Example: width 800, range 1600 and
	 * scrollX 800 put the right edge at the end, so a LEFT drag gives false; direction NONE always
	 * gives false.
	 */
	private boolean willWebViewScroll(GestureMotionState gestureMotionState) {
		boolean returnVal = false;

		int computedScrollRange = this.computeHorizontalScrollRange();
		int dimenWidth = this.getWidth();
		int rawScrollX = this.getScrollX();

		if (gestureMotionState.direction == Direction.LEFT) {

			// moving left: the webview can scroll unless its right edge
			// already reaches the end of the scroll range
			if ((rawScrollX + dimenWidth) != computedScrollRange) {
				returnVal = true;
			}
		} else if (gestureMotionState.direction == Direction.RIGHT) {

			// moving right: the webview can scroll unless it is already at 0
			if (rawScrollX != 0) {
				returnVal = true;
			}
		}

		return returnVal;
	}

	/**
	 * Holds the view's horizontal screen position for one gesture: offsetXPos is where it was at
	 * the down, and prevXPos is where it was on the last move.
	 */
	private class GestureMotionState {

		public int offsetXPos = 0;
		public int prevXPos = 0;
		public Direction direction = Direction.NONE;

		
		/**
		 * After each down, both positions start at the current screen x and direction is NONE
		 * until the view moves.
		 */
		public void reset() {
			getLocationOnScreen(_viewLocation);
			_gestureMotionState.offsetXPos = _viewLocation[0];
			_gestureMotionState.prevXPos = _viewLocation[0];
			this.direction = Direction.NONE;
		}
	}

	private enum Direction {
		NONE,
		LEFT,
		RIGHT
	}
}
