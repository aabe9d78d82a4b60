/*
 * Renders a raster image asset by decoding the file at its uri path through the injected
 * BitmapFactory. The constructor only stores the asset and factory and hands the scheduler to
 * AbstractRenderer.
 */
package com.brironix.subaru.drive.android.content;

import com.brironix.subaru.drive.android.foliomodel.RasterAsset;
import com.brironix.subaru.drive.android.image.BitmapFactory;
import com.brironix.subaru.drive.android.image.RefCountedBitmap;
import com.brironix.subaru.drive.android.utils.concurrent.PrioritizedTaskScheduler;

public class RasterAssetRenderer extends AbstractRenderer {

    private final RasterAsset _asset;
    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(RasterAsset rasterAsset, PrioritizedTaskScheduler<LoadPriority> scheduler,
                               BitmapFactory bitmapFactory) {
        super(scheduler);
        _asset = rasterAsset;
        _bitmapFactory = bitmapFactory;
    }

    /**
     * Render image. No scaling to fit nor downsampling is applied.
     * @return Refcounted bitmap
     */
    @Override
    public RefCountedBitmap render() {
        // Decodes the file at the asset's uri path and returns the factory's result as is.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
