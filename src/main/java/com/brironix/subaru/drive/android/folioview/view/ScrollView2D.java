package com.brironix.subaru.drive.android.folioview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import com.brironix.subaru.drive.android.content.IScalableContent;
import com.brironix.subaru.drive.android.folioview.gesture.HasOnDoubleTapListener;
import com.brironix.subaru.drive.android.folioview.gesture.HasOnGestureListener;
import com.brironix.subaru.drive.android.folioview.gesture.OnGestureListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that pans and pinch-scales a content container in two dimensions and snaps to chunks
 * (articles in the folio strip, pages in an article). Children of the container are placed with
 * RelativeLayout params (margins and size) in content units. One content unit is
 * {@code baseScale * zoom} pixels: the base scale comes from {@link #setScalingFactor}, the zoom
 * from the scaling limits and the user's pinches. Scroll positions are in content units. The
 * central gesture detector drives the view (events in raw screen coordinates).
 */
public class ScrollView2D extends FrameLayout implements HasOnGestureListener, HasOnDoubleTapListener,
		ScaleGestureDetector.OnScaleGestureListener, IScalableContent {

	public interface ScrollListener {
		/**
		 * The new and old scroll positions, in content units.
		 */
		void onScrollChanged(View v, int l, int t, int oldl, int oldt);
	}

	public interface ScrollView2DGestureListener {
		boolean onSingleTapConfirmed(MotionEvent event);
		boolean onDoubleTap(MotionEvent event);
	}

	/**
	 * ELASTIC lets a fling bounce past the content's edges.
	 */
	public enum OverscrollType { NONE, ELASTIC }

	public enum SnappingType { NONE, HORIZONTAL_ONLY, VERTICAL_ONLY }

	public enum ViewportRegion { LEFT, RIGHT, TOP, BOTTOM }

	private static final int ANIMATION_DURATION_MS = 300;
	private static final float EPSILON = 1e-4f;
	/** Fraction of a chunk ignored when deciding which chunks the viewport touches (rounding of sizes). */
	private static final float CHUNK_TOLERANCE = 0.002f;

	private final ContentView _contentView;
	private final OverScroller _scroller;
	private final GestureListener _gestureListener = new GestureListener();
	private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
	private final int[] _location = new int[2];
	/** Slower flings snap to the nearest chunk instead of the next one. */
	private final int _snapVelocity;

	private ScrollView2DGestureListener _scrollGestureListener = null;
	private OverscrollType _horizontalOverscrollType = OverscrollType.ELASTIC;
	private SnappingType _snappingType = SnappingType.NONE;
	private int _chunkWidth = 0;
	private int _chunkHeight = 0;
	private float _chunksX = 1f;
	private float _chunksY = 1f;

	private boolean _scalingEnabled = true;
	private boolean _doubletapEnabled = true;
	private boolean _scrollingEnabled = true;

	private float _baseAnchorScale = 1f;
	private float _baseScale = 1f;
	private float _minZoom = 1f;
	private float _defaultZoom = 1f;
	private float _maxZoom = 1f;
	private float _zoom = 1f;
	private ValueAnimator _zoomAnimator = null;

	/** Scroll position in content units; the pixel scroll follows it. */
	private float _x = 0f;
	private float _y = 0f;
	private int _reportedX = 0;
	private int _reportedY = 0;
	/** Where the current gesture started (snapped on snapping axes); see allowScroll. */
	private float _anchorX = 0f;
	private float _anchorY = 0f;
	/** Exact end of a running snap animation, NaN when none runs. */
	private float _snapX = Float.NaN;
	private float _snapY = Float.NaN;
	private boolean _flung = false;

	public ScrollView2D(Context context, AttributeSet attrs) {
		super(context, attrs);
		_scroller = new OverScroller(context, new DecelerateInterpolator());
		// Eight times the platform's minimum fling speed: settle treats any slower fling as
		// velocity zero, so it snaps to the nearest chunk.
		_snapVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 8;
		_contentView = new ContentView(context);
		// The container is added through super because this class's addView forwards to the
		// container. Its zero-size params are not used: onLayout places it at its measured size.
		super.addView(_contentView, -1, new FrameLayout.LayoutParams(0, 0));
	}

	// ----------------------------------------------------------------------------------- API

	public void addScrollListener(ScrollListener listener) {
		if (!_scrollListeners.contains(listener)) {
			_scrollListeners.add(listener);
		}
	}

	public void setGestureListener(ScrollView2DGestureListener listener) {
		_scrollGestureListener = listener;
	}

	public void setHorizontalOverscrollType(OverscrollType type) {
		_horizontalOverscrollType = type;
	}

	public void setScalingEnabled(boolean enabled) {
		_scalingEnabled = enabled;
	}

	public void setDoubletapEnabled(boolean enabled) {
		_doubletapEnabled = enabled;
	}

	public void setScrollingEnabled(boolean enabled) {
		_scrollingEnabled = enabled;
	}

	/**
	 * The container of the children; they are added to it through the addView methods.
	 */
	public View getContentView() {
		return _contentView;
	}

	/**
	 * The content is {@code chunkWidth * chunksX} by {@code chunkHeight * chunksY} content units
	 * (or the children's extent, if larger); snapping aligns the viewport to whole chunks.
	 */
	public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float chunksX,
			int chunkHeight, float chunksY) {
		_snappingType = snappingType;
		_chunkWidth = chunkWidth;
		_chunksX = chunksX;
		_chunkHeight = chunkHeight;
		_chunksY = chunksY;
		_contentView.requestLayout();
		moveTo(_x, _y, true);
	}

	/**
	 * Zoom limits, as multiples of the base scale. The three values are taken in order of size: the
	 * smallest is the minimum, the middle one the default, the largest the maximum. If
	 * {@code applyDefault}, the zoom is set to the default at once, else it is kept within the limits.
	 */
	public void setScalingLimits(float minimum, float limitA, float limitB, boolean applyDefault) {
		_minZoom = Math.min(minimum, Math.min(limitA, limitB));
		_maxZoom = Math.max(minimum, Math.max(limitA, limitB));
		// This is the sum minus the smallest and the largest, which leaves the middle value. For
		// example, (1, 3, 2) gives min 1, max 3 and default 1+3+2-1-3 = 2.
		_defaultZoom = minimum + limitA + limitB - _minZoom - _maxZoom;
		// A focus of (0, 0) keeps the content point at the top-left corner in place.
		setZoom(applyDefault ? _defaultZoom : clamp(_zoom, _minZoom, _maxZoom), 0, 0, true);
	}

	public void setScaleToDefault() {
		if (_zoomAnimator != null) {
			_zoomAnimator.cancel();
			_zoomAnimator = null;
		}
		setZoom(_defaultZoom, 0, 0, true);
	}

	/**
	 * Scrolls at once to the given position in content units (clamped to the content).
	 */
	public void scrollToScaledPosition(int x, int y) {
		moveTo(x, y, true);
	}

	/**
	 * The index of the chunk under the given edge of the viewport (0 when no chunks are set).
	 */
	public int getChunkIndex(ViewportRegion region) {
		boolean horizontal = region == ViewportRegion.LEFT || region == ViewportRegion.RIGHT;
		int chunk = horizontal ? _chunkWidth : _chunkHeight;
		if (chunk <= 0) {
			return 0;
		}
		float position = horizontal ? _x : _y;
		// The chunk count is rounded up, and 1e-3 is taken off so float noise does not add a
		// chunk. For example, 2.5 chunks count as 3 and 3.0005 count as 3. The count is never
		// below 1.
		int count = Math.max(1, (int) Math.ceil((horizontal ? _chunksX : _chunksY) - 1e-3f));
		// The tolerance lets a position a hair short of a boundary count as the next chunk. For
		// example, 299.9 / 100 + 0.002 floors to 3.
		int index = (int) Math.floor(position / chunk + CHUNK_TOLERANCE);
		if (region == ViewportRegion.RIGHT || region == ViewportRegion.BOTTOM) {
			float viewport = (horizontal ? getWidth() : getHeight()) / scale();
			// This is the last chunk the viewport reaches into. For example, x 100 with a viewport
			// of 200 and chunks of 100 gives ceil(3 - 0.002) - 1 = 2.
			index = Math.max(index, (int) Math.ceil((position + viewport) / chunk - CHUNK_TOLERANCE) - 1);
		}
		return Math.max(0, Math.min(count - 1, index));
	}

	/**
	 * Ends a running fling, snap or zoom animation at its final position.
	 */
	public void finishAnimation() {
		if (_zoomAnimator != null) {
			_zoomAnimator.end();
		}
		if (!_scroller.isFinished()) {
			float s = scale();
			// A snap ends at its exact content position. The scroller's final value is only the
			// rounded pixel target.
			float x = Float.isNaN(_snapX) ? _scroller.getFinalX() / s : _snapX;
			float y = Float.isNaN(_snapY) ? _scroller.getFinalY() / s : _snapY;
			// The animation is aborted first so that computeScroll does not move the view again
			// afterwards.
			_scroller.abortAnimation();
			moveTo(x, y, true);
			onScrollSettled();
		}
	}

	/**
	 * Sets the base scale (content units to pixels at zoom 1) and its anchor scale (the scale that
	 * content renders at without zoom). Children that are IScalableContent get the anchor times the
	 * default zoom and the current scale, with the visible rect in container pixels. The viewport
	 * argument is not needed: the view's own bounds are its viewport.
	 */
	@Override
	public void setScalingFactor(float anchorScale, float scale, Rect viewport, boolean scaleEnded) {
		_baseAnchorScale = anchorScale;
		_baseScale = scale;
		// The viewport in content units changes with the scale, so the position is clamped again
		// and the children are told the new scale.
		onScaleChanged(scaleEnded);
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean scaleEnded) {
		Rect childViewport = childViewport();
		for (int i = 0; i < _contentView.getChildCount(); i++) {
			View child = _contentView.getChildAt(i);
			if (child instanceof IScalableContent) {
				((IScalableContent) child).setViewportWhenScaled(childViewport, scaleEnded);
			}
		}
	}

	// ----------------------------------------------------------------------------------- children

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		_contentView.addView(child, index, params);
	}

	@Override
	public void removeView(View view) {
		_contentView.removeView(view);
	}

	@Override
	public void removeAllViews() {
		_contentView.removeAllViews();
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}

	// ----------------------------------------------------------------------------------- layout

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		// The container sizes itself from the content and the scale, and it may be larger than
		// this view, so no limit is passed down.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		_contentView.measure(unspecified, unspecified);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		_contentView.layout(0, 0, _contentView.getMeasuredWidth(), _contentView.getMeasuredHeight());
		// While a fling or snap runs, computeScroll owns the position. A clamping move here would
		// cut off an elastic overscroll.
		if (_scroller.isFinished()) {
			moveTo(_x, _y, true);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		moveTo(_x, _y, true);
		setViewportWhenScaled(null, true);
	}

	@Override
	public void computeScroll() {
		if (_scroller.computeScrollOffset()) {
			if (_scroller.isFinished()) {
				float s = scale();
				// When the scroller finishes, the view lands exactly on the snap target, or clamps
				// the fling end back into the content.
				moveTo(Float.isNaN(_snapX) ? _scroller.getCurrX() / s : _snapX,
						Float.isNaN(_snapY) ? _scroller.getCurrY() / s : _snapY, true);
				onScrollSettled();
			} else {
				// Not clamped, so an elastic fling can show past the edge.
				moveTo(_scroller.getCurrX() / scale(), _scroller.getCurrY() / scale(), false);
				postInvalidateOnAnimation();
			}
		}
	}

	// ----------------------------------------------------------------------------------- scaling

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Ending a running zoom animation makes the pinch start from its final zoom.
		if (_zoomAnimator != null) {
			_zoomAnimator.end();
		}
		// A false return ignores the pinch when scaling is off or the zoom range is empty.
		return _scalingEnabled && _maxZoom > _minZoom;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// The detector reports the focus in screen coordinates, so the view's screen location is
		// subtracted.
		getLocationOnScreen(_location);
		setZoom(clamp(_zoom * detector.getScaleFactor(), _minZoom, _maxZoom),
				detector.getFocusX() - _location[0], detector.getFocusY() - _location[1], false);
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		onScaleChanged(true);
	}

	private float scale() {
		return _baseScale * _zoom;
	}

	/**
	 * Zooms keeping the content point under the focus (view pixels) in place.
	 */
	private void setZoom(float zoom, float focusX, float focusY, boolean scaleEnded) {
		float oldScale = scale();
		// This is the focus point in content units before the zoom. For example, x 100 with focus
		// 200 px at scale 2 gives 200. At the new scale 4, x becomes 200 - 50 = 150.
		float contentX = _x + focusX / oldScale;
		float contentY = _y + focusY / oldScale;
		_zoom = zoom;
		_x = contentX - focusX / scale();
		_y = contentY - focusY / scale();
		onScaleChanged(scaleEnded);
	}

	private void onScaleChanged(boolean scaleEnded) {
		moveTo(_x, _y, true);
		// The container's measured size is the content size times the scale.
		_contentView.requestLayout();
		Rect childViewport = childViewport();
		for (int i = 0; i < _contentView.getChildCount(); i++) {
			View child = _contentView.getChildAt(i);
			if (child instanceof IScalableContent) {
				((IScalableContent) child).setScalingFactor(childAnchorScale(), scale(), childViewport, scaleEnded);
			}
		}
	}

	private float childAnchorScale() {
		// Children are anchored at the default zoom, not at zoom 1.
		return _baseAnchorScale * _defaultZoom;
	}

	/**
	 * The visible part of the content container, in container pixels.
	 */
	private Rect childViewport() {
		Rect viewport = new Rect(0, 0, getWidth(), getHeight());
		viewport.offset(getScrollX(), getScrollY());
		return viewport;
	}

	private void animateZoom(final float zoom, final float focusX, final float focusY) {
		_zoomAnimator = ValueAnimator.ofFloat(_zoom, zoom);
		_zoomAnimator.setDuration(ANIMATION_DURATION_MS);
		_zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setZoom((Float) animation.getAnimatedValue(), focusX, focusY, false);
			}
		});
		_zoomAnimator.addListener(new AnimatorListenerAdapter() {
			// onAnimationEnd also follows a cancel, and a cancelled zoom must not jump to its
			// target. end() does not set this flag, so an ended zoom still completes and settles.
			private boolean _cancelled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				_cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Cleared first, so the settle and the later checks see no running zoom.
				_zoomAnimator = null;
				if (!_cancelled) {
					setZoom(zoom, focusX, focusY, true);
					settle(0, 0);
				}
			}
		});
		_zoomAnimator.start();
	}

	// ----------------------------------------------------------------------------------- scrolling

	private float contentWidth() {
		// The content is the larger of the chunk grid and the children's extent.
		return Math.max(_chunkWidth * _chunksX, _contentView._extentWidth);
	}

	private float contentHeight() {
		return Math.max(_chunkHeight * _chunksY, _contentView._extentHeight);
	}

	private float maxX() {
		// The largest scroll in content units. It is zero when the content fits in the viewport.
		return Math.max(0f, contentWidth() - getWidth() / scale());
	}

	private float maxY() {
		return Math.max(0f, contentHeight() - getHeight() / scale());
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Moves to a position in content units and tells the scroll listeners if it changed.
	 */
	private void moveTo(float x, float y, boolean clamp) {
		if (clamp) {
			x = clamp(x, 0f, maxX());
			y = clamp(y, 0f, maxY());
		}
		_x = x;
		_y = y;
		float s = scale();
		// The position is kept as a float in content units and the pixel scroll is rounded from it
		// each time, so small moves do not drift.
		scrollTo(Math.round(x * s), Math.round(y * s));

		// Listeners get whole content units and are called only when the rounded value changes.
		int l = Math.round(x);
		int t = Math.round(y);
		if (l != _reportedX || t != _reportedY) {
			int oldl = _reportedX;
			int oldt = _reportedY;
			_reportedX = l;
			_reportedY = t;
			// Iterating over a copy lets a listener add listeners while it is being called.
			for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners)) {
				listener.onScrollChanged(this, l, t, oldl, oldt);
			}
		}
	}

	private void onScrollSettled() {
		_snapX = Float.NaN;
		_snapY = Float.NaN;
		setViewportWhenScaled(null, true);
	}

	/**
	 * Where to snap on one axis (content units), or NaN if the viewport needs no snapping there: a
	 * zoomed viewport that lies within one chunk stays. The velocity (content moving towards higher
	 * positions when positive) picks the next or previous chunk.
	 */
	private static float snapTarget(float position, float velocity, int chunk, float viewport, float max) {
		if (chunk <= 0) {
			return Float.NaN;
		}
		float target;
		// When the viewport covers a whole chunk, it snaps to chunk starts. The tolerance makes
		// 299.9 with chunks of 100 count as being at 300, so a positive velocity targets 400.
		if (coversChunk(viewport, chunk)) {
			float index = position / chunk;
			if (velocity > 0) {
				target = (float) Math.floor(index + CHUNK_TOLERANCE) + 1;
			} else if (velocity < 0) {
				target = (float) Math.ceil(index - CHUNK_TOLERANCE) - 1;
			} else {
				target = Math.round(index);
			}
			target *= chunk;
		} else {
			// This is the last chunk boundary inside a zoomed viewport. If there is none, the
			// viewport lies within one chunk and stays where it is.
			float boundary = (float) Math.floor((position + viewport) / chunk - CHUNK_TOLERANCE) * chunk;
			if (boundary <= position + chunk * CHUNK_TOLERANCE) {
				return Float.NaN;
			}
			if (velocity > 0) {
				target = boundary;
			} else if (velocity < 0) {
				target = boundary - viewport;
			} else {
				// At rest, the side showing more of the viewport wins. For example, chunk 100,
				// viewport 40 and position 70 give boundary 100. Since 30 > 20, the target is 60,
				// which ends the viewport at the boundary.
				target = boundary - position > viewport / 2 ? boundary - viewport : boundary;
			}
		}
		return clamp(target, 0f, max);
	}

	/**
	 * Ends a drag: snaps to chunks where the snapping type asks for it, else flings with the given
	 * velocity (pixels per second, positive towards higher positions).
	 */
	private void settle(float velocityX, float velocityY) {
		// Stops any running fling or snap before a new one starts from the current scroll.
		_scroller.forceFinished(true);
		float s = scale();
		float viewportWidth = getWidth() / s;
		float viewportHeight = getHeight() / s;
		float snapX = _snappingType == SnappingType.HORIZONTAL_ONLY
				? snapTarget(_x, Math.abs(velocityX) < _snapVelocity ? 0 : velocityX, _chunkWidth, viewportWidth, maxX()) : Float.NaN;
		float snapY = _snappingType == SnappingType.VERTICAL_ONLY
				? snapTarget(_y, Math.abs(velocityY) < _snapVelocity ? 0 : velocityY, _chunkHeight, viewportHeight, maxY()) : Float.NaN;

		int startX = getScrollX();
		int startY = getScrollY();
		if (!Float.isNaN(snapX) || !Float.isNaN(snapY)) {
			// The axis that does not snap is clamped where it is, so a snap also pulls an
			// out-of-range position back.
			_snapX = Float.isNaN(snapX) ? clamp(_x, 0f, maxX()) : snapX;
			_snapY = Float.isNaN(snapY) ? clamp(_y, 0f, maxY()) : snapY;
			// The scroller works in pixels, while _snapX and _snapY keep the exact target for the
			// landing.
			_scroller.startScroll(startX, startY, Math.round(_snapX * s) - startX,
					Math.round(_snapY * s) - startY, ANIMATION_DURATION_MS);
		} else if (velocityX != 0 || velocityY != 0) {
			float minX = 0f;
			float maxX = maxX();
			float minY = 0f;
			float maxY = maxY();
			// A zoomed viewport on a snapping axis flings within its chunk.
			if (_snappingType == SnappingType.HORIZONTAL_ONLY && _chunkWidth > 0) {
				minX = (float) Math.floor(_x / _chunkWidth + CHUNK_TOLERANCE) * _chunkWidth;
				// Clamping to minX keeps the range valid when the viewport is as wide as the rest
				// of the chunk.
				maxX = clamp(minX + _chunkWidth - viewportWidth, minX, maxX);
			} else if (_snappingType == SnappingType.VERTICAL_ONLY && _chunkHeight > 0) {
				minY = (float) Math.floor(_y / _chunkHeight + CHUNK_TOLERANCE) * _chunkHeight;
				maxY = clamp(minY + _chunkHeight - viewportHeight, minY, maxY);
			}
			// Elastic overscroll allows a tenth of the view width horizontally. There is never any
			// vertical overscroll.
			int overX = _horizontalOverscrollType == OverscrollType.ELASTIC ? getWidth() / 10 : 0;
			_scroller.fling(startX, startY, Math.round(velocityX), Math.round(velocityY),
					Math.round(minX * s), Math.round(maxX * s), Math.round(minY * s), Math.round(maxY * s), overX, 0);
		} else {
			// With neither a snap nor a velocity, the position is only clamped back into the
			// content.
			moveTo(_x, _y, true);
			onScrollSettled();
			return;
		}
		postInvalidateOnAnimation();
	}

	/**
	 * The pixels of a delta that stay within the content, rounded towards zero.
	 */
	private static int reachable(float positionPx, int delta, float maxPx) {
		// For example, position 95 px, delta 10 and max 100 give 5.
		return (int) (clamp(positionPx + delta, 0f, maxPx) - positionPx);
	}

	/**
	 * The part of a delta that an inner view may take: a move back towards this view's anchor is
	 * left to this view first, so it returns to where the gesture started before the inner view
	 * scrolls.
	 */
	private static int allowed(int delta, float displacementPx) {
		if (displacementPx > 0 && delta < 0) {
			// For example, 30 px past the anchor with a delta of -50 leaves -20 for the inner
			// view, and a delta of -10 leaves 0.
			return Math.min(0, delta + (int) displacementPx);
		} else if (displacementPx < 0 && delta > 0) {
			return Math.max(0, delta + (int) displacementPx);
		}
		return delta;
	}

	private static boolean coversChunk(float viewport, int chunk) {
		// For example, with chunks of 1000, a viewport of 998 counts as covering the chunk.
		return viewport >= chunk * (1f - CHUNK_TOLERANCE);
	}

	private static float anchorFor(float position, int chunk, float viewport, boolean snapping, float max) {
		if (snapping && chunk > 0 && coversChunk(viewport, chunk)) {
			// The anchor is the nearest chunk start, so allowScroll brings the view back onto the
			// chunk the gesture began on.
			return clamp(Math.round(position / chunk) * chunk, 0f, max);
		}
		return position;
	}

	private class GestureListener extends OnGestureListener.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			if (_zoomAnimator != null) {
				_zoomAnimator.end();
			}
			_scroller.forceFinished(true);
			_snapX = Float.NaN;
			_snapY = Float.NaN;
			// Cleared so that onUp settles unless this gesture flings.
			_flung = false;
			float s = scale();
			_anchorX = anchorFor(_x, _chunkWidth, getWidth() / s, _snappingType == SnappingType.HORIZONTAL_ONLY, maxX());
			_anchorY = anchorFor(_y, _chunkHeight, getHeight() / s, _snappingType == SnappingType.VERTICAL_ONLY, maxY());
			return true;
		}

		@Override
		public ScrollDescriptor canScroll(Vector2D delta) {
			if (!_scrollingEnabled) {
				return null;
			}
			float s = scale();
			// Reachable movement is computed in pixels. A null return tells the caller this view
			// cannot take any of the delta.
			int x = reachable(_x * s, delta.x, maxX() * s);
			int y = reachable(_y * s, delta.y, maxY() * s);
			if (x == 0 && y == 0) {
				return null;
			}
			ScrollDescriptor descriptor = new ScrollDescriptor();
			descriptor.delta.set(x, y);
			return descriptor;
		}

		@Override
		public Vector2D allowScroll(Vector2D delta) {
			if (!_scrollingEnabled) {
				// With scrolling off, the whole delta is left to the inner view.
				return delta;
			}
			float s = scale();
			return new Vector2D(allowed(delta.x, (_x - _anchorX) * s), allowed(delta.y, (_y - _anchorY) * s));
		}

		@Override
		public Vector2D doScroll(Vector2D delta, Vector2D position, ScrollDescriptor descriptor) {
			float s = scale();
			float oldX = _x;
			float oldY = _y;
			moveTo(_x + delta.x / s, _y + delta.y / s, true);
			// The consumed delta reflects the clamping, so it can be less than what was asked.
			Vector2D consumed = new Vector2D(Math.round((_x - oldX) * s), Math.round((_y - oldY) * s));
			if (descriptor != null) {
				descriptor.consumed.set(consumed.x, consumed.y);
			}
			return consumed;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (!_scrollingEnabled) {
				return false;
			}
			// The finger's velocity; the content scrolls the other way.
			settle(-velocityX, -velocityY);
			_flung = true;
			return true;
		}

		@Override
		public boolean onUp(MotionEvent e) {
			// A fling has already settled this gesture.
			if (!_flung) {
				settle(0, 0);
			}
			return false;
		}

		@Override
		public void onCancel() {
			settle(0, 0);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return _scrollGestureListener != null && _scrollGestureListener.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (_scrollGestureListener != null && _scrollGestureListener.onDoubleTap(e)) {
				return true;
			}
			if (!_doubletapEnabled || !_scalingEnabled || _maxZoom <= _minZoom) {
				return false;
			}
			getLocationOnScreen(_location);
			// Double tap toggles the zoom: back to the default when zoomed in, else to the
			// maximum. EPSILON keeps float noise at the default from counting as zoomed in.
			animateZoom(_zoom > _defaultZoom + EPSILON ? _defaultZoom : _maxZoom,
					e.getX() - _location[0], e.getY() - _location[1]);
			return true;
		}
	}

	/**
	 * The content container: lays children out at their RelativeLayout margins and sizes times the
	 * current scale (a width or height below zero fills the content).
	 */
	private class ContentView extends ViewGroup {

		/** The children's extent in content units. */
		float _extentWidth = 0f;
		float _extentHeight = 0f;

		ContentView(Context context) {
			super(context);
		}

		@Override
		public void addView(View child, int index, ViewGroup.LayoutParams params) {
			super.addView(child, index, params);
			// A new scalable child gets the current scale at once instead of waiting for the next
			// scale change.
			if (child instanceof IScalableContent) {
				((IScalableContent) child).setScalingFactor(childAnchorScale(), scale(), childViewport(), true);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			float extentWidth = 0f;
			float extentHeight = 0f;
			for (int i = 0; i < getChildCount(); i++) {
				// The cast holds because checkLayoutParams and generateLayoutParams make every
				// child's params RelativeLayout ones.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getChildAt(i).getLayoutParams();
				// A negative size, meaning fill, adds only its margin to the extent, so filling
				// children never grow the content.
				extentWidth = Math.max(extentWidth, params.leftMargin + Math.max(0, params.width));
				extentHeight = Math.max(extentHeight, params.topMargin + Math.max(0, params.height));
			}
			_extentWidth = extentWidth;
			_extentHeight = extentHeight;

			Rect bounds = new Rect();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.getVisibility() != GONE) {
					childBounds(child, bounds);
					child.measure(MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY));
				}
			}
			float s = scale();
			setMeasuredDimension(Math.round(contentWidth() * s), Math.round(contentHeight() * s));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			Rect bounds = new Rect();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.getVisibility() != GONE) {
					childBounds(child, bounds);
					child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
				}
			}
		}

		private void childBounds(View child, Rect out) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
			// A negative size fills from the margin to the content's edge and is never below zero.
			float width = params.width >= 0 ? params.width : Math.max(0f, contentWidth() - params.leftMargin);
			float height = params.height >= 0 ? params.height : Math.max(0f, contentHeight() - params.topMargin);
			float s = scale();
			out.set(Math.round(params.leftMargin * s), Math.round(params.topMargin * s),
					Math.round((params.leftMargin + width) * s), Math.round((params.topMargin + height) * s));
		}

		@Override
		protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
			return params instanceof RelativeLayout.LayoutParams;
		}

		@Override
		protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
			// By default, children fill the content.
			return new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}

		@Override
		protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
			return params instanceof MarginLayoutParams
					? new RelativeLayout.LayoutParams((MarginLayoutParams) params)
					: new RelativeLayout.LayoutParams(params);
		}

		@Override
		public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
			return new RelativeLayout.LayoutParams(getContext(), attrs);
		}
	}
}
