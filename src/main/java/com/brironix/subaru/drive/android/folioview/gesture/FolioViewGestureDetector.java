package com.brironix.subaru.drive.android.folioview.gesture;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.ActivityLifecycleService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The central gesture detector of the reader. It gets touch events in raw screen coordinates,
 * finds the views under the finger that implement {@link HasOnGestureListener} or
 * {@link HasOnDoubleTapListener} (innermost first) and drives them: taps go inwards-out until one
 * consumes them, scrolls are negotiated innermost-first, pinches go to the innermost view that
 * accepts them. Taps that nobody consumes go to the {@link FolioViewGestureListener}. Listeners
 * get events in raw screen coordinates.
 */
@Singleton
public class FolioViewGestureDetector {

	private final FolioViewGestureListener _fallbackListener;
	private final GestureDetector _gestureDetector;
	private final ScaleGestureDetector _scaleDetector;

	/** The targets under the gesture's first pointer, innermost first. */
	private final List<View> _targets = new ArrayList<View>();
	/** Targets whose listener declined the down event; they get no further tap events. */
	private final Set<View> _ignoring = new HashSet<View>();
	/** Targets that took part in a scroll of the current gesture; they get the fling. */
	private final Set<View> _scrolling = new LinkedHashSet<View>();
	private View _tapOwner = null;
	private View _scaleTarget = null;
	private boolean _gestureActive = false;
	private boolean _dpsHandlingPointer = false;
	private boolean _scaling = false;
	private float _pendingScrollX = 0f;
	private float _pendingScrollY = 0f;

	private final int[] _location = new int[2];
	private final float[] _point = new float[2];
	private final Matrix _inverse = new Matrix();

