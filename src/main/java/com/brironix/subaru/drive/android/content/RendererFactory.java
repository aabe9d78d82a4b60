/*
 * Singleton that builds a renderer for each asset type and owns the schedulers the renderers run
 * on. PDF assets get a PdfAssetRenderer on the PDF scheduler and raster assets get a
 * RasterAssetRenderer on the raster scheduler. Both schedulers sit on the one injected executor.
 * releaseResources cancels the queued work on both, then queues the PDF library's own release.
 */
package com.brironix.subaru.drive.android.content;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.brironix.subaru.drive.android.foliomodel.Asset;
import com.brironix.subaru.drive.android.foliomodel.PdfAsset;
import com.brironix.subaru.drive.android.foliomodel.RasterAsset;
import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;
import com.brironix.subaru.drive.android.image.BitmapFactory;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.pdf.PdfLibrary;
import com.brironix.subaru.drive.android.pdf.PdfManager;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.utils.concurrent.PrioritizedTaskScheduler;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class is used for creating instances of renderers for different content types
 */
@Singleton
public class RendererFactory {
    @Inject FolioViewUtils _folioViewUtils;
    @Inject PdfManager _pdfManager;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject FileUtils _fileUtils;

    private final BackgroundExecutor _executor;
    /**
     * Shared by every PDF renderer this factory creates; it is also where the library release task
     * is queued.
     */
    private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;
    private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;

    @Inject
    public RendererFactory(BackgroundExecutor executor) {
        _executor = executor;
        _pdfScheduler = new PrioritizedTaskScheduler<>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<>(_executor, 1);
    }

    /**
     * Get renderer for asset
     * @param article
     * @param asset
     * @return
     */
    public AbstractRenderer rendererForAsset(Article article, Asset asset) {
        AbstractRenderer renderer;
        if (asset instanceof PdfAsset) {
            // Renderers from this path are never viewport scalable, so they cap their zoom and
            // render the whole page.
            renderer = new PdfAssetRenderer(article, (PdfAsset) asset, _pdfScheduler, this._pdfManager, false,
                    _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
            renderer.setContentDeclaredSize(asset.size);
        }
        else if (asset instanceof RasterAsset) {
            renderer = new RasterAssetRenderer((RasterAsset)asset, _rasterScheduler, _bitmapFactory);
        }
        else {
            // instanceof is false for null, so a null asset reaches this branch and getClass
            // throws NullPointerException.
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }
        return renderer;
    }

    /**
     * Creates a PDF renderer for the asset.
     * @param gvt unused
     * @param subRegionLoading whether the renderer is viewport scalable
     * @return Renderer
     */
    public AbstractRenderer rendererForPdfAsset(Article article, PdfAsset asset, boolean gvt, boolean subRegionLoading) {
        // The declared size is set from the asset here too, so both creation paths start with the
        // page size as content size.
        AbstractRenderer renderer = new PdfAssetRenderer(article, asset, _pdfScheduler, this._pdfManager,
                subRegionLoading, _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
        renderer.setContentDeclaredSize(asset.size);
        return  renderer;
    }

    public void releaseResources() {
        // Cancels queued tasks on both schedulers before the release task is added, so that task
        // is not cancelled with them.
        _pdfScheduler.cancelAll();
        _rasterScheduler.cancelAll();

        // Release PDF library resources.
        PdfLibrary pdfLibrary = _pdfManager.getPdfLibrary();
        Callable<Boolean> callable = newPDFLibraryReleaseResourceCallable(pdfLibrary);
        ListenableFutureTask<Boolean> future = ListenableFutureTask.create(callable);
        // Queued on the PDF scheduler, so the release goes through the same queue as PDF rendering
        // instead of running on the caller's thread.
        _pdfScheduler.schedule(future, null);
    }

    private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLib) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Any exception from releaseResources propagates out of call and is captured by
                // the ListenableFutureTask; true is returned only when it completes.
                pdfLib.releaseResources();
                return true;
            }
        };
    }
}
