package com.brironix.subaru.drive.android.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

public final class UiUtils {

    public static int dpToPx(final DisplayMetrics metrics, final float dp) {
        // Uses the density bucket, not the physical horizontal dpi. For example, with a density of
        // 2, 10 dp gives 20 px.
        return Math.round(dp * metrics.density);
    }

    public static int spToPx(final DisplayMetrics metrics, final float sp) {
        // Scales by the font-scaled density, so the result follows the user's text size setting.
        return Math.round(sp * metrics.scaledDensity);
    }

    /**
     * Invalidates a view by calling the appropriate method depending on the API.
     */
    @SuppressLint("NewApi")
    public static void postInvalidateWithCompatibility(final View view) {
        // API 16 introduced postInvalidateOnAnimation, which waits for the next animation frame.
        if (Build.VERSION.SDK_INT >= 16) {
            view.postInvalidateOnAnimation();
        } else {
            view.postInvalidate();
        }
    }

    /**
     * Sets the visibility of a view directly when on the main thread, otherwise posts
     * the change to the view.
     * @param view The view to update.
     * @param visibility The visibility to set.
     */
    public static void postVisibility(final View view, final int visibility) {
        // On the main thread the change is applied synchronously; otherwise it runs later on the
        // view's thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.setVisibility(visibility);
        } else {
            view.post(new Runnable() {

                @Override
                public void run() {
                    view.setVisibility(visibility);
                }

            });
        }
    }

    /**
     * For a given view, tests if the specified point falls within any portion of the view.
     * @param view The view to hit test.
     * @param x The x coordinate of the point.
     * @param y The y coordinate of the point.
     * @return Returns true if the point falls on the view, false if not.
     */
    public static boolean childViewHitTest(final View view, final float x, final float y) {

        final Rect viewportRect = new Rect();

        final int[] screenPos = new int[2];
        // The test uses screen coordinates, so x and y must be raw screen positions, not
        // view-local ones.
        view.getLocationOnScreen(screenPos);

        final int left = screenPos[0];
        final int right = left + view.getWidth();

        final int top = screenPos[1];
        final int bottom = top + view.getHeight();

        viewportRect.set(left, top, right, bottom);

        // Fractions are truncated. Rect.contains excludes the right and bottom edges.
        return viewportRect.contains((int) x, (int) y);
    }

    /**
     * Sets the viewport bounds of a child view relative to the view that it is contained in.
     * @param parentViewPort The absolute bounds of the parent view.
     * @param childBounds The absolute bounds of the child view.
     * @param outViewportRect The viewport of the child relative to the parent view's origin.
     */
    public static void setChildViewportRectRelativeToParentViewportRect(final Rect parentViewPort,
            final Rect childBounds, final Rect outViewportRect) {
        if (outViewportRect == null) {
            throw new IllegalArgumentException("Child Viewport should not be null");
        }
        if (childBounds == null) {

            outViewportRect.set(0, 0, 0, 0);

        } else if (outViewportRect.setIntersect(childBounds, parentViewPort)) {
            // Shifts the overlap into the parent's coordinates. For example, a parent at (100,50)
            // and an overlap at (120,60) gives (20,10).
            outViewportRect.offset(-parentViewPort.left, -parentViewPort.top);
        } else {
            outViewportRect.set(0, 0, 0, 0);
        }
    }
}
