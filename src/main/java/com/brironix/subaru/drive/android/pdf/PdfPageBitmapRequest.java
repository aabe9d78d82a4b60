package com.brironix.subaru.drive.android.pdf;

import android.graphics.Rect;

import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.HorizontalJustification;
import com.brironix.subaru.drive.android.foliomodel.ScalingBehavior;
import com.brironix.subaru.drive.android.foliomodel.VerticalJustification;

public class PdfPageBitmapRequest
{
    public String                       filePath                = null;
    /**
     * -1 means no page has been set.
     */
    public int                          pageNum                 = -1;
    // Base zoom level for the page
    public double                       zoomLevel               = 1.0;
    // Anchor point zoom factor for "zoom level".  Zoom is multiplication dependent, so
    // without knowing the base zoom this may be misinterpreted.
    public double                       anchorZoomLevel         = 1.0;
    /**
     * Region of the zoomed page to render; its size is also the size of the bitmap.
     */
    public Rect                         srcRect                 = null;
    /**
     * Unzoomed page size, multiplied by zoomLevel to get the full size the page is drawn at.
     */
    public Dimension                    declaredSize            = null;
    public Dimension                    windowSize              = null;
    public Rect                         viewportRect            = null;
    public boolean                      isOverlay               = false;
    public ScalingBehavior              scalingBehavior         = null;
    public HorizontalJustification      horizontalJustification = HorizontalJustification.LEFT;
    public VerticalJustification        verticalJustification   = VerticalJustification.TOP;
}
