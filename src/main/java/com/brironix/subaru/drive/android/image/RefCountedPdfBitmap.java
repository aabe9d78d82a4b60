package com.brironix.subaru.drive.android.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A rendered PDF area: the bitmap plus the page area (viewport), scale and crop box it was drawn
 * with.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap {
    /**
     * Set when made by toPdf(): the bitmap it shares and holds one reference on.
     */
    private final RefCountedBitmap _source;
    private Rect _viewport = null;
    private float _scalingFactor = 1.0f;
    private Rect _cropBox = null;

    RefCountedPdfBitmap(BitmapPool pool, Bitmap bitmap, android.graphics.BitmapFactory.Options options) {
        super(pool, bitmap, options);
        _source = null;
    }

    RefCountedPdfBitmap(BitmapPool pool, RefCountedBitmap source) {
        // Shares the source's pixels and options. Its own count starts at one for the caller and
        // is separate from the source's count.
        super(pool, source.getBitmap(), source.getOptions());
        _source = source;
    }

    @Override
    void onLastRelease(Bitmap bitmap) {
        // A wrapper made by toPdf() drops its reference on the source instead of pooling pixels
        // the source still owns.
        if (_source != null) {
            _source.release();
        } else {
            super.onLastRelease(bitmap);
        }
    }

    @Override
    public RefCountedPdfBitmap toPdf() {
        // Already a PDF bitmap, so the caller gets this same object with one more reference, to be
        // released like a new one.
        retain();
        return this;
    }

    @Override
    public synchronized Rect getViewport() {
        return _viewport;
    }

    public synchronized void setViewport(Rect viewport) {
        _viewport = viewport;
    }

    @Override
    public synchronized float getScalingFactor() {
        return _scalingFactor;
    }

    public synchronized void setScalingFactor(float scalingFactor) {
        _scalingFactor = scalingFactor;
    }

    public synchronized Rect getCropBox() {
        return _cropBox;
    }

    public synchronized void setCropBox(Rect cropBox) {
        _cropBox = cropBox;
    }
}
