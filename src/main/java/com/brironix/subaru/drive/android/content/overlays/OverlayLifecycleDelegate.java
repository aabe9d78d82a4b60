/*
 * Extends the content lifecycle with overlay-specific behavior: registration with the
 * binding-action service and an optional, cancellable auto-start. Lifecycle callbacks register the
 * overlay when it comes near, far or into view, and unregister it on exit. onInView, onFocus and
 * removeVisibilityBlocker each try to start a DelayedStarter once the overlay is in view, focused
 * and unblocked. The starter runs on the executor (or inline when there is no delay and no
 * executor) and calls onAutoStart if it is still wanted after its delay. _starter holds at most
 * one pending or finished starter, so auto-start fires at most once until onUnfocus resets it.
 * Pausing a FolioActivity cancels a pending start through a handler on the activity-paused signal.
 */
package com.brironix.subaru.drive.android.content.overlays;

import android.app.Activity;

import com.brironix.subaru.drive.android.content.LoadPriority;
import com.brironix.subaru.drive.android.content.delegates.ContentLifecycleDelegate;
import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle;
import com.brironix.subaru.drive.android.content.overlays.binding.OverlayBindingActionService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.folioview.FolioActivity;
import com.brironix.subaru.drive.android.folioview.controller.WindowLocation;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {

	private Executor _executor;
	private OverlayBindingActionService _bindingService;
	private DelayedStarter _starter;
	private boolean _autoStart;
	private int _autoStartDelay;
	private final ActivityLifecycleService _activityLifecycleService;
	private final Signal.Handler<Activity> _activityPausedHandler;

	/**
	 * Auto-start delegate with no binding service; the overlay is never registered for binding
	 * actions.
	 */
	public OverlayLifecycleDelegate(IOverlayView content, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {
		this(content, null, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
	}

	/**
	 * Binding-only delegate: auto-start is off and no pause handler is added.
	 */
	public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signalFactory) {
		this(content, bindingService, false, 0, null, null, signalFactory);
	}
	
	public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {
		super(content, LoadPriority.ContentType.OVERLAY, signalFactory);
		_bindingService = bindingService;
		_autoStart = autoStart;
		_autoStartDelay = autoStartDelay;
		_executor = executor;
		// The pause handler is added only when a lifecycle service is given, and onExitFar removes
		// it again; without that removal the service would keep a reference to this delegate.
		if (activityLifecycleService != null) {
			_activityLifecycleService = activityLifecycleService;
			_activityPausedHandler = new Signal.Handler<Activity>() {			
				@Override
				public void onDispatch(Activity activity) {
				       if(activity instanceof FolioActivity) {
				    	   cancelAutoStart();
				       }
				}		
			};
			activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
		} else {
			_activityLifecycleService = null;
			_activityPausedHandler = null;
		}
	}
	
	@Override
	public void onInView() {
		// Registration happens before the base class moves to IN_VIEW, and autoStart runs after
		// it, because canAutoStart needs the IN_VIEW state.
		registerWithBindingService();
		super.onInView();
		autoStart();
	}
	
	@Override 
	public void onFocus() {
		super.onFocus();
		autoStart();
	}

	@Override 
	public void onUnfocus() {
		super.onUnfocus();
    	// Unlike cancelAutoStart, this clears _starter even if it has already fired, so focusing
    	// the overlay again can start it once more.
    	resetAutoStart();		
	}

	@Override 
	public boolean removeVisibilityBlocker(Object blocker) {
		boolean unblocked = super.removeVisibilityBlocker(blocker);
		
		// A removed blocker may be the last condition that was holding back auto-start.
		autoStart();
		
		return unblocked;
	}
	
	protected boolean canAutoStart() {
		return _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty();
	}
	
	private void autoStart() {
		// A non-null _starter blocks a second start, whether it is still waiting or has already
		// fired.
		if (_autoStart && _starter == null && canAutoStart()) {
			// With no delay and no executor the starter runs synchronously, so onAutoStart is
			// called on the caller's thread.
			if (_autoStartDelay <= 0) {
				_starter = new DelayedStarter(0);
				if (_executor != null) {
					_executor.execute(_starter);
				} else {
					_starter.run();
				}
			} else {
				// A positive delay requires a non-null executor; the wait inside the starter must
				// not block the lifecycle thread.
				_starter = new DelayedStarter(_autoStartDelay);
				_executor.execute(_starter);
			}
		}
	}
	
	protected void resetAutoStart() {
	    if (_starter != null) {
	   		_starter.cancel();
	    	_starter = null;
	    }		
	}
	
	private void cancelAutoStart() {
	    // _starter is cleared only if onAutoStart has not run yet; a starter that already fired
	    // stays in place so auto-start does not repeat until resetAutoStart.
	    if (_starter != null && _starter.cancel()) {
	    	_starter = null;
	    }		
	}
	
	/**
	 * Hook for subclasses; it is called from the starter, which may be on an executor thread.
	 */
	public void onAutoStart() {}
	
	public void manuallyStart() {
        if (_state != IContentLifecycle.LifecycleState.IN_VIEW) {
        	DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", _content.getClass().getSimpleName(), _state);
        	return;
        }

		// A manual start cancels any pending auto-start so the overlay is not started twice.
		cancelAutoStart();
	}
	
	@Override
	public void onNear(int floor, WindowLocation windowLocation) {
		registerWithBindingService();
		super.onNear(floor, windowLocation);
		cancelAutoStart();
	}
	
	@Override
	public void onFar(int floor, WindowLocation windowLocation) {
		registerWithBindingService();
		super.onFar(floor, windowLocation);
		cancelAutoStart();
	}

	@Override
	public void onExitFar() {
		super.onExitFar();
		cancelAutoStart();
		unregisterWithBindingService();
		if (_activityLifecycleService != null) {
			_activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
		}
	}
	
	private class DelayedStarter implements Runnable {
		
		private int _delay;
		private boolean _canceled = false;
		private boolean _hasStarted = false;
		
		public DelayedStarter(int delay) {
			_delay = delay;
		}

		@Override
		public synchronized void run() {
			// wait releases this object's monitor, so cancel can enter and its notifyAll ends the
			// delay early. An interrupt also ends the wait, and the checks below still apply.
			if (_delay > 0) {
				try {
					wait(_delay);
				} catch (InterruptedException e) {}	
			}

			// The state and focus are checked again after the delay because they may have changed
			// while it waited.
			if (!_canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused) {
				_hasStarted = true;
				onAutoStart();		
			}
		}
		
		/**
		 * It returns false if onAutoStart has already been called. Because both methods are
		 * synchronized, a cancel made while onAutoStart is running waits for it to finish and then
		 * returns false.
		 */
		public synchronized boolean cancel() {
			_canceled = true;
			notifyAll();
			
			return !_hasStarted;
		}

	}

	private void registerWithBindingService() {
		if (_bindingService != null) {
			// The cast is valid because every constructor takes an IOverlayView as the content.
			Article article = ((IOverlayView)_content).getArticle();
			Overlay overlay = ((IOverlayView)_content).getData();
			_bindingService.registerOverlay(article, overlay, _content.getView());
		}
	}

	private void unregisterWithBindingService() {
		if (_bindingService != null) {
			Article article = ((IOverlayView)_content).getArticle();
			Overlay overlay = ((IOverlayView)_content).getData();
			// It unregisters using the same article and overlay pair that
			// registerWithBindingService used.
			_bindingService.unregisterOverlay(article, overlay);
		}
	}

}
