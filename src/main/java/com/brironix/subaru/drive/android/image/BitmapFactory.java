/*
 * Turns image files, byte ranges and existing bitmaps into reference-counted bitmaps, keeping each
 * side at or below MAX_BITMAP_SIZE. Decoding first reads the image bounds, then derives a
 * power-of-two sample size with getMinimumInSampleSize and sizes the target with
 * getScaledDimensions. When no downsampling is needed, the pixels are decoded into a bitmap
 * borrowed from BitmapPool; otherwise a fresh bitmap is decoded and handed to the pool to wrap.
 * The pool also supplies destination bitmaps for scaled copies and is drained before PDF copies
 * when it reports no room.
 */
package com.brironix.subaru.drive.android.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.content.MemoryManager;
import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Asset;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.utils.BitmapUtils;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.FileUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapFactory {
    @Inject FileUtils _fileUtils;
    @Inject SettingsService _settingService;
    @Inject BitmapUtils _bitmapUtils;
    @Inject BitmapPool _bitmapPool;
    @Inject FolioViewModel _model;
    @Inject MemoryManager _memoryManager;
    @Inject static DeviceUtils _deviceUtils;
    /**
     * Computed once at class initialisation from the system display metrics, before any instance
     * or injected field exists.
     */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    /**
     * The limit comes from the longer screen side. Up to 2048 gives 2048, so a 1920x1080 screen
     * yields 2048; 2049 to 4096 gives 4096, as for 2560x1600. Anything longer is logged as
     * unsupported and still gets 4096, so the result is only ever 2048 or 4096.
     */
    private static int getMaxBitmapSize() {
        int maxBitmapSize = 2048;
        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int width = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        if (width > 2048) {
            if (width > 2048 && width <= 4096) {
                    maxBitmapSize = 4096;
            } else {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", width);
                maxBitmapSize = 4096;
            }
        }
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxBitmapSize);

        return maxBitmapSize;
    }

    @Inject
    public BitmapFactory() {
        // Injects itself through the application graph, so an instance created with new still
        // receives its fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Returns the options with the decoded bitmap, or null, in inBitmap. With no options, fresh
     * mutable options sampled from asset.size are created. An existing inBitmap is kept only when
     * the sample size is 1 and its width and height exactly equal asset.size; otherwise it is
     * recycled and the sample size is recomputed. Options passed without an inBitmap are used
     * unchanged.
     */
    public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(Article article, Overlay overlay,
            IContentLifecycle.LifecycleState state, Asset asset, android.graphics.BitmapFactory.Options options) {
        Bitmap bitmap = null;
        if (options == null) {
            options = new android.graphics.BitmapFactory.Options();
            options.inMutable = true; 
            options.inSampleSize = getMinimumInSampleSize(asset.size);
        } else if (options.inBitmap != null) {
            if (options.inSampleSize != 1
                    || asset.size.width != options.inBitmap.getWidth()
                    || asset.size.height != options.inBitmap.getHeight()) {
                // The reusable bitmap does not match the asset, so drop it and resample
                options.inBitmap.recycle();
                options.inBitmap = null;
                options.inSampleSize = getMinimumInSampleSize(asset.size);
            }
        }

        String filePath = asset.uri.getPath();
        try {
            bitmap = android.graphics.BitmapFactory.decodeFile(filePath, options);
        } catch(OutOfMemoryError e) {
            _memoryManager.onOutOfMemory(overlay, state);
        }
        // Handing the options back with the result in inBitmap lets a caller pass them in again,
        // so the next decode can reuse that bitmap.
        options.inBitmap = bitmap; // Will be null on a failed decode
        return options;
    }

    /**
     * The path is normalised before both the bounds read and the decode, so both open the same
     * file. In the unsampled case, if the pool returns no bitmap, no decode is attempted and null
     * is returned.
     */
    public RefCountedBitmap decodeFile(String filePath) {
        filePath = _fileUtils.normalizeUnicodeInFilePath(filePath);

        final Dimension fileSize = getDimensions(filePath);
        // If the image can be size reduced
        final int inSampleSize = getMinimumInSampleSize(fileSize);
        final Dimension scaledSize = getScaledDimensions(fileSize, inSampleSize);

        RefCountedBitmap refCountedBitmap;
        android.graphics.BitmapFactory.Options options;
        if (inSampleSize == 1) {
            // At sample size 1 the scaled size equals the file size, so the pool is asked for an
            // ARGB_8888 bitmap of exactly the image's dimensions to decode into.
            refCountedBitmap = _bitmapPool.getBitmap(scaledSize, Bitmap.Config.ARGB_8888, false);
            if (refCountedBitmap != null) {
                options = _bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), inSampleSize);
                Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(filePath, options);

                // set the options to the pooled bitmap
                if (bitmap != null && bitmap == refCountedBitmap.getBitmap()) {
                    refCountedBitmap.setOptions(options);
                } else {
                    // decoding failed, we may have returned a null or a different bitmap 
                    // than the one initially passed to options
                    refCountedBitmap.release();
                    refCountedBitmap = null;
                }
            }

        } else {
            // With no inBitmap supplied, the downsampled image is decoded into a new bitmap, and
            // that result, which may be null, is passed to refCountBitmap for wrapping.
            options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
            Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(filePath, options);
            refCountedBitmap = _bitmapPool.refCountBitmap(bitmap, options);
        }

        if (refCountedBitmap == null) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return refCountedBitmap;
    }

    /**
     * Same flow as decodeFile, over data[offset, offset+length) and without path normalisation. On
     * a failed reuse it logs its own error, and then, because the result is null, also the shared
     * decodeFile failure message.
     */
    public RefCountedBitmap decodeByteArray(byte[] data, int offset, int length) {
        final Dimension fileSize = getDimensions(data, offset, length);
        // If the image can be size reduced
        final int inSampleSize = getMinimumInSampleSize(fileSize);
        final Dimension scaledSize = getScaledDimensions(fileSize, inSampleSize);

        RefCountedBitmap refCountedBitmap = null;
        android.graphics.BitmapFactory.Options options;
        if (inSampleSize == 1) {
            refCountedBitmap = _bitmapPool.getBitmap(scaledSize, Bitmap.Config.ARGB_8888, false);
            if (refCountedBitmap != null) {
                options = _bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), 1);
                Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);

                // set the options to the pooled bitmap
                if (bitmap != null && bitmap == refCountedBitmap.getBitmap()) {
                    refCountedBitmap.setOptions(options);
                } else {
                    // decoding failed, we may have returned a null or a different bitmap 
                    // than the one initially passed to options
                    DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeByteArray failed.");
                    refCountedBitmap.release();
                    refCountedBitmap = null;
                }
            }

        } else {
            options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
            Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
            refCountedBitmap = _bitmapPool.refCountBitmap(bitmap, options);
        }

        if (refCountedBitmap == null) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return refCountedBitmap;
    }

    /**
     * With MAX_BITMAP_SIZE 2048, a 5000x3000 image gives 5000/2048 = 2.44, rounded up to 3;
     * log2(3) = 1.58 rounds up to 2, so the result is 2^2 = 4 and the image decodes at 1250x750.
     * Images within the limit on both sides return 1. Only the longer side is measured, and
     * because it exceeds the limit, the scale is at least 2.
     */
    public int getMinimumInSampleSize(Dimension dim) {
        int inSampleSize = 1;
        if (dim.width <= MAX_BITMAP_SIZE && dim.height <= MAX_BITMAP_SIZE) {
            return inSampleSize = 1;

        } else {
            final double scale;

            if (dim.width > dim.height) {
                scale = Math.ceil((double)dim.width / (double)MAX_BITMAP_SIZE);
            } else {
                scale = Math.ceil((double)dim.height / (double)MAX_BITMAP_SIZE);
            }

            // Round up to the nearest power of 2.
            // Option can only be a power of 2.
            inSampleSize = (int)scale;
            // Ceiling of log2 followed by 2 to that power: a scale of 2 gives 2, 3 gives 4, and 5
            // gives 8.
            inSampleSize = (int)Math.ceil(Math.log(inSampleSize) / Math.log(2));
            inSampleSize = (int)Math.pow(2, inSampleSize);
        }

        return inSampleSize;
    }

    public Dimension getScaledDimensions(Dimension originalDimension, int inSampleSize) {
        // Zero or negative sample sizes are rejected. At 1 the same Dimension object is returned
        // rather than a copy. Larger sizes divide each side with integer truncation, so 5001x3001
        // at 4 gives 1250x750.
        if (inSampleSize < 1) {
            throw new IllegalArgumentException("inSample size must be greater than 0");
        } else if (inSampleSize == 1) {
            return originalDimension;
        } else {
            // Do down sample
            int scaledWidth = originalDimension.width / inSampleSize;
            int scaledHeight = originalDimension.height / inSampleSize;

            return new Dimension(scaledWidth, scaledHeight);
        }
    }

    /**
     * Matching sizes return the source wrapper itself, with no new bitmap. Otherwise the whole
     * source is drawn stretched into a pooled ARGB_8888 bitmap of the requested size, so the
     * aspect ratio follows dstWidth and dstHeight. The source wrapper is not released here.
     */
    public RefCountedBitmap createScaledBitmap(RefCountedBitmap srcRefBitmap, int dstWidth, int dstHeight) {
        Bitmap srcBitmap = srcRefBitmap.getBitmap();
        int srcWidth = srcBitmap.getWidth();
        int srcHeight = srcBitmap.getHeight();
        if (dstWidth == srcWidth && dstHeight == srcHeight) {
            return srcRefBitmap;
        } else {
            RefCountedBitmap dstBitmap = _bitmapPool.getBitmap(new Dimension(dstWidth, dstHeight), Bitmap.Config.ARGB_8888, false);
            Canvas canvas = new Canvas();
            Paint paint = new Paint();
            paint.setFilterBitmap(true); // We are scaling. We can turn on bilinear filtering.
            canvas.setBitmap(dstBitmap.getBitmap());
            canvas.drawBitmap(srcBitmap, null, new Rect(0, 0, dstWidth, dstHeight), paint);
            // The destination was drawn rather than decoded, so it carries no decode options.
            dstBitmap.setOptions(null);
            return dstBitmap;
        }
    }

    /**
     * Copies the bitmap and wraps the copy in a RefCountedPdfBitmap.
     * 
     * @param srcBitmap - the bitmap to copy, may be null
     * @return RefCountedPdfBitmap, or null if srcBitmap is null
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap srcBitmap) {
        RefCountedPdfBitmap rtnBitmap = null;

        if (srcBitmap != null) {
            BitmapPool bitmapPool = _bitmapPool;
            // When the pool reports it cannot create a bitmap of the source's size and config, it
            // is drained first so the copy below has room.
            if (!bitmapPool.canCreateBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), srcBitmap.getConfig())) {
                bitmapPool.drain();
            }
            Bitmap bitmap = srcBitmap.copy(srcBitmap.getConfig(), srcBitmap.isMutable());
            // The copy keeps the source's config and mutability. Its options name the copy as
            // inBitmap with sample size 1, and the pool stores them with the wrapper.
            android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(bitmap, 1);
            rtnBitmap = _bitmapPool.refCountPdfBitmap(bitmap, options);
        }
        return rtnBitmap;
    }

    public void releaseResources(boolean physicalOrientationChanging) {
        _bitmapPool.releaseResources(physicalOrientationChanging);
    }

    private Dimension getDimensions(String filePath) {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // A bounds-only read fills outWidth and outHeight without allocating pixels. If the header
        // can't be decoded, the framework sets them to -1, which getMinimumInSampleSize treats as
        // within the limit.
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(filePath, options);
        return new Dimension(options.outWidth, options.outHeight);
    }

    private Dimension getDimensions(byte[] data, int offset, int length) {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // Byte-range counterpart of the file bounds read above, with the same -1 result on
        // unreadable data.
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
        return new Dimension(options.outWidth, options.outHeight);
    }
}
