/*
 * Tests ScrollView2D's snapping, flinging and scaling on its own, by inflating it from its layout
 * and calling its gesture listener and scale callbacks directly rather than dispatching touches.
 * At the base scale of 0.5 each 200-unit chunk is 100 pixels wide, so chunk n starts at scrollX
 * 100·n and the three chunks span 300 pixels. Each drag ends with finishAnimation so the snap
 * lands at once, and layout measures the 100x100 viewport again after any change of scale so the
 * content view's width can be read.
 */
package com.brironix.subaru.drive.android.folioview.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.folioview.gesture.OnGestureListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A 100x100 pixel viewport at a base scale of 0.5 over three chunks of 200x200 content units, as
 * the folio strip (one chunk per article) or a horizontal article (one per page).
 */
@RunWith(RobolectricTestRunner.class)
public class ScrollView2DTest {

	private ScrollView2D _view;
	private OnGestureListener _gestures;
	private MotionEvent _down;

	@Before
	public void setUp() {
		_view = (ScrollView2D) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.scrollview2d, null);
		_view.setScalingFactor(0.5f, 0.5f, null, true);
		_view.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, 200, 3, 200, 1);
		_gestures = _view.getOnGestureListener();
		// One down event at the viewport's centre serves for every gesture call.
		_down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0);
		layout();
	}

	private void layout() {
		_view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		_view.layout(0, 0, 100, 100);
	}

	/** A drag by some pixels, then the finger lifts (with a fling velocity in pixels per second, or still). */
	private void drag(int pixels, float flingVelocity) {
		_gestures.onDown(_down);
		// The scroll vector is in pixels, with its focus at the viewport's centre (50, 50).
		_gestures.doScroll(new OnGestureListener.Vector2D(pixels, 0), new OnGestureListener.Vector2D(50, 50), null);
		if (flingVelocity != 0) {
			_gestures.onFling(_down, _down, flingVelocity, 0);
		}
		_gestures.onUp(_down);
		// Ends the snap animation so getScrollX reads the final position at once.
		_view.finishAnimation();
	}

	private int chunk() {
		// The chunk under the viewport's left edge.
		return _view.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
	}

	@Test
	public void dragsSnapToTheNearestChunkFlingsToTheNextAndTheEndsHold() {
		// 60 of 100 pixels is past half a chunk, so the drag snaps forward to chunk 1 at scrollX
		// 100; the next 30-pixel drag stays under half and falls back to 100.
		drag(60, 0);
		assertEquals(1, chunk());
		assertEquals(100, _view.getScrollX());
		drag(30, 0);
		assertEquals(100, _view.getScrollX());
		// A 10-pixel drag is far below half, yet the positive fling still moves back one chunk, to
		// 0; each negative fling below moves forward one.
		drag(-10, 5000);
		assertEquals(0, chunk());

		// Flings from chunk 0 reach 1, then 2, and the third holds at 2, the last chunk's start at
		// scrollX 200; canScroll then gives null for a further move right.
		drag(10, -5000);
		drag(10, -5000);
		drag(10, -5000);
		assertEquals(2, chunk());
		assertEquals(200, _view.getScrollX());
		assertNull(_gestures.canScroll(new OnGestureListener.Vector2D(10, 0)));

		// 300 content units at scale 0.5 is 150 pixels, halfway into chunk 1, so the left edge
		// lies in chunk 1 and the right edge, at 250, in chunk 2.
		_view.scrollToScaledPosition(300, 0);
		assertEquals(1, _view.getChunkIndex(ScrollView2D.ViewportRegion.LEFT));
		assertEquals(2, _view.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT));
	}

	@Test
	public void pinchesAndDoubleTapsStayWithinTheScalingLimits() {
		_view.setScalingLimits(3f, 1f, 1f, true);
		View content = _view.getContentView();
		layout();
		// At the base scale the content is the three 100-pixel chunks, 300 pixels wide.
		assertEquals(300, content.getWidth());

		ScaleGestureDetector pinch = new ScaleGestureDetector(RuntimeEnvironment.getApplication(), _view);
		// Spreading from 200 to 4000 pixels asks for 20 times the scale, which the limit caps at
		// 3, giving 900; pinching back from 4000 to 200 returns to 300 rather than going below it.
		pinch(pinch, 200, 4000);
		layout();
		assertEquals(900, content.getWidth());
		pinch(pinch, 4000, 200);
		layout();
		assertEquals(300, content.getWidth());

		// A double tap zooms to the same 900-pixel maximum, and setScaleToDefault goes back to
		// 300.
		_view.getOnDoubleTapListener().onDoubleTap(_down);
		_view.finishAnimation();
		layout();
		assertEquals(900, content.getWidth());
		_view.setScaleToDefault();
		layout();
		assertEquals(300, content.getWidth());

		// With scaling off, both the scale start and the double tap report the gesture as not
		// handled.
		_view.setScalingEnabled(false);
		assertFalse(_view.onScaleBegin(pinch));
		assertFalse(_view.getOnDoubleTapListener().onDoubleTap(_down));
	}

	private static void pinch(ScaleGestureDetector detector, float fromSpan, float toSpan) {
		long down = SystemClock.uptimeMillis();
		detector.onTouchEvent(event(down, MotionEvent.ACTION_DOWN, 1, fromSpan));
		detector.onTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, fromSpan));
		for (int i = 1; i <= 10; i++) {
			detector.onTouchEvent(event(down, MotionEvent.ACTION_MOVE, 2, fromSpan + (toSpan - fromSpan) * i / 10));
		}
		detector.onTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, toSpan));
		detector.onTouchEvent(event(down, MotionEvent.ACTION_UP, 1, toSpan));
	}

	private static MotionEvent event(long down, int action, int pointers, float span) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// Centring at x=2000 keeps finger 0 at 0 rather than negative even for a 4000-pixel
			// span: 2000 - 4000/2 = 0.
			coords[i].x = 2000 + (i == 0 ? -span : span) / 2;
			coords[i].y = 50;
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}
}
