/*
 * Shows a two-state image button overlay. Its normal and pressed images for the current
 * orientation are rendered asynchronously and combined into a state-list drawable. The lifecycle
 * delegate built in the constructor loads the images when the view comes near or in view, and
 * unloads them when it moves far or outside. Leaving the far range also saves the pressed state
 * into the data store, which the constructor reads back. Touches arrive through the gesture
 * listener rather than onTouchEvent: a completed tap dispatches CLICK on the event signal, while
 * scrolls, scales, long presses and double taps suppress it. A match binding on "selected" drives
 * the pressed state instead of taps.
 */
package com.brironix.subaru.drive.android.content.overlays;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.brironix.subaru.drive.android.analytics.overlays.ITrackableOverlay;
import com.brironix.subaru.drive.android.analytics.overlays.OverlayStartTracker;
import com.brironix.subaru.drive.android.analytics.overlays.OverlayTracker;
import com.brironix.subaru.drive.android.content.AbstractRenderer;
import com.brironix.subaru.drive.android.content.IContent;
import com.brironix.subaru.drive.android.content.RendererFactory;
import com.brironix.subaru.drive.android.content.delegates.ContentLifecycleDelegate;
import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle;
import com.brironix.subaru.drive.android.content.overlays.binding.IBindableOverlayView;
import com.brironix.subaru.drive.android.content.overlays.binding.OverlayBindingActionService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Asset;
import com.brironix.subaru.drive.android.foliomodel.ButtonOverlay;
import com.brironix.subaru.drive.android.foliomodel.IOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.MatchOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.OnEventOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.parser.OverlayType;
import com.brironix.subaru.drive.android.folioview.controller.WindowLocation;
import com.brironix.subaru.drive.android.folioview.gesture.HasOnDoubleTapListener;
import com.brironix.subaru.drive.android.folioview.gesture.HasOnGestureListener;
import com.brironix.subaru.drive.android.folioview.gesture.OnGestureListener;
import com.brironix.subaru.drive.android.image.RefCountedBitmap;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.BitmapUtils;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ButtonOverlayView extends ImageButton implements ScaleGestureDetector.OnScaleGestureListener, ITrackableOverlay, IContent, IBindableOverlayView, HasOnDoubleTapListener, HasOnGestureListener {

	/**
	 * Cleared by onDown and set once the current gesture has clicked or turned into a scroll,
	 * scale, long press or double tap; onUp dispatches CLICK only while it is false.
	 */
	private boolean _gestureHandled;
	/**
	 * Mirror of the pressed state, kept by setPressed so onWindowFocusChanged can reapply it.
	 */
	private boolean _pressed;
	private final OverlayTracker _tracker;
	private final Article _article;
	private final ButtonOverlay _overlay;
	private ContentLifecycleDelegate _lifecycleDelegate;

	private final SignalFactory _signalFactory;
	private final OverlayBindingActionService _bindingService;
	/**
	 * True when any binding of the overlay is a MatchOverlayBinding; the tap handlers then leave
	 * the pressed state to handleMatch.
	 */
	private final boolean _hasMatchBinding;
	private Orientation _orientation;
	private SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
	private SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;

	private OnGestureListener.SimpleOnGestureListener _gestureListener = null;
	/**
	 * Pressed state as it was when the current gesture began; cancelled gestures restore it, and
	 * tracking starts and stops only when it was false.
	 */
	private boolean _isPressedBeforeOnDown = false;

	private AbstractRenderer _upStateRenderer = null;
	/**
	 * A non-null future means a render was started and not yet unloaded, so loadAssets will not
	 * start a second one.
	 */
	private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
	/**
	 * Holds a bitmap reference that unloadAssets releases.
	 */
	private RefCountedBitmap _upStateBitmap = null;
	private final Asset _upStateAsset;

	private AbstractRenderer _downStateRenderer = null;
	private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
	private RefCountedBitmap _downStateBitmap = null;
	private final Asset _downStateAsset;

	/**
	 * Set when both bitmaps arrive while the view has no handler, and consumed in
	 * onAttachedToWindow.
	 */
	private AtomicBoolean _updateDrawableOnAttach = new AtomicBoolean(false);

	/**
	 * Sum of the estimated bitmap sizes of both state assets, reported only for IN_VIEW.
	 */
	private final int _memoryEstimate;

	private final ThreadUtils _threadUtils;
	private final RendererFactory _rendererFactory;

	ButtonOverlayView(Article article, ButtonOverlay button, IOverlayDataStore store, Context context,
			Orientation orientation, OverlayBindingActionService bindingService, RendererFactory rendererFactory,
			SignalFactory signalFactory, ThreadUtils threadUtils, BitmapUtils bitmapUtils) {
		super(context);
		_bindingService = bindingService;
		_rendererFactory = rendererFactory;
		_signalFactory = signalFactory;
		_threadUtils = threadUtils;
		_tracker = new OverlayStartTracker(button, article, OverlayType.BUTTON);
		_propertyChangeSignal = _signalFactory.createSignal();
		_eventSignal = _signalFactory.createSignal();
		_article = article;
		_overlay = button;
		_orientation = orientation;

		if (button.contentDescriptionForAutomation != null) {
			setContentDescription(button.contentDescriptionForAutomation);
		}

		// Check for match binding
		boolean foundMatch = false;
		// A null bindings list leaves _hasMatchBinding false.
		if (_overlay.bindings != null) {
			for (IOverlayBinding binding : _overlay.bindings) {
				if (binding instanceof MatchOverlayBinding) {
					foundMatch = true;
					break;
				}
			}
		}
		_hasMatchBinding = foundMatch;

		// Transparent background, FIT_XY scaling and zero padding make the state image fill the
		// view bounds exactly.
		setBackgroundColor(0);
		setScaleType(ImageView.ScaleType.FIT_XY);
		setPadding(0, 0, 0, 0);
		initializeGestureDetector();

		// Any orientation other than LANDSCAPE uses the portrait assets; a null asset leaves its
		// renderer null, and allBitmapsAreLoaded then treats that state as loaded.
		if (_orientation == Orientation.LANDSCAPE) {
			_upStateAsset = button.landscapeNormalAsset;
			_downStateAsset = button.landscapeDownAsset;
		} else {
			_upStateAsset = button.portraitNormalAsset;
			_downStateAsset = button.portraitDownAsset;
		}

		if (_upStateAsset != null) {
			_upStateRenderer = _rendererFactory.rendererForAsset(article, _upStateAsset);
		}

		if (_downStateAsset != null) {
			_downStateRenderer = _rendererFactory.rendererForAsset(article, _downStateAsset);
		}

		// Applies a pressed state saved by an earlier onExitFar; only a stored Boolean changes
		// anything.
		restoreFromDataStore(store);

		// Loading runs after the base NEAR and IN_VIEW handling, while unloading runs before the
		// base FAR, OUTSIDE and EXIT_FAR handling. onExitFar also saves the pressed state before
		// calling super.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {

			@Override
			public void onNear(int orientationInt, WindowLocation direction) {
				super.onNear(orientationInt, direction);
				loadAssets();
			}

			@Override
			public void onInView() {
				super.onInView();
				loadAssets();
				_tracker.trackView();
			}

			@Override
			public void onFar(int orientationInt, WindowLocation direction) {
				unloadAssets();
				super.onFar(orientationInt, direction);
			}

			@Override
			public void onOutside() {
				unloadAssets();
				super.onOutside();
			}

			@Override
			public void onExitFar() {
				unloadAssets();
				storeIntoDataStore(store);
				super.onExitFar();
			}

		};

		// Reads the stored pressed state again, now that _lifecycleDelegate has been assigned.
		restoreFromDataStore(store);

		// A missing asset contributes 0, so a button with only a normal asset estimates that one
		// bitmap.
		_memoryEstimate = (_upStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_upStateAsset.size.width, _upStateAsset.size.height)) +
				(_downStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_downStateAsset.size.width, _downStateAsset.size.height));
	}

	/**
	 * One listener object serves as both the gesture listener and the double-tap listener.
	 */
	private void initializeGestureDetector() {

		_gestureListener = new OnGestureListener.SimpleOnGestureListener() {

			@Override
			public boolean onUp(MotionEvent event) {
				DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");

				// Only remove the pressed state of the button if we're not watching for
				// a match binding. If we're watching for the match, then the match binding
				// will take control of the pressed state of the button.
				if (!_hasMatchBinding) {
					setPressed(false);
				}

				// CLICK fires at most once per gesture, and only if no scroll, scale, long press
				// or double tap happened since onDown.
				if (!_gestureHandled) {
					dispatchEvent(OnEventOverlayBinding.Type.CLICK);
					_gestureHandled = true;
				}

				// Paired with onDown: tracking stops only when the button was not already pressed
				// as the gesture began, matching trackStart.
				if (!_isPressedBeforeOnDown) {
					_tracker.trackStop();
				}
				return false;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
				// Only remove the pressed state of the button if we're not watching for
				// a match binding. If we're watching for the match, then the match binding
				// will take control of the pressed state of the button.
				if (!_hasMatchBinding) {
					setPressed(false);
				}
				return true;
			}

			@Override
			public boolean onDown(MotionEvent event) {
				DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
				// Example: when a match binding has already pressed the button, this is true, so
				// neither trackStart here nor trackStop in onUp runs, and a cancelled gesture
				// leaves it pressed.
				_isPressedBeforeOnDown = isPressed();
				_gestureHandled = false;
				setPressed(true);
				if (!_isPressedBeforeOnDown) {
					_tracker.trackStart(false);
				}
				return true;
			};

			@Override
			public void onCancel() {
				DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
			}

			@Override
			public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D direction) {
				// A scroll attempt restores the pre-gesture pressed look and suppresses the click.
				setPressed(_isPressedBeforeOnDown);
				_gestureHandled = true;
				return null;
			}

			@Override
			public void onLongPress(MotionEvent event) {
				DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
				// Suppresses the click but keeps the pressed look until onUp.
				_gestureHandled = true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent event) {
				DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
				// Restores the pre-gesture pressed look and suppresses the click.
				setPressed(_isPressedBeforeOnDown);
				_gestureHandled = true;
				return true;
			}

		};
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// A pinch restores the pre-gesture pressed look and suppresses the click; returning false
		// declines the scale gesture for ScaleGestureDetector.
		setPressed(_isPressedBeforeOnDown);
		_gestureHandled = true;
		return false;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		return false;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	/**
	 * When every needed bitmap is present, this only marks the content FULL. Otherwise it
	 * refreshes each renderer's priority from the delegate and starts a render only for a state
	 * without a future, so repeated NEAR and IN_VIEW calls never double-render.
	 */
	private void loadAssets() {
		if (allBitmapsAreLoaded()) {
			_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
		} else {
			if (_upStateRenderer != null) {
				_upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
				if (_upStateFuture == null) {
					_upStateFuture = startRendering(_upStateRenderer);
				}
			}

			if (_downStateRenderer != null) {
				_downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
				if (_downStateFuture == null) {
					_downStateFuture = startRendering(_downStateRenderer);
				}
			}
		}
	}

	/**
	 * Returns the renderer's future; its callback stores the result in the slot of whichever
	 * renderer produced it.
	 */
	private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
		return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {

			@Override
			public void onSuccess(final RefCountedBitmap bitmap) {
				// We may have been canceled or the near event nullifies this...
				if (_lifecycleDelegate.getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
					bitmap.release();
				} else {
					if (renderer == _downStateRenderer) {
						_downStateBitmap = bitmap;
					} else if (renderer == _upStateRenderer) {
						_upStateBitmap = bitmap;
					}

					if (allBitmapsAreLoaded()) {
						// We need the button to have a handler, to post the
						// update runnable. But, if we're currently offscreen we
						// won't know until we have reattached. So if we're not attached,
						// we'll cache the fact that we need to update drawable, and
						// then do it in onAttachToWindow.
						if (getHandler() != null) {
							// Posting runs updateDrawable on the view's handler thread, not on the
							// thread that delivered the bitmap.
							post(new Runnable() {
								@Override
								public void run() {
									updateDrawable();
								}
							});
						} else {
							_updateDrawableOnAttach.set(true);
						}
					}
				}
			}

			@Override
			public void onFailure(Throwable exc) {
				// unloadAssets cancels pending futures, so cancellation is expected and only other
				// failures are logged.
				if (!(exc instanceof CancellationException)) {
					DpsLog.d(DpsLogCategory.HYPERLINKS, exc, "Failed to load button state!");
				}
			}

		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// compareAndSet clears the flag as it reads it, so one pending update runs once.
		if (_updateDrawableOnAttach.compareAndSet(true, false)) {
			updateDrawable();
		}
	}

	/**
	 * An absent asset counts as loaded, so a button with no down asset is complete once its up
	 * bitmap arrives, and one with no assets is always complete.
	 */
	private boolean allBitmapsAreLoaded() {
		return (_downStateAsset == null || _downStateBitmap != null) && (_upStateAsset == null || _upStateBitmap != null);
	}

	/**
	 * Builds the image from whichever bitmaps are present and marks the content FULL.
	 */
	private void updateDrawable() {
		StateListDrawable drawable = new StateListDrawable();
		// The order in which these are added is important.
		// This should be the most specific at the top to the
		// least specific at the bottom.
		if (_downStateBitmap != null) {
			drawable.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap()));
		}
		if (_upStateBitmap != null) {
			drawable.addState(new int[] {}, new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap()));
		}
		setImageDrawable(drawable);
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Raw touches are not consumed here; presses and clicks come only through the gesture
		// listener.
		return false;
	}

	/**
	 * Clears the drawable before any bitmap is released. Then, for each state, it cancels the
	 * future and renderer and releases the bitmap. Nulling the futures lets a later loadAssets
	 * start fresh renders.
	 */
	private void unloadAssets() {
		setImageDrawable(null);
		if (_downStateFuture != null) {
			_downStateFuture.cancel(true);
			_downStateFuture = null;
		}
		if (_downStateRenderer != null) {
			_downStateRenderer.cancel();
		}
		if (_downStateBitmap != null) {
			_downStateBitmap.release();
			_downStateBitmap = null;
		}
		if (_upStateFuture != null) {
			_upStateFuture.cancel(true);
			_upStateFuture = null;
		}
		if (_upStateRenderer != null) {
			_upStateRenderer.cancel();
		}
		if (_upStateBitmap != null) {
			_upStateBitmap.release();
			_upStateBitmap = null;
		}
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public OverlayTracker getTracker() {
		return _tracker;
	}

	@Override
	public boolean setLayerType(int layerType) {
		return false;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		// Only IN_VIEW reports the image memory; every other state reports 0.
		switch (state) {
			case IN_VIEW:
				return _memoryEstimate;

			default:
				return 0;
		}
	}

	@Override
	public ButtonOverlay getData() {
		return _overlay;
	}

	@Override
	public Article getArticle() {
		return _article;
	}

	private void storeIntoDataStore(IOverlayDataStore dataStore) {
		// Saves the current pressed state keyed by the overlay model, for restoreFromDataStore.
		dataStore.storeDataForOverlay(getData(), isPressed());
	}

	private void restoreFromDataStore(IOverlayDataStore dataStore) {
		Object obj = dataStore.retrieveDataForOverlay(getData());
		// A null or non-Boolean value leaves the pressed state unchanged.
		if (obj instanceof Boolean) {
			setPressed((Boolean) obj);
		}
	}

	@Override
	public void handleMatch(MatchOverlayBinding matchOverlayBinding, boolean matches) {
		// Only a binding on the "selected" attribute affects the button, which stays pressed while
		// the match holds.
		if (matchOverlayBinding.attributeToSet.equals("selected")) {
			postSetPressed(matches);
		}
	}

	@Override
	public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
		return _propertyChangeSignal;
	}

	@Override
	public Signal<IBindableOverlayView.Event> getEventSignal() {
		return _eventSignal;
	}

	/**
	 * Sends an event carrying the type and this view to every subscriber of the event signal.
	 */
	private void dispatchEvent(OnEventOverlayBinding.Type type) {
		IBindableOverlayView.Event event = new IBindableOverlayView.Event();
		event.type = type;
		event.view = this;
		_eventSignal.dispatch(event);
	}

	/**
	 * The button has no child views to register.
	 */
	@Override
	public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
	}

	@Override
	public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The superclass call can change the pressed state through the overridden setPressed,
		// which also rewrites _pressed, so the value is read first and reapplied afterwards.
		boolean selected = _pressed;
		super.onWindowFocusChanged(hasFocus);
		setPressed(selected);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		_pressed = pressed;
	}

	/**
	 * On the main thread the change applies at once; otherwise it is posted to the view.
	 */
	private void postSetPressed(final boolean pressed) {
		if (_threadUtils.isMainThread()) {
			setPressed(pressed);
		} else {
			post(new Runnable() {
				@Override
				public void run() {
					setPressed(pressed);
				}
			});
		}
	}
}
