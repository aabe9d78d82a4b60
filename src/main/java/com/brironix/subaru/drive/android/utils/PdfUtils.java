package com.brironix.subaru.drive.android.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.HorizontalJustification;
import com.brironix.subaru.drive.android.foliomodel.PdfAsset;
import com.brironix.subaru.drive.android.foliomodel.ScalingBehavior;
import com.brironix.subaru.drive.android.foliomodel.VerticalJustification;
import com.brironix.subaru.drive.android.image.BitmapFactory;

public class PdfUtils {
    //
    // Utility routines for calculating sizes and offsets when overlaying objects on a PDF raster
    // relative to a viewing window.
    //

    public static boolean engraveRenderedDuration = false;
    public static boolean enableMuPDF = true;

    public static Dimension calScaledSize(Dimension size, double factor) {
        // Each side is rounded, not truncated: 101 x 0.5 gives 51.
        return new Dimension((int)Math.round(((double) size.width) * factor), (int)Math.round(((double) size.height) * factor));
    }

    // Given a window size (i.e. size of render area) and the size of a source object (assumed axis aligned),
    // returns the target rectangle of the source object in the window
    public static Rect calculateOverlayRect(Dimension windowSize, Dimension objectSize, ScalingBehavior scalingBehavior,
                                            double scale, VerticalJustification verticalJustification, HorizontalJustification horizontalJustification)
    {
        Rect targetRect = null;

        if (null == windowSize || windowSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset windowSize is null");
        } else if (null == objectSize || objectSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset cropBoxSize is null");
        } else {

            int left = 0;
            int top = 0;

            double scaleW = ((double) windowSize.width / (double) objectSize.width);
            double scaleH = ((double) windowSize.height / (double) objectSize.height);

            // ISOMORPHIC fits the whole object with its aspect kept: window 800x600 and object
            // 400x400 give 1.5 both ways, so the result is 600x600 at left 100.
            if (scalingBehavior == ScalingBehavior.ISOMORPHIC) {
                scale = scaleW = scaleH = Math.min(scaleW, scaleH);
            } else if (scalingBehavior == ScalingBehavior.ANISOMORPHIC) {
                // ANISOMORPHIC uses the height ratio for height and the width ratio for width, so
                // the object fills the window exactly.
                scale = scaleH;
            } else {
                // Otherwise the caller's scale is used on both axes.
                scaleW = scale;
            }

            // Each side is clamped to the window, so left and top are never negative.
            int width = (int)Math.min(Math.round(scaleW * objectSize.width), windowSize.width);
            int height = (int)Math.min(Math.round(scale * objectSize.height), windowSize.height);

            // Look for horizontal and vertical justification.  Default is centered.
            if (verticalJustification == VerticalJustification.TOP) {
                top = 0;
            } else if (verticalJustification == VerticalJustification.BOTTOM) {
                top = windowSize.height - height;
            } else {
                top = (windowSize.height - height) / 2;
            }

            if (horizontalJustification == HorizontalJustification.LEFT) {
                left = 0;
            } else if (horizontalJustification == HorizontalJustification.RIGHT) {
                left = windowSize.width - width;
            } else {
                left = (windowSize.width - width) / 2;
            }

            targetRect = new Rect(left, top, left + width, top + height);
        }

        return targetRect;
    }

    // Returns a rect representing the a source bitmap (the size of objectSize()) scaled and clipped within the specified Viewport
    // images may be anisomorphically stretched as well to fill a rect in the viewport
    public static Rect calculateOverlaySrcRectClippedToViewport( Dimension windowSize, Dimension objectSizeUnscaled, Rect viewportRectScaled,
                                                                 ScalingBehavior scalingBehavior, double scale, VerticalJustification verticalJustification, HorizontalJustification horizontalJustification) {

        // The source is scaled by the caller's scale, not by the scale the chosen behavior would
        // compute.
        int scaledWidth = (int)Math.round(objectSizeUnscaled.width * scale);
        int scaledHeight = (int)Math.round(objectSizeUnscaled.height * scale);

        Rect scaledClipRect = new Rect(0, 0, scaledWidth, scaledHeight);
        // If a size is missing, calculateOverlayRect returns null, so the origin is null and no
        // offset is applied.
        Point origin = calculateOverlayOffset(windowSize, objectSizeUnscaled, scalingBehavior, scale, verticalJustification, horizontalJustification);
        if (null != origin) {
            scaledClipRect.offset(origin.x, origin.y);
        }

        if (null != viewportRectScaled && !viewportRectScaled.isEmpty()) {
            scaledClipRect.intersect(viewportRectScaled);
        }

        // Adjust it from being relative to the windowSize to the crop
        if (null != origin)
        {
            // Translates back to coordinates relative to the object's own origin; a coordinate
            // already left of or above the origin is kept unchanged.
            int adjustedLeft = scaledClipRect.left >= origin.x ? scaledClipRect.left - origin.x : scaledClipRect.left;
            int adjustedTop = scaledClipRect.top >= origin.y ? scaledClipRect.top - origin.y : scaledClipRect.top;

            scaledClipRect.set(adjustedLeft, adjustedTop, adjustedLeft + scaledClipRect.width(), adjustedTop + scaledClipRect.height());
        }

        return scaledClipRect;
    }

    /**
     * Largest scale that keeps the longer side within MAX_BITMAP_SIZE; an asset of 4000 with a
     * limit of 2048 gives about 0.512. A null or empty asset gives 1.
     */
    public static float calculateMaxAnchorScalingFactor(PdfAsset pdfAsset) {
        float scale = 1.0f;

        if (null != pdfAsset && !pdfAsset.size.isNull()) {
            int maxSize = Math.max(pdfAsset.size.width, pdfAsset.size.height);
            scale = ((float) BitmapFactory.MAX_BITMAP_SIZE) / maxSize;
        }

        return scale;
    }

    // Given a source rect and a window in which to scale and translate that rect within the window
    // return the computed top left offset of that translation
    private static Point calculateOverlayOffset(Dimension windowSize, Dimension objectSizeUnscaled, ScalingBehavior scalingBehavior,
                            double scale, VerticalJustification verticalJustification, HorizontalJustification horizontalJustification)  {

        Rect overlayRect = calculateOverlayRect(windowSize, objectSizeUnscaled, scalingBehavior, scale,
                                                verticalJustification, horizontalJustification);

        return null != overlayRect ? new Point(overlayRect.left, overlayRect.top) : null;
    }
}
