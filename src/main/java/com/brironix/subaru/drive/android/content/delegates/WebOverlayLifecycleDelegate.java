/*
 * Loads and unloads a web overlay view in step with the content lifecycle and its auto-start
 * setting. With auto-start on and a zero delay, the near and in-view callbacks post a load at
 * once. Otherwise in-view only marks the content fully ready, and any load waits for onAutoStart.
 * Leaving range or exiting far posts an unload and resets auto-start, and losing focus either
 * marks the view for reload or unloads it. Every load or unload post first cancels the pending one
 * under a lock, so only the latest request reaches the view.
 */
package com.brironix.subaru.drive.android.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.brironix.subaru.drive.android.content.overlays.OverlayLifecycleDelegate;
import com.brironix.subaru.drive.android.content.overlays.web.WebOverlayView;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.folioview.controller.WindowLocation;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate {
	
    /**
     * Makes cancelling pending callbacks and posting the next one a single step across threads.
     */
    private final Object _loadContentLock = new Object();
    private final WebOverlayView _webOverlayView;
    private final boolean _shouldAutoStart;
    /**
     * Only compared with zero here: zero means load as soon as the overlay is near or in view.
     */
    private final int _autoStartDelay;

    /**
     * Held as fixed instances so removeCallbacks can find and cancel a pending post.
     */
    private Runnable _loadRunnable = new Runnable(){
        @Override
        public void run() {
            _webOverlayView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.unloadContent();
        }
    };

    WebOverlayLifecycleDelegate(WebOverlayView webOverlayView, boolean shouldAutoStart, int autoStartDelay,
            Executor executor, ActivityLifecycleService activityLifecycleService,
            SignalFactory signalFactory) {
        super(webOverlayView, shouldAutoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
        _webOverlayView = webOverlayView;
        _autoStartDelay = autoStartDelay;
        _shouldAutoStart = shouldAutoStart;
    }

    @Override
    public void onAutoStart() {
        super.onAutoStart();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");
        // Loads only when auto-start is enabled, recording the start on the view's tracker first.
        if (_shouldAutoStart) {
        	_webOverlayView.getTracker().trackStart(true);
            loadContent();
        }
    }
    
    @Override
    protected boolean canAutoStart() {
    	// Needs the overlay in view and focused, and either unblocked or blocked only by the
    	// overlay view itself; e.g. blockers {view} pass, while {view, other} do not.
    	return _state == LifecycleState.IN_VIEW && _isFocused && 
    			(_visibilityBlockers.isEmpty() || 
    					(_visibilityBlockers.size() == 1 && _visibilityBlockers.contains(_webOverlayView)));
    }

    @Override
    public void onInView() {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
        if (_shouldAutoStart && _autoStartDelay == 0) {
            loadContent();
        } else {
            // Without an immediate load the content is still reported fully ready, which
            // dispatches the ready-to-display signal if the state changed.
            setReadyState(ReadyState.FULL);
        }
    }

    @Override
    public void onNear(int priority, WindowLocation location) {
        // Captured before super.onNear overwrites _state.
        LifecycleState previousLifecycle = _state;
        super.onNear(priority, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
        // Only IN_VIEW ranks above NEAR, so this runs when the overlay leaves the view: the soft
        // keyboard is hidden and the view gives up focus.
        if(previousLifecycle.ordinal() > LifecycleState.NEAR.ordinal()) {
        	InputMethodManager imm = (InputMethodManager) _webOverlayView.getContext()
			          .getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(_webOverlayView.getWindowToken(), 0);
        	_webOverlayView.clearFocus();
        }
        
        if (_shouldAutoStart && _autoStartDelay == 0) {
            loadContent();
        }
    }

    @Override
    public void onOutside() {
        LifecycleState previousState = _state;
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
        // Unloads only when coming from FAR, NEAR or IN_VIEW; a repeated onOutside, or one after
        // exiting far, posts nothing.
        if (previousState.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            unloadContent();
        }
        // Auto-start is reset even when no unload was posted.
        resetAutoStart();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
        unloadContent();
        resetAutoStart();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
        // An overlay past OUTSIDE with immediate auto-start keeps its content and reloads next
        // time; every other case is unloaded, including an in-view overlay whose auto-start is
        // delayed or off.
        if(_state.ordinal() > LifecycleState.OUTSIDE.ordinal() && _shouldAutoStart && _autoStartDelay == 0) {
        	_webOverlayView.forceNextReload();
        } else {
        	unloadContent();
        }

    }

    private void loadContent() {
        postExclusively(_loadRunnable);
    }

    private void unloadContent() {
        postExclusively(_unloadRunnable);
    }

    /**
     * Posts the runnable to the view after removing any pending load or unload callback.
     */
    private void postExclusively(Runnable runnable) {
        synchronized (_loadContentLock) {
            removeSupercededCallbacks();
            _webOverlayView.post(runnable);
        }
    }

    private void removeSupercededCallbacks() {
        _webOverlayView.removeCallbacks(_unloadRunnable);
        _webOverlayView.removeCallbacks(_loadRunnable);
    }
}
