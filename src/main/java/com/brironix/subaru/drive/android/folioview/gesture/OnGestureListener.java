/*
 * Declares the callbacks a gesture handler receives: press, tap, long-press, fling and cancel
 * events carrying MotionEvents, plus a three-step scroll negotiation in integer vectors. A scroll
 * is offered through canScroll, may be trimmed by allowScroll, and is then applied by doScroll
 * with the current position and the descriptor. SimpleOnGestureListener supplies do-nothing
 * defaults, including the double-tap callbacks, so implementers override only what they need.
 */
package com.brironix.subaru.drive.android.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

public interface OnGestureListener {
	/**
	 * Integer x/y pair built on Point; the copy constructor copies the two components, so the new
	 * vector shares no state with its source.
	 */
	public class Vector2D extends Point {
		public Vector2D(int x, int y) { super(x, y); }
		public Vector2D(Vector2D vector) { super(vector.x, vector.y); }
	}
	
	public class ScrollDescriptor {
		public Vector2D consumed = new Vector2D(0, 0);
		public Vector2D delta = new Vector2D(0, 0);
	}
	
	void onCancel();
	boolean onUp(MotionEvent e);
	boolean onDown(MotionEvent e);
	void onShowPress(MotionEvent e);
	boolean onSingleTapUp(MotionEvent e);
	void onLongPress(MotionEvent e);
	boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
	ScrollDescriptor canScroll(Vector2D delta);
	Vector2D allowScroll(Vector2D delta);
	Vector2D doScroll(Vector2D delta, Vector2D position, ScrollDescriptor descriptor);
	
	/**
	 * Boolean callbacks return false, canScroll and doScroll return null, and allowScroll passes
	 * the same delta instance back unchanged.
	 */
	class SimpleOnGestureListener implements GestureDetector.OnDoubleTapListener, OnGestureListener {
		@Override public boolean onUp(MotionEvent e) { return false; }
		@Override public ScrollDescriptor canScroll(Vector2D delta) { return null; }
		@Override public Vector2D allowScroll(Vector2D delta) { return delta; }
		@Override public Vector2D doScroll(Vector2D delta, Vector2D position, ScrollDescriptor descriptor) { return null; }
		@Override public void onCancel() { }
		@Override public boolean onDown(MotionEvent e) { return false; }
		@Override public void onShowPress(MotionEvent e) { }
		@Override public boolean onSingleTapUp(MotionEvent e) { return false; }
		@Override public void onLongPress(MotionEvent e) { }
		@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }
		@Override public boolean onSingleTapConfirmed(MotionEvent e) { return false; }
		@Override public boolean onDoubleTap(MotionEvent e) { return false; }
		@Override public boolean onDoubleTapEvent(MotionEvent e) { return false; }
	}
}
