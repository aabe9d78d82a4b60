/*
 * Keeps one child StateView per state of the overlay model, stacked in a FrameLayout, and lets
 * visibility blockers choose which one shows: every state but the shown one carries this view as a
 * blocker. After construction only goToState and resetToDefaultState change the current state;
 * binding actions through executeAction, match bindings, swipes and PlaySlideshowTask all end in
 * goToState. goToState stores the new name in the data store, sends activation changes to the old
 * and new states, either starts a SlideshowAnimator cross-fade or swaps at once, and then
 * publishes the state property. Lifecycle callbacks from the OverlayLifecycleDelegate subclass are
 * forwarded to every state, and a ContentReadyHandler turns the states' readiness into this
 * overlay's ready state. The current state and transition fields are changed under _lock, and
 * actions and match results are moved onto the UI thread before they touch anything.
 */
package com.brironix.subaru.drive.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.brironix.subaru.drive.android.analytics.overlays.ITrackableOverlay;
import com.brironix.subaru.drive.android.analytics.overlays.OverlayStartTracker;
import com.brironix.subaru.drive.android.analytics.overlays.OverlayTracker;
import com.brironix.subaru.drive.android.content.ContentReadyHandler;
import com.brironix.subaru.drive.android.content.IContent;
import com.brironix.subaru.drive.android.content.IScalableContent;
import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle;
import com.brironix.subaru.drive.android.content.overlays.binding.IBindableOverlayView;
import com.brironix.subaru.drive.android.content.overlays.binding.IOverlayActionTarget;
import com.brironix.subaru.drive.android.content.overlays.binding.OverlayBindingActionService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.ChangeStateOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.IOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.MatchOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.MultiStateOverlay;
import com.brironix.subaru.drive.android.foliomodel.NextStateOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.OnEventOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.OverlayAction;
import com.brironix.subaru.drive.android.foliomodel.PlaySlideshowOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.ResetOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.StopOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.parser.OverlayType;
import com.brironix.subaru.drive.android.folioview.controller.WindowLocation;
import com.brironix.subaru.drive.android.folioview.gesture.HasOnDoubleTapListener;
import com.brironix.subaru.drive.android.folioview.gesture.HasOnGestureListener;
import com.brironix.subaru.drive.android.folioview.gesture.OnGestureListener;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.ActivityLifecycleService;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-state overlay (MSO): one StateView per state, stacked, of which only the current state is
 * shown. States change through binding actions (next state, change state, slideshow, reset, stop),
 * swipes and match bindings, cross-fading for the transition duration. The current state's name is
 * kept in the data store and published as the "state" property.
 */
public class MultiStateOverlayView extends FrameLayout implements IBindableOverlayView, IOverlayActionTarget, IScalableContent, ITrackableOverlay, HasOnGestureListener, HasOnDoubleTapListener {

	/**
	 * Property under which the current state's name is published to match bindings and set by them.
	 */
	public static final String STATE_PROPERTY = "state";

	private final Article _article;
	private final MultiStateOverlay _overlay;
	/**
	 * Remembers the current state's name beyond this view: the constructor reads it back, and
	 * goToState and resetToDefaultState write it.
	 */
	private final IOverlayDataStore _dataStore;
	private final ThreadUtils _threadUtils;
	private final SignalFactory _signalFactory;
	/**
	 * Builds the PlaySlideshowTask for each play-slideshow action.
	 */
	private final PlaySlideshowTaskFactory _slideshowTaskFactory;
	private final OverlayStartTracker _tracker;
	private final OverlayLifecycleDelegate _lifecycleDelegate;
	private final ContentReadyHandler _readyHandler;
	/**
	 * Kept in the model's state iteration order; next, previous and edge states all go by index in
	 * this list.
	 */
	private final List<StateView> _states = new ArrayList<StateView>();
	private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
	private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
	/**
	 * Shared with the SlideshowAnimator; guards the current state and the running transition.
	 */
	private final Object _lock = new Object();