	private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity activity) {
			// Drops the views of a finished activity.
			if (!_targets.isEmpty() && _targets.get(0).getContext() == activity) {
				_targets.clear();
				_ignoring.clear();
				_scrolling.clear();
				_tapOwner = null;
				_scaleTarget = null;
				_gestureActive = false;
			}
		}
	};

	@Inject
	public FolioViewGestureDetector(FolioViewGestureListener fallbackListener, ActivityLifecycleService activityLifecycleService) {
		_fallbackListener = fallbackListener;
		// Both detectors post their delayed callbacks (show press, long press, tap confirmation)
		// on the main thread.
		Handler handler = new Handler(Looper.getMainLooper());
		_gestureDetector = new GestureDetector(MainApplication.getAppContext(), new DetectorListener(), handler);
		_scaleDetector = new ScaleGestureDetector(MainApplication.getAppContext(), new ScaleListener(), handler);
		// Without quick scale a double-tap-and-drag is not read as a pinch, so double taps reach
		// the gesture detector.
		_scaleDetector.setQuickScaleEnabled(false);
		activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
	}

	/**
	 * True while a web view handles the pointer itself (between its down and up or cancel); the
	 * activity then does not forward touches here.
	 */
	public boolean isDpsHandlingPointer() {
		return _dpsHandlingPointer;
	}

	public void setDpsHandlingPointer(boolean handling) {
		_dpsHandlingPointer = handling;
	}

	/**
	 * True while a pinch is in progress.
	 */
	public boolean isScaling() {
		return _scaling;
	}

	/**
	 * @param event a touch event; its raw (screen) coordinates are used
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// Events outside a gesture (e.g. an up that a web view already forwarded) are dropped.
		if (action != MotionEvent.ACTION_DOWN && !_gestureActive) {
			return false;
		}
		// Works on a copy so the caller's event keeps its coordinates; the copy is recycled below.
		MotionEvent e = MotionEvent.obtain(event);
		// Shifts the copy so getX/getY give screen coordinates for every pointer. Example: a view
		// at screen (0, 100) reporting (50, 20) gives (50, 120).
		e.offsetLocation(event.getRawX() - event.getX(), event.getRawY() - event.getY());
		if (action == MotionEvent.ACTION_DOWN) {
			beginGesture(e);
		}
		// The scale detector runs first so that a scale target found on this event already steers
		// the scroll below to that target only.
		_scaleDetector.onTouchEvent(e);
		_gestureDetector.onTouchEvent(e);

		// The flag may have been cleared by the activity-destroyed handler during dispatch.
		if (action == MotionEvent.ACTION_UP && _gestureActive) {
			_gestureActive = false;
			for (View target : interestedTargets()) {
				listenerOf(target).onUp(e);
			}
		} else if (action == MotionEvent.ACTION_CANCEL && _gestureActive) {
			cancelGesture();
		}
		e.recycle();
		return true;
	}

	private void beginGesture(MotionEvent e) {
		// A gesture that never got an up or cancel is cancelled before its state is reset.
		if (_gestureActive) {
			cancelGesture();
		}
		_targets.clear();
		_ignoring.clear();
		_scrolling.clear();
		_tapOwner = null;
		_scaleTarget = null;
		_pendingScrollX = 0f;
		_pendingScrollY = 0f;

		Activity activity = MainApplication.getCurrentActivity();
		if (activity != null && activity.getWindow() != null) {
			View root = activity.getWindow().getDecorView();
			root.getLocationOnScreen(_location);
			// The point is made local to the decor view, since the hit test walks from there.
			collectTargets(root, e.getX() - _location[0], e.getY() - _location[1]);
		}
		DpsLog.d(DpsLogCategory.GESTURE, "Gesture down at [%f, %f] on %d targets", e.getX(), e.getY(), _targets.size());

		_gestureActive = true;
		for (View target : _targets) {
			OnGestureListener listener = listenerOf(target);
			// A target with no gesture listener is not put in the ignore set; it can still get
			// taps.
			if (listener != null && !listener.onDown(e)) {
				_ignoring.add(target);
			}
		}
	}

	private void cancelGesture() {
		_gestureActive = false;
		for (View target : interestedTargets()) {
			listenerOf(target).onCancel();
		}
	}

	/**
	 * Adds the targets in the subtree of {@code view} under the point (local to the view), innermost
	 * first. Of overlapping children the topmost one with a target, or that is clickable, wins.
	 */
	private boolean collectTargets(View view, float x, float y) {
		boolean found = false;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are tried last to first, that is topmost drawn first, and the search stops
			// at the first hit.
			for (int i = group.getChildCount() - 1; i >= 0 && !found; i--) {
				View child = group.getChildAt(i);
				if (!isHittable(child)) {
					continue;
				}
				// The child's left, top and the parent's scroll convert the point; the child's own
				// transform is then undone.
				_point[0] = x + group.getScrollX() - child.getLeft();
				_point[1] = y + group.getScrollY() - child.getTop();
				if (!child.getMatrix().isIdentity()) {
					child.getMatrix().invert(_inverse);
					_inverse.mapPoints(_point);
				}
				float childX = _point[0];
				float childY = _point[1];
				if (childX >= 0 && childY >= 0 && childX < child.getWidth() && childY < child.getHeight()) {
					// A clickable child with no targets still hides the siblings below it.
					found = collectTargets(child, childX, childY) || child.isClickable() || child.isLongClickable();
				}
			}
		}
		boolean isTarget = view instanceof HasOnGestureListener || view instanceof HasOnDoubleTapListener;
		if (isTarget) {
			// Added after its children, so the list stays innermost first.
			_targets.add(view);
		}
		return found || isTarget;
	}

	private static boolean isHittable(View view) {
		int visibility = view.getVisibility();
		// GONE views are never hit; INVISIBLE ones only while their overrider reports acting
		// visible.
		return visibility == View.VISIBLE || (visibility == View.INVISIBLE && view instanceof VisibilityOverrider
				&& ((VisibilityOverrider) view).actingVisible());
	}

	private static OnGestureListener listenerOf(View target) {
		return target instanceof HasOnGestureListener ? ((HasOnGestureListener) target).getOnGestureListener() : null;
	}

	private static GestureDetector.OnDoubleTapListener doubleTapListenerOf(View target) {
		return target instanceof HasOnDoubleTapListener ? ((HasOnDoubleTapListener) target).getOnDoubleTapListener() : null;
	}

	/**
	 * The targets with a gesture listener that accepted the down event, innermost first.
	 */
	private List<View> interestedTargets() {
		List<View> targets = new ArrayList<View>();
		for (View target : _targets) {
			if (!_ignoring.contains(target) && listenerOf(target) != null) {
				targets.add(target);
			}
		}
		return targets;
	}

	/**
	 * Offers a tap to the targets innermost first, then to the fallback listener. A target that
	 * consumed the single tap up owns the tap: nothing outside it gets it.
	 */
	private boolean dispatchTap(MotionEvent e, boolean doubleTap) {
		// Loops over a copy, so callbacks that change the target list do not break the loop.
		for (View target : new ArrayList<View>(_targets)) {
			if (_ignoring.contains(target)) {
				continue;
			}
			GestureDetector.OnDoubleTapListener listener = doubleTapListenerOf(target);
			if (listener != null && (doubleTap ? listener.onDoubleTap(e) : listener.onSingleTapConfirmed(e))) {
				return true;
			}
			// The owner of the tap up ends the dispatch even if it declined the confirmed tap;
			// outer targets and the fallback never see it.
			if (target == _tapOwner) {
				return true;
			}
		}
		return doubleTap ? _fallbackListener.onDoubleTap(e) : _fallbackListener.onSingleTapConfirmed(e);
	}

	/**
	 * Hands a scroll step (pixels the content should move, as in View.scrollBy) to the targets
	 * innermost first: each that can scroll takes what the targets around it allow, the rest goes on
	 * outwards. During a pinch only the scaling target scrolls.
	 */
	private void scroll(MotionEvent e, float distanceX, float distanceY) {
		// Fractions are carried over: steps of 0.6 then 0.6 send 0 then 1, keeping 0.2. The cast
		// truncates toward zero, so -1.5 sends -1 and keeps -0.5.
		_pendingScrollX += distanceX;
		_pendingScrollY += distanceY;
		OnGestureListener.Vector2D remaining = new OnGestureListener.Vector2D((int) _pendingScrollX, (int) _pendingScrollY);
		_pendingScrollX -= remaining.x;
		_pendingScrollY -= remaining.y;
		OnGestureListener.Vector2D position = new OnGestureListener.Vector2D(Math.round(e.getX()), Math.round(e.getY()));

		List<View> chain = _scaleTarget != null ? Collections.singletonList(_scaleTarget) : new ArrayList<View>(_targets);
		// Stops once the whole step is consumed.
		for (int i = 0; i < chain.size() && (remaining.x != 0 || remaining.y != 0); i++) {
			View target = chain.get(i);
			OnGestureListener listener = listenerOf(target);
			OnGestureListener.ScrollDescriptor descriptor = listener == null ? null : listener.canScroll(new OnGestureListener.Vector2D(remaining));
			if (descriptor == null) {
				continue;
			}
			// The target gets the fling even if it consumes nothing.
			_scrolling.add(target);
			OnGestureListener.Vector2D allowed = new OnGestureListener.Vector2D(descriptor.delta);
			// Each outer target may narrow what the inner one moves; null leaves it unchanged.
			for (int j = i + 1; j < chain.size(); j++) {
				OnGestureListener outer = listenerOf(chain.get(j));
				OnGestureListener.Vector2D outerAllowed = outer == null ? null : outer.allowScroll(new OnGestureListener.Vector2D(allowed));
				if (outerAllowed != null) {
					allowed = outerAllowed;
				}
			}
			OnGestureListener.Vector2D consumed = listener.doScroll(allowed, position, descriptor);
			if (consumed != null) {
				// What was not consumed goes on to the next target outwards.
				remaining.offset(-consumed.x, -consumed.y);
			}
		}
	}

	private class DetectorListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// The targets already got onDown in beginGesture.
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			for (View target : interestedTargets()) {
				listenerOf(target).onShowPress(e);
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			for (View target : interestedTargets()) {
				if (listenerOf(target).onSingleTapUp(e)) {
					// Remembered so that dispatchTap stops at this target.
					_tapOwner = target;
					return true;
				}
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			for (View target : interestedTargets()) {
				listenerOf(target).onLongPress(e);
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			scroll(e2, distanceX, distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			for (View target : new ArrayList<View>(_scrolling)) {
				listenerOf(target).onFling(e1, e2, velocityX, velocityY);
			}
			// A fling counts as handled only if some target scrolled.
			return !_scrolling.isEmpty();
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return dispatchTap(e, false);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return dispatchTap(e, true);
		}
	}

	private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Set even when no target accepts the pinch.
			_scaling = true;
			for (View target : new ArrayList<View>(_targets)) {
				if (target instanceof ScaleGestureDetector.OnScaleGestureListener
						&& ((ScaleGestureDetector.OnScaleGestureListener) target).onScaleBegin(detector)) {
					// The innermost target that accepts owns the pinch; it was checked to be a
					// scale listener here, which the casts below rely on.
					_scaleTarget = target;
					break;
				}
			}
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// With no target the event counts as handled.
			return _scaleTarget == null || ((ScaleGestureDetector.OnScaleGestureListener) _scaleTarget).onScale(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			_scaling = false;
			if (_scaleTarget != null) {
				((ScaleGestureDetector.OnScaleGestureListener) _scaleTarget).onScaleEnd(detector);
				_scaleTarget = null;
			}
		}
	}
}
