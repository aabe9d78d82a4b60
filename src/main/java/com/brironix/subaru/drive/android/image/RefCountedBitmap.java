package com.brironix.subaru.drive.android.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A bitmap shared by reference count. It starts with one reference for whoever asked the pool for
 * it; each retain() must be matched by a release(), and the last release hands the bitmap back to
 * its pool, after which getBitmap() returns null.
 */
public class RefCountedBitmap {
    private final BitmapPool _pool;
    private Bitmap _bitmap;
    private android.graphics.BitmapFactory.Options _options;
    /**
     * The creator's reference. Once the count reaches zero, retain() and release() both throw.
     */
    private int _refCount = 1;

    RefCountedBitmap(BitmapPool pool, Bitmap bitmap, android.graphics.BitmapFactory.Options options) {
        _pool = pool;
        _bitmap = bitmap;
        _options = options;
    }

    public synchronized Bitmap getBitmap() {
        return _bitmap;
    }

    public synchronized void retain() {
        if (_refCount <= 0) {
            throw new IllegalStateException("RefCountedBitmap retained after its last release.");
        }
        _refCount++;
    }

    public void release() {
        Bitmap released;
        synchronized (this) {
            if (_refCount <= 0) {
                throw new IllegalStateException("Invalid refCount in RefCountedBitmap.release().");
            }
            // Only the release that brings the count to zero clears the fields and hands the
            // bitmap on; any earlier release just returns.
            if (--_refCount > 0) {
                return;
            }
            released = _bitmap;
            _bitmap = null;
            _options = null;
        }
        // Outside the lock: the pool takes its own lock.
        onLastRelease(released);
    }

    /**
     * Gives the bitmap back to the pool; a wrapper that shares another's bitmap overrides this.
     */
    void onLastRelease(Bitmap bitmap) {
        _pool.returnToPool(bitmap);
    }

    public synchronized void setOptions(android.graphics.BitmapFactory.Options options) {
        _options = options;
    }

    synchronized android.graphics.BitmapFactory.Options getOptions() {
        return _options;
    }

    /**
     * The page area the bitmap was drawn from; null unless it is a PDF bitmap.
     */
    public Rect getViewport() {
        return null;
    }

    public float getScalingFactor() {
        return 1.0f;
    }

    /**
     * Returns a PDF bitmap over the same pixels that holds its own reference, so the caller may
     * release this one right away; the pixels go back to the pool when both are released.
     */
    public RefCountedPdfBitmap toPdf() {
        // This reference is held by the new wrapper and dropped by its onLastRelease().
        retain();
        return new RefCountedPdfBitmap(_pool, this);
    }
}