	/**
	 * Null only when the overlay has no states.
	 */
	private StateView _currentState;
	/**
	 * False while a hiddenUntilTriggered overlay waits for its first state change; no state is
	 * shown then.
	 */
	private boolean _isShown;
	/**
	 * Non-null only while a cross-fade runs; finishTransition and the completion handler both
	 * clear it.
	 */
	private SlideshowAnimator _animator;
	/**
	 * The state being faded out; it is blocked and made inactive once the fade ends or is cut
	 * short.
	 */
	private StateView _fadingOutState;
	/**
	 * Completed when the running cross-fade ends, so an action that started it finishes only after
	 * the new state is fully shown.
	 */
	private IOverlayActionTarget.ExecutionDelegate _transitionDelegate;
	/**
	 * The running slideshow, or null; a new slideshow, a state-changing action, a swipe, loss of
	 * focus and exit-far all stop it.
	 */
	private PlaySlideshowTask _slideshow;

	public MultiStateOverlayView(Article article,
								 MultiStateOverlay overlay,
								 IOverlayDataStore dataStore,
								 Context context,
								 Orientation orientation,
								 OverlayFactory overlayFactory,
								 ActivityLifecycleService activityLifecycleService,
								 PlaySlideshowTaskFactory slideshowTaskFactory,
								 SignalFactory signalFactory,
								 ThreadUtils threadUtils,
								 OverlayBindingActionService bindingService) {
		super(context);
		_article = article;
		_overlay = overlay;
		_dataStore = dataStore;
		_threadUtils = threadUtils;
		_signalFactory = signalFactory;
		_slideshowTaskFactory = slideshowTaskFactory;
		// All states share this tracker, and the overlay reports as SLIDESHOW.
		_tracker = new OverlayStartTracker(overlay, article, OverlayType.SLIDESHOW);
		_eventSignal = signalFactory.createSignal();
		_propertyChangeSignal = signalFactory.createSignal();
		setContentDescription(overlay.contentDescriptionForAutomation);

		for (MultiStateOverlay.State state : overlay.states.values()) {
			// Each state's view comes from the factory with the shared data store and tracker, and
			// is stacked at its own size.
			StateView stateView = overlayFactory.createStateView(context, article, state, dataStore, orientation, _tracker);
			_states.add(stateView);
			addView(stateView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		// A state stored by an earlier view of this overlay wins over the default state.
		Object stored = dataStore.retrieveDataForOverlay(overlay);
		// Only a String naming an existing state is restored. For example, stored "b" with states
		// a, b and c shows b at once, even for a hiddenUntilTriggered overlay.
		StateView restored = stored instanceof String ? findState((String) stored) : null;
		_currentState = restored != null ? restored : getDefaultState();
		_isShown = restored != null || !overlay.hiddenUntilTriggered;
		// For example, a hiddenUntilTriggered overlay with nothing stored blocks every state, so
		// none is visible until the first change.
		for (StateView state : _states) {
			if (state != _currentState || !_isShown) {
				state.getLifecycleDelegate().addVisibilityBlocker(this);
			}
		}

		// Auto-start is the "enterview" event: it fires once the overlay is in view, focused and
		// unblocked, and again after each loss of focus.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, true, 0, null, activityLifecycleService, signalFactory) {

			// States are forwarded to before the base call registers this overlay, so their
			// children exist when registerChildrenForBinding runs.
			@Override
			public void onInView() {
				for (StateView state : _states) {
					state.getLifecycleDelegate().onInView();
				}
				// The ready handler is on from far to in view and switched off only after
				// exit-far.
				_readyHandler.setEnabled(true);
				super.onInView();
				_tracker.trackView();
				// Publishes the current state each time the overlay comes into view.
				dispatchStateChange();
			}

			@Override
			public void onNear(int priority, WindowLocation location) {
				for (StateView state : _states) {
					state.getLifecycleDelegate().onNear(priority, location);
				}
				_readyHandler.setEnabled(true);
				super.onNear(priority, location);
			}

			@Override
			public void onFar(int priority, WindowLocation location) {
				for (StateView state : _states) {
					state.getLifecycleDelegate().onFar(priority, location);
				}
				_readyHandler.setEnabled(true);
				super.onFar(priority, location);
			}

			@Override
			public void onOutside() {
				for (StateView state : _states) {
					state.getLifecycleDelegate().onOutside();
				}
				super.onOutside();
			}

			@Override
			public void onExitFar() {
				// The slideshow is stopped before any state leaves, so its delegate is cancelled
				// and no further step reaches unloaded states.
				stopSlideshow();
				super.onExitFar();
				for (StateView state : _states) {
					state.getLifecycleDelegate().onExitFar();
				}
				_readyHandler.setEnabled(false);
			}

			@Override
			public void onFocus() {
				synchronized (_lock) {
					// A shown state is activated only while the overlay has focus, the same rule
					// goToState follows when it checks isFocused.
					if (_isShown && _currentState != null) {
						_currentState.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
					}
				}
				super.onFocus();
			}

			@Override
			public void onUnfocus() {
				super.onUnfocus();
				// Stopping the slideshow and finishing any fade leave one state, unblocked but
				// inactive, after focus is lost.
				stopSlideshow();
				synchronized (_lock) {
					finishTransition();
					if (_currentState != null) {
						_currentState.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
					}
				}
				_tracker.trackStop();
			}

			@Override
			public void onAutoStart() {
				// Sent as an ENTERVIEW event so that the overlay's own bindings decide what
				// auto-start does.
				dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
			}
		};

		// The overlay is ready once every state is; with no states it is ready at once.
		_readyHandler = new ContentReadyHandler(this, new ArrayList<IContent>(_states), new ContentReadyHandler.ContentReadyListener() {
			@Override
			public void onShowContent(Object key) {
				// The overlay's ready state follows the readiness the handler reports for its
				// states.
				_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
			}

			@Override
			public void onHideContent(Object key) {
				_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
			}
		}, IContentLifecycle.ReadyState.FULL, threadUtils);
	}

	private StateView findState(String name) {
		// Linear search, first match wins; null when no state has the name.
		for (StateView state : _states) {
			if (state.getName().equals(name)) {
				return state;
			}
		}
		return null;
	}

	private StateView getDefaultState() {
		// Falls back to the first state when the default is missing or unknown; null only when
		// there are no states.
		StateView state = _overlay.defaultState != null ? findState(_overlay.defaultState.id) : null;
		return state != null || _states.isEmpty() ? state : _states.get(0);
	}

	/**
	 * The state next to the current one; a hidden overlay first reveals its current state. Null at
	 * an end when not wrapping.
	 */
	StateView nextState(boolean forward, boolean wrap) {
		// Returning the current state when hidden lets goToState reveal it instead of skipping a
		// state.
		if (!_isShown || _currentState == null) {
			return _currentState;
		}
		int count = _states.size();
		int index = _states.indexOf(_currentState) + (forward ? 1 : -1);
		if (index < 0 || index >= count) {
			if (!wrap) {
				return null;
			}
			// For 3 states, forward from index 2 gives (3 + 3) % 3 = 0, and backward from 0 gives
			// (-1 + 3) % 3 = 2.
			index = (index + count) % count;
		}
		return _states.get(index);
	}

	StateView getEdgeState(boolean forward) {
		// Forward gives the last state and backward the first, which is where a slideshow pass
		// ends in that direction.
		return _states.isEmpty() ? null : _states.get(forward ? _states.size() - 1 : 0);
	}

	int getStateCount() {
		return _states.size();
	}

	/**
	 * Shows the target state, cross-fading when duration is positive. The delegate, if any, is done
	 * once the new state is fully shown (or the transition is superseded).
	 */
	void goToState(StateView target, int duration, IOverlayActionTarget.ExecutionDelegate delegate) {
		synchronized (_lock) {
			// Any earlier fade is ended first, so at most one animator and one pending delegate
			// exist.
			finishTransition();
			StateView previous = _isShown ? _currentState : null;
			// A null or already shown target changes nothing, but the delegate still completes so
			// that an action sequence goes on.
			if (target == null || target == previous) {
				if (delegate != null) {
					delegate.done();
				}
				return;
			}
			DpsLog.v(DpsLogCategory.MSO, "MSO %s: state %s -> %s", _overlay.id, previous != null ? previous.getName() : null, target.getName());
			_currentState = target;
			_isShown = true;
			// Stored before the transition starts, so a view built later restores the new state
			// even if this fade is cut short.
			_dataStore.storeDataForOverlay(_overlay, target.getName());
			if (previous != null) {
				previous.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
			}
			// Without focus the target becomes current but inactive; onFocus activates it later.
			if (_lifecycleDelegate.isFocused()) {
				target.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
			}
			if (duration > 0) {
				_fadingOutState = previous;
				_transitionDelegate = delegate;
				// The animator shares _lock, so its work and this view's state changes never
				// interleave.
				_animator = new SlideshowAnimator(this, target, previous, duration, _signalFactory, _lock);
				_animator.setAnimationsCompleteHandler(_transitionCompleteHandler);
				_animator.start();
			} else {
				// An immediate change resets the target, unblocks it and then blocks the previous
				// state, so both are never left unblocked.
				target.resetToInitialState();
				target.getLifecycleDelegate().removeVisibilityBlocker(this);
				endTransition(previous, delegate);
			}
		}
		// Dispatched outside the lock so that handlers of the property change do not run while
		// holding _lock.
		dispatchStateChange();
	}

	/**
	 * Every caller holds _lock. The previous state is blocked and made inactive, and only then is
	 * the delegate completed.
	 */
	private void endTransition(StateView previous, IOverlayActionTarget.ExecutionDelegate delegate) {
		if (previous != null) {
			previous.getLifecycleDelegate().addVisibilityBlocker(this);
			previous.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
		}
		if (delegate != null) {
			delegate.done();
		}
	}

	/**
	 * Jumps a running cross-fade to its end.
	 */
	private void finishTransition() {
		if (_animator != null) {
			SlideshowAnimator animator = _animator;
			_animator = null;
			// The fields are read after cancel. If cancel dispatches the completion handler, that
			// handler has already ended the transition and cleared them, so nothing is ended
			// twice.
			animator.cancel();
			StateView previous = _fadingOutState;
			IOverlayActionTarget.ExecutionDelegate delegate = _transitionDelegate;
			_fadingOutState = null;
			_transitionDelegate = null;
			endTransition(previous, delegate);
		}
	}

	/**
	 * Runs when the animator completes; it takes _lock because completion need not arrive on the
	 * thread that started the fade.
	 */
	private final Signal.Handler<StateView> _transitionCompleteHandler = new Signal.Handler<StateView>() {
		@Override
		public void onDispatch(StateView fadedIn) {
			synchronized (_lock) {
				StateView previous = _fadingOutState;
				IOverlayActionTarget.ExecutionDelegate delegate = _transitionDelegate;
				_animator = null;
				_fadingOutState = null;
				_transitionDelegate = null;
				endTransition(previous, delegate);
			}
		}
	};

	/**
	 * Back to the default state, hidden again when the overlay is hidden until triggered.
	 */
	private void resetToDefaultState() {
		synchronized (_lock) {
			finishTransition();
			StateView previous = _isShown ? _currentState : null;
			// The default state is chosen again even when the overlay was restored to another
			// state.
			_currentState = getDefaultState();
			_isShown = !_overlay.hiddenUntilTriggered;
			StateView shown = _isShown ? _currentState : null;
			// Stores null while hidden, so a view built later starts hidden at its default state
			// as well.
			_dataStore.storeDataForOverlay(_overlay, shown != null ? shown.getName() : null);
			for (StateView state : _states) {
				// Every state is reset, and only the shown state, if any, loses its blocker.
				state.resetToInitialState();
				if (state == shown) {
					state.getLifecycleDelegate().removeVisibilityBlocker(this);
				} else {
					state.getLifecycleDelegate().addVisibilityBlocker(this);
				}
			}
			if (previous != null && previous != shown) {
				// The old state goes inactive and then to NONE at once, since a reset never
				// cross-fades.
				previous.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
				previous.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
			}
			if (shown != null && shown != previous && _lifecycleDelegate.isFocused()) {
				shown.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
			}
		}
		dispatchStateChange();
	}

	private void playSlideshow(PlaySlideshowOverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate) {
		// With toggle, a second play action while one runs works as a pause: the old task is
		// cancelled and the new delegate completes without starting.
		boolean wasPlaying = _slideshow != null;
		stopSlideshow();
		if (action.toggle && wasPlaying) {
			delegate.done();
		} else {
			// The new task replaces the old one, whose delegate stopSlideshow has just cancelled.
			_slideshow = _slideshowTaskFactory.createTask(this, action, delegate);
			_slideshow.start();
		}
	}

	private void stopSlideshow() {
		PlaySlideshowTask slideshow = _slideshow;
		// The field is cleared before cancel, so no later call reaches the same task twice.
		_slideshow = null;
		if (slideshow != null) {
			slideshow.cancel();
		}
	}

	void onSlideshowFinished(PlaySlideshowTask slideshow) {
		// Only the current task clears the field, so a task that finishes late never clears a
		// newer one.
		if (_slideshow == slideshow) {
			_slideshow = null;
		}
	}

	private void dispatchStateChange() {
		IBindableOverlayView.PropertyChange change = new IBindableOverlayView.PropertyChange();
		change.view = this;
		change.name = STATE_PROPERTY;
		// Null when hidden or when there are no states, so bindings can tell the hidden case
		// apart.
		change.value = _isShown && _currentState != null ? _currentState.getName() : null;
		_propertyChangeSignal.dispatch(change);
	}

	private void dispatchEvent(OnEventOverlayBinding.Type type) {
		IBindableOverlayView.Event event = new IBindableOverlayView.Event();
		event.view = this;
		event.type = type;
		_eventSignal.dispatch(event);
	}

	/**
	 * True when this overlay itself binds an action to the event, so the gesture is its own.
	 */
	private boolean hasOwnBinding(OnEventOverlayBinding.Type type) {
		for (IOverlayBinding binding : _overlay.bindings) {
			// Only bindings with no target count, which decides whether a tap is consumed here or
			// passed on.
			if (binding instanceof OnEventOverlayBinding && ((OnEventOverlayBinding) binding).type == type && ((OnEventOverlayBinding) binding).target == null) {
				return true;
			}
		}
		return false;
	}

	// *** IOverlayActionTarget: actions come from the scheduler's threads and run on the UI thread.

	@Override
	public void executeAction(final OverlayAction action, final IOverlayActionTarget.ExecutionDelegate delegate, final OnEventOverlayBinding.Type eventType) {
		// Each branch completes or hands on the delegate: goToState completes it after any fade,
		// the slideshow task completes or cancels it, and the rest complete it at once.
		_threadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An ENTERVIEW event is the auto-start, so the start is tracked as automatic.
				boolean autoStarted = eventType == OnEventOverlayBinding.Type.ENTERVIEW;
				if (action instanceof NextStateOverlayAction) {
					NextStateOverlayAction next = (NextStateOverlayAction) action;
					_tracker.trackStart(autoStarted);
					stopSlideshow();
					// stopAtEnd turns off wrapping: at the last state nextState returns null and
					// the delegate completes with no change.
					goToState(nextState(next.isForwardDirection, !next.stopAtEnd), _overlay.stateTransitionDuration, delegate);
				} else if (action instanceof ChangeStateOverlayAction) {
					String name = ((ChangeStateOverlayAction) action).state;
					StateView target = name != null ? findState(name) : null;
					// An unknown state is only logged; goToState with null then just completes the
					// delegate.
					if (target == null) {
						DpsLog.w(DpsLogCategory.MSO, "MSO %s has no state %s", _overlay.id, name);
					}
					_tracker.trackStart(autoStarted);
					stopSlideshow();
					goToState(target, _overlay.stateTransitionDuration, delegate);
				} else if (action instanceof PlaySlideshowOverlayAction) {
					_tracker.trackStart(autoStarted);
					playSlideshow((PlaySlideshowOverlayAction) action, delegate);
				} else if (action instanceof ResetOverlayAction) {
					stopSlideshow();
					resetToDefaultState();
					delegate.done();
				} else if (action instanceof StopOverlayAction) {
					stopSlideshow();
					delegate.done();
				} else {
					// Unsupported actions finish at once so a sequence holding them goes on.
					DpsLog.d(DpsLogCategory.MSO, "MSO %s ignores action %s", _overlay.id, action.getClass().getSimpleName());
					delegate.done();
				}
			}
		});
	}

	// *** IBindableOverlayView

	@Override
	public Signal<IBindableOverlayView.Event> getEventSignal() {
		return _eventSignal;
	}

	@Override
	public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
		return _propertyChangeSignal;
	}

	/**
	 * A match binding may set the "state" property: the state named by the match result is shown.
	 */
	@Override
	public void handleMatch(MatchOverlayBinding match, boolean isMatched) {
		// Only the state attribute is handled. A null name is ignored, and a name that matches no
		// state makes goToState a no-op.
		if (STATE_PROPERTY.equals(match.attributeToSet)) {
			final String name = isMatched ? match.valueToSetIfMatch : match.valueToSetIfNoMatch;
			if (name != null) {
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						goToState(findState(name), _overlay.stateTransitionDuration, null);
					}
				});
			}
		}
	}

	@Override
	public void registerChildrenForBinding(OverlayBindingActionService service) {
		// Each state registers its own children, which is how overlays inside the states take part
		// in bindings.
		for (StateView state : _states) {
			state.registerChildrenForBinding(service);
		}
	}

	@Override
	public void unregisterChildrenForBinding(OverlayBindingActionService service) {
		for (StateView state : _states) {
			state.unregisterChildrenForBinding(service);
		}
	}

	// *** IOverlayView

	@Override
	public View getView() {
		return this;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(int layerType) {
		boolean result = false;
		for (StateView state : _states) {
			// The state's call is made first so that no state is skipped after one returns true;
			// the result is true if any state applied the layer type.
			result = state.setLayerType(layerType) || result;
		}
		return result;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		int total = 0;
		for (StateView stateView : _states) {
			// The sum over all states, shown or not, since hidden states are still held in memory.
			total += stateView.getMemoryEstimate(state);
		}
		return total;
	}

	@Override
	public MultiStateOverlay getData() {
		return _overlay;
	}

	@Override
	public Article getArticle() {
		return _article;
	}

	@Override
	public OverlayTracker getTracker() {
		return _tracker;
	}

	// *** IScalableContent: each state sizes and lays out its children by the scale.

	@Override
	public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewport, boolean isRecycled) {
		for (StateView state : _states) {
			state.setScalingFactor(anchorScalingFactor, scalingFactor, viewport, isRecycled);
		}
		// A new layout follows, because the states' sizes change with the scale.
		requestLayout();
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean isRecycled) {
		for (StateView state : _states) {
			state.setViewportWhenScaled(viewport, isRecycled);
		}
	}

	// *** Gestures: taps and double taps are binding events; swipes along the overlay's swipe axis
	// change the state.

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}

	private boolean isHorizontalSwipe() {
		// The reverse behaviours use the same axis and differ only in direction.
		return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
	}

	private boolean canSwipe(float x, float y) {
		// No swipe when swiping is off, while hidden or with fewer than two states.
		if (_overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.NONE || !_isShown || _states.size() < 2) {
			return false;
		}
		// The move must mainly follow the overlay's axis: for a horizontal overlay, x 10 and y 4
		// counts, and x 4 and y 10 does not.
		return isHorizontalSwipe() ? Math.abs(x) > Math.abs(y) : Math.abs(y) > Math.abs(x);
	}

	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

		// Per-gesture state, reset by each onDown.
		private float _downX;
		private float _downY;
		private boolean _isSwiping;
		private boolean _swipeHandled;

		@Override
		public boolean onDown(MotionEvent event) {
			_downX = event.getRawX();
			_downY = event.getRawY();
			_isSwiping = false;
			_swipeHandled = false;
			// Gestures are claimed only while the overlay is in view.
			return _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
		}

		@Override
		public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta) {
			if (!canSwipe(delta.x, delta.y)) {
				return null;
			}
			// Set once a scroll along the axis is claimed; onUp then judges the whole drag.
			_isSwiping = true;
			OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
			descriptor.consumed = new OnGestureListener.Vector2D(delta);
			descriptor.delta = new OnGestureListener.Vector2D(delta);
			return descriptor;
		}

		@Override
		public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D delta, OnGestureListener.Vector2D position, OnGestureListener.ScrollDescriptor descriptor) {
			// The swipe consumes the whole scroll; the state changes when the finger lifts.
			return _isSwiping ? delta : null;
		}

		@Override
		public boolean onUp(MotionEvent event) {
			if (_isSwiping && !_swipeHandled) {
				boolean horizontal = isHorizontalSwipe();
				float moved = horizontal ? event.getRawX() - _downX : event.getRawY() - _downY;
				// A drag of an eighth of the overlay counts as a swipe.
				if (Math.abs(moved) >= (horizontal ? getWidth() : getHeight()) / 8f) {
					swipe(moved);
				}
			}
			// A swipe gesture counts as consumed even when its drag was too short to change the
			// state.
			return _isSwiping;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// _swipeHandled limits a gesture that reaches both onFling and onUp to one state
			// change.
			if (!_swipeHandled && canSwipe(velocityX, velocityY)) {
				swipe(isHorizontalSwipe() ? velocityX : velocityY);
				return true;
			}
			return false;
		}

		/**
		 * Moving left (or up) goes forward, the other way back; the reverse behaviours swap this.
		 */
		private void swipe(float movement) {
			_swipeHandled = true;
			// Screen coordinates grow right and down, so a negative movement, which is left or up,
			// counts as forward.
			boolean forward = movement < 0;
			if (_overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE) {
				forward = !forward;
			}
			stopSlideshow();
			_tracker.trackStart(false);
			// Wrapping follows circularViewEnabled; at an end without it nextState is null and
			// nothing changes.
			goToState(nextState(forward, _overlay.circularViewEnabled), _overlay.stateTransitionDuration, null);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			// The tap is always sent to the bindings, but consumed only when the overlay itself
			// binds a click.
			dispatchEvent(OnEventOverlayBinding.Type.CLICK);
			return hasOwnBinding(OnEventOverlayBinding.Type.CLICK);
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			dispatchEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
			return hasOwnBinding(OnEventOverlayBinding.Type.DOUBLECLICK);
		}
	};

	/**
	 * Makes the task that plays a slideshow; a factory so the view need not build it itself.
	 */
	public static class PlaySlideshowTaskFactory {

		PlaySlideshowTask createTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate) {
			// Passes this view, the action and its delegate straight to the task.
			return new PlaySlideshowTask(view, action, delegate);
		}
	}

	/**
	 * Steps through the states on the UI thread, one step each delayInMs. A pass ends on the last
	 * state in the play direction; loopCount passes are played (negative: endless, 0: one). After
	 * the last pass it stays there when stopAtEnd, else it returns to the first state. The delegate
	 * is done when the slideshow ends and cancelled when it is stopped.
	 */
	static class PlaySlideshowTask implements Runnable {

		private final MultiStateOverlayView _view;
		private final PlaySlideshowOverlayAction _action;
		private final IOverlayActionTarget.ExecutionDelegate _delegate;
		private final boolean _isForward;
		private int _passesLeft;
		private boolean _isReturningToStart = false;
		private boolean _isFinished = false;

		PlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate) {
			_view = view;
			_action = action;
			_delegate = delegate;
			_isForward = !action.reverseDirection;
			// For example, loopCount 0 gives 1 pass and 2 gives 2, while a negative count never
			// reaches 0 in run, so it plays without end.
			_passesLeft = action.loopCount == 0 ? 1 : action.loopCount;
		}

		void start() {
			// Each step, the first one included, waits delayInMs.
			_view._threadUtils.postOnUiThread(this, _action.delayInMs, true);
		}

		void cancel() {
			// Acts once: a finished or already cancelled task leaves its delegate alone.
			if (!_isFinished) {
				_isFinished = true;
				_view._threadUtils.removeUiThreadRunnable(this);
				_delegate.cancel();
			}
		}

		@Override
		public void run() {
			if (_isFinished) {
				return;
			}
			if (_isReturningToStart) {
				// Returning after the last pass goes to the edge opposite the play direction, the
				// first state for a forward show.
				_view.goToState(_view.getEdgeState(!_isForward), _action.stateTransitionDurationInMs, null);
				finish();
				return;
			}
			StateView next = _view.nextState(_isForward, true);
			_view.goToState(next, _action.stateTransitionDurationInMs, null);
			// With no state to move to or a single state there is nothing to step through, so the
			// slideshow ends at once.
			if (next == null || _view.getStateCount() < 2) {
				finish();
				return;
			}
			// For states a, b and c played forward from a with one pass: b, then c, which is the
			// edge, brings the count from 1 to 0. stopAtEnd then ends on c; otherwise the next run
			// goes back to a.
			if (next == _view.getEdgeState(_isForward) && _passesLeft > 0 && --_passesLeft == 0) {
				if (_action.stopAtEnd) {
					finish();
					return;
				}
				_isReturningToStart = true;
			}
			start();
		}

		private void finish() {
			// The task is marked finished and detached from the view before its delegate
			// completes, so a later cancel does nothing.
			_isFinished = true;
			_view.onSlideshowFinished(this);
			_delegate.done();
		}
	}
}
