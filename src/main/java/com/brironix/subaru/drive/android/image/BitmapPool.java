package com.brironix.subaru.drive.android.image;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.utils.BitmapUtils;

import java.util.Iterator;
import java.util.LinkedList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out reference-counted bitmaps and keeps the released mutable ones, oldest first, for reuse
 * at the same size and config, up to an eighth of the heap.
 */
@Singleton
public class BitmapPool {
    private final BitmapUtils _bitmapUtils;
    private final LinkedList<Bitmap> _freeBitmaps = new LinkedList<Bitmap>();
    /**
     * The pool's budget is an eighth of the maximum heap.
     */
    private final long _maxPoolBytes = Runtime.getRuntime().maxMemory() / 8;
    private long _poolBytes = 0;

    @Inject
    public BitmapPool(BitmapUtils bitmapUtils) {
        _bitmapUtils = bitmapUtils;
    }

    /**
     * A mutable bitmap of exactly this size and config, reused from the pool when one is free, else
     * new. Reused pixels are erased to transparent unless dirtyAllowed. Returns null for an empty
     * size; throws OutOfMemoryError if even a drained pool leaves no room.
     */
    public RefCountedBitmap getBitmap(Dimension size, Bitmap.Config config, boolean dirtyAllowed) {
        if (size == null || size.width <= 0 || size.height <= 0) {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap invalid size");
            return null;
        }
        Bitmap bitmap = takeFreeBitmap(size.width, size.height, config);
        if (bitmap != null) {
            if (!dirtyAllowed) {
                // A reused bitmap still holds its last user's pixels.
                bitmap.eraseColor(Color.TRANSPARENT);
            }
        } else {
            try {
                bitmap = Bitmap.createBitmap(size.width, size.height, config);
            } catch (OutOfMemoryError e) {
                DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap out of memory, draining (%d, %d)",
                        size.width, size.height);
                // Frees the pooled bitmaps and retries once. A second OutOfMemoryError goes to the
                // caller.
                drain();
                bitmap = Bitmap.createBitmap(size.width, size.height, config);
            }
        }
        return new RefCountedBitmap(this, bitmap, null);
    }

    /**
     * Wraps a bitmap made elsewhere, with one reference; null for a null bitmap.
     */
    public RefCountedBitmap refCountBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options) {
        return bitmap == null ? null : new RefCountedBitmap(this, bitmap, options);
    }

    public RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options) {
        return bitmap == null ? null : new RefCountedPdfBitmap(this, bitmap, options);
    }

    /**
     * True if the heap still has room for such a bitmap, pooled free bitmaps counted as used.
     */
    public boolean canCreateBitmap(int width, int height, Bitmap.Config config) {
        final Runtime runtime = Runtime.getRuntime();
        // Used memory is total minus free, so this is what the heap can still grow by.
        final long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        return (long) width * height * _bitmapUtils.getBytesPerPixel(config) < available;
    }

    /**
     * Frees every pooled bitmap; bitmaps still referenced are not touched.
     */
    public synchronized void drain() {
        DpsLog.d(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain %d bitmaps, %d bytes", _freeBitmaps.size(), _poolBytes);
        for (Bitmap bitmap : _freeBitmaps) {
            bitmap.recycle();
        }
        _freeBitmaps.clear();
        _poolBytes = 0;
    }

    /**
     * Pooled sizes fit the departing view (and, when the physical orientation is changing, not the
     * next one), so the pool is emptied either way.
     */
    public void releaseResources(boolean physicalOrientationChanging) {
        DpsLog.d(DpsLogCategory.BITMAP_POOLING, "BitmapPool.releaseResources(%b)", physicalOrientationChanging);
        drain();
    }

    /**
     * Called on the last release of a bitmap: keeps it for reuse if it is mutable and fits the
     * budget, evicting the oldest pooled bitmaps to make room; else leaves it to the collector.
     */
    synchronized void returnToPool(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
            return;
        }
        final long bytes = sizeOf(bitmap);
        // A bitmap larger than the whole budget would evict everything and still not fit, so it is
        // not pooled.
        if (bytes > _maxPoolBytes) {
            return;
        }
        // The oldest bitmaps go first, until the new one fits or the pool is empty.
        while (_poolBytes + bytes > _maxPoolBytes && !_freeBitmaps.isEmpty()) {
            // Evicted bitmaps are not recycled here and are left to the collector.
            _poolBytes -= sizeOf(_freeBitmaps.removeFirst());
        }
        _freeBitmaps.addLast(bitmap);
        _poolBytes += bytes;
    }

    private synchronized Bitmap takeFreeBitmap(int width, int height, Bitmap.Config config) {
        for (Iterator<Bitmap> it = _freeBitmaps.iterator(); it.hasNext(); ) {
            Bitmap bitmap = it.next();
            // Only an exact match of width, height and config is reused.
            if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config) {
                it.remove();
                _poolBytes -= sizeOf(bitmap);
                // The match leaves the pool even when it turns out to be recycled. The null return
                // then makes the caller create a new bitmap.
                return bitmap.isRecycled() ? null : bitmap;
            }
        }
        return null;
    }

    private static long sizeOf(Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
