/*
 * Renders one page of a PDF asset into a ref-counted bitmap, off the main thread. Callers set the
 * scaling, viewport, declared and window size, justification and overlay behaviour through the
 * setters. Then render packs that state into a PdfPageBitmapRequest and sends it to one of two
 * backends, picked by PdfUtils.enableMuPDF. One backend is a synchronous call; the other is an
 * asynchronous request awaited on a monitor for up to 15 seconds. The PdfDocument is created and
 * opened lazily and kept across renders until unload releases it. Non-scalable renderers cap their
 * zoom and may not change viewport between renders.
 */
package com.brironix.subaru.drive.android.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.HorizontalJustification;
import com.brironix.subaru.drive.android.foliomodel.PdfAsset;
import com.brironix.subaru.drive.android.foliomodel.ScalingBehavior;
import com.brironix.subaru.drive.android.foliomodel.VerticalJustification;
import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;
import com.brironix.subaru.drive.android.image.BitmapFactory;
import com.brironix.subaru.drive.android.image.RefCountedBitmap;
import com.brironix.subaru.drive.android.image.RefCountedPdfBitmap;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.pdf.PdfDocument;
import com.brironix.subaru.drive.android.pdf.PdfManager;
import com.brironix.subaru.drive.android.pdf.PdfPageBitmapRequest;
import com.brironix.subaru.drive.android.pdf.PdfPageBitmapResponse;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.PdfUtils;
import com.brironix.subaru.drive.android.utils.concurrent.PrioritizedTaskScheduler;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Class for rendering PDF assets.
 */
public class PdfAssetRenderer extends AbstractRenderer {

    /**
     * Asset being rendered: its uri gives the file path, pageIndex is turned into a zero-based
     * page in render, and size is the unscaled page size used by calculateSrcRect.
     */
    private final PdfAsset _asset;
    /**
     * Zoom sent with each request and stored on the result bitmap; for non-scalable renderers
     * setScalingFactor makes it equal to the capped anchor factor.
     */
    private float _scalingFactor = 1.0f;
    private float _anchorScalingFactor = 1.0f;
    private Dimension _contentDeclaredSize = null;
    private Dimension _windowSize = null;
    private Rect _viewportRect = new Rect();
    /**
     * Viewport of the previous render; it stays empty until the first render copies _viewportRect
     * into it.
     */
    private Rect _prevViewportRect = new Rect();
    private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
    private VerticalJustification _verticalJustification = VerticalJustification.TOP;
    /**
     * Turned on by setScalingBehavior and never cleared in this class; while true,
     * calculateSrcRect uses the overlay computation instead of a plain intersection.
     */
    private boolean _isOverlay = false;
    private ScalingBehavior _scalingBehavior = null;
    /**
     * Cap on the anchor factor for non-scalable renderers, computed once from the asset in the
     * constructor.
     */
    private final float _maxAnchorScalingFactor;

    private boolean _isViewportScalable = false;
    /**
     * Sink of the Tetra request in flight; set per request and cleared after its response is
     * built.
     */
    private PdfDocumentAdviseSink _sink = null;
    /**
     * Created by whichever backend runs first and reused across renders until unload releases it
     * and nulls this field.
     */
    private PdfDocument _pdfDoc = null;
    private PdfManager _pdfManager;

    ThreadUtils   _threadUtils;
    BitmapFactory _bitmapFactory;
    final FileUtils _fileUtils;

    public PdfAssetRenderer(Article article, PdfAsset asset,
                            PrioritizedTaskScheduler<LoadPriority> scheduler,
                            PdfManager pdfManager, boolean subRegionLoading,
                            FolioViewUtils folioViewUtils, ThreadUtils threadUtils, BitmapFactory bitmapFactory,
                            FileUtils fileUtils) {
        super(scheduler);
        // The article is only checked here and not stored.
        if (article == null || article.getFolio() == null) {
            throw new IllegalArgumentException("Article/Folio is NULL.");
        }
        _isViewportScalable = subRegionLoading;
        _asset = asset;
        _pdfManager = pdfManager;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;

        _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
    }

    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException {
        // Rendering blocks, up to 15 seconds on the Tetra path, so calls from the main thread are
        // rejected.
        if (_threadUtils.isMainThread()) {
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }
        // After the first render records a viewport, a later render with a different one is
        // refused unless the renderer is viewport scalable; on the first render the empty previous
        // rect lets any viewport through.
        if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(_viewportRect) && !_isViewportScalable) {
            throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
        }
        _prevViewportRect.set(_viewportRect);

        // Normalize unicode characters in the file path
        String filePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
        // pageIndex is 1-based here: pageIndex 3 requests page 2, and 0 or negative values clamp
        // to page 0.
        int pageNum = Math.max(_asset.pageIndex - 1, 0);

        PdfPageBitmapRequest request = new PdfPageBitmapRequest();
        request.filePath = filePath;
        request.pageNum = pageNum;
        request.zoomLevel = _scalingFactor;
        request.anchorZoomLevel = _anchorScalingFactor;
        request.scalingBehavior = _scalingBehavior;
        // Derived from the current zoom and viewport; the same rect is later set as the result
        // bitmap's viewport.
        request.srcRect = calculateSrcRect();
        request.declaredSize = _contentDeclaredSize;
        request.viewportRect = _viewportRect;
        request.windowSize = _windowSize;
        request.horizontalJustification = _horizontalJustification;
        request.verticalJustification = _verticalJustification;
        request.isOverlay = _isOverlay;

        PdfPageBitmapResponse response = null;
        if (PdfUtils.enableMuPDF) {
            response = getPageBitmapViaMuPDF(request);
        } else {
            response = getPageBitmapViaTetra(request);
        }

        RefCountedPdfBitmap refCountedbitmap = null;
        // Both backends in this class either return a non-null response or throw, so the null
        // branch only passes a null result through.
        if (response != null) {
            // Status codes: 0 success, 5 timeout, 6 canceled, 7 out of memory
            if (response.status == 7) {
                // Status 7 resurfaces as OutOfMemoryError, 5 and 6 as CancellationException, and
                // any other nonzero status, or success without a bitmap, as IllegalStateException.
                throw new java.lang.OutOfMemoryError("getPageBitmap failed due to out of memory");
            } else if (response.status == 6 || response.status == 5) {
                throw new CancellationException("getPageBitmap is canceled.");
            } else if (response.status != 0 || response.refPdfBitmap == null) {
                throw new java.lang.IllegalStateException("getPageBitmap failed");
            }

            if (response.refPdfBitmap != null) {
                // Tags the bitmap with the region, zoom and crop box it was drawn with; the MuPDF
                // path always supplies a null crop box.
                response.refPdfBitmap.setViewport(request.srcRect);
                response.refPdfBitmap.setScalingFactor(_scalingFactor);
                response.refPdfBitmap.setCropBox(response.cropBox);
            }
            refCountedbitmap = response.refPdfBitmap;
        }

        return refCountedbitmap;
    }

    /**
     * This function retrieves the page bitmap using MuPDF library.
     */
    private PdfPageBitmapResponse getPageBitmapViaMuPDF(PdfPageBitmapRequest request) {
        // Runs the request on the calling thread; a null result becomes status 6 and an
        // OutOfMemoryError becomes status 7, which render turns into CancellationException and
        // OutOfMemoryError.
        RefCountedBitmap refBitmap = null;
        PdfPageBitmapResponse response = null;

        //================================================================================================
        // PdfDocument
        //================================================================================================
        // Lazily create the PDF document
        if (_pdfDoc == null) {
            // Created from the first request's path; the path cannot change for one renderer
            // because it comes from the final asset.
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // Make sure the PDF document is opened
        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        try {
            refBitmap = _pdfDoc.getPageBitmapSync(request);

            response = new PdfPageBitmapResponse();
            if (refBitmap != null) {
                response.status = 0;
                // Only the toPdf result goes into the response; the bitmap from the document is
                // released in finally whether or not the conversion succeeded.
                response.refPdfBitmap = refBitmap.toPdf();
                response.cropBox = null;
            }
            else {
                response.refPdfBitmap = null;
                response.status = 6;
            }
        } catch (OutOfMemoryError e) {
            DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
            // response is still null if getPageBitmapSync itself ran out of memory, and already
            // set if toPdf did.
            if (response == null) {
                response = new PdfPageBitmapResponse();
            }
            response.refPdfBitmap = null;
            response.status = 7;
        } finally {
            if (refBitmap != null ) {
                refBitmap.release();
            }
        }

        return response;
    }

/**
 * This function retrieves the page bitmap using Tetra library.
 */
    private PdfPageBitmapResponse getPageBitmapViaTetra(PdfPageBitmapRequest request) {
        //================================================================================================
        // PdfDocument
        //================================================================================================
        // Lazily create the PDF document
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // A fresh monitor and sink for every request: the library reports to the sink, the sink
        // notifies this monitor, and attaching before open registers the sink before any request
        // is issued.
        Object notifier = new Object();
        _sink = new PdfDocumentAdviseSink(notifier);
        _pdfDoc.attachSink(_sink);

        // Make sure the PDF document is opened
        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        long before = System.currentTimeMillis();
        // The answer arrives later through onPageBitmapReady, which fills the sink and wakes the
        // wait loop below.
        _pdfDoc.getPageBitmapAsync(request);

        // Wait for the response
        synchronized (notifier) {
            // -1 means no reply yet, so the loop ends on a reply, an interrupt, a timeout or an
            // out-of-memory status.
            while (_sink._status == -1) {
                try {
                    // Each wait ends on notify, after 15 seconds or spuriously, and the loop
                    // re-checks the status in every case.
                    notifier.wait(15000L);
                } catch (InterruptedException e) {
                    DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d",
                            request.filePath, request.pageNum, System.currentTimeMillis() - before);
                    // Cancels the pending library request and reports status 6, so render throws
                    // CancellationException; the interrupt flag is not restored.
                    _pdfDoc.cancelGetPageBitmap();
                    _sink._status = 6;
                    break;
                }

                // timeout
                long now = System.currentTimeMillis();
                long timeElapsed = now - before;
                // Elapsed time counts from before the request, not from this wait, so several
                // wakeups add up: wakeups at 9 s and 15.2 s time out on the second.
                if (timeElapsed >= 15000L) {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d",
                            request.filePath, request.pageNum, timeElapsed);
                    _sink._status = 5;
                }

                // Status 7 from the library gets the same teardown as a timeout; unload nulls
                // _pdfDoc, so the next render creates and opens the document again.
                if (_sink._status == 5 || _sink._status == 7) {
                    _pdfDoc.close(); // close the file and abort the current request.
                    // Unload the PDF library resource and clean up the memory for every timeout or OOM
                    unload();
                    break;
                }
            }
        }

        // _pdfDoc is null here after a timeout or out-of-memory teardown, because unload has
        // already detached the sink.
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
        }

        PdfPageBitmapResponse response = new PdfPageBitmapResponse();
        // Any status other than 0 passes through unchanged for render to map.
        response.status = _sink._status;
        if (response.status == 0) {
            // A reply for a different page than requested is discarded as a failure.
            if (request.pageNum == _sink._pageNum) {
                response.pageNum = _sink._pageNum;

                // A success with a null bitmap leaves refPdfBitmap null, which render rejects with
                // IllegalStateException.
                if (_sink._bitmap != null) {
                    try {
                        // Copies the library's bitmap into a ref-counted PDF bitmap; running out
                        // of memory here downgrades the response to status 7.
                        response.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
                        response.cropBox = _sink._cropBox;
                    } catch (OutOfMemoryError e) {
                        DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                        response.refPdfBitmap = null;
                        response.status = 7;
                    }
                }
            } else {
                DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d",
                        request.filePath, request.pageNum, System.currentTimeMillis() - before);
                // render has no special case for status 1, so it surfaces as
                // IllegalStateException.
                response.status = 1;
            }
        }

        // Clearing the sink means a later unload has no request sink to detach.
        _sink = null;

        return response;
    }

    /**
     * @return true if viewport renderer is active
     */
    @Override
    public boolean isViewportScalable() {
        return _isViewportScalable;
    }

    /**
     * For non viewport scalable renderers the anchor scaling factor is capped and used for rendering.
     * @param anchor anchor scaling factor
     * @param renderPage scaling factor used for rendering by viewport scalable renderers
    */
    @Override
    public void setScalingFactor(float anchor, float renderPage) {
        // Non-scalable renderers use the capped anchor for both values and ignore renderPage: with
        // a cap of 2.0 and anchor 3.5, both factors become 2.0.
        if (!_isViewportScalable) {
            // override the anchor scaling factor to reasonable number
            _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchor);
            _scalingFactor = _anchorScalingFactor;
        } else {
            _anchorScalingFactor = anchor;
            _scalingFactor = renderPage;
        }
    }

    /**
     * Set new viewport rect. Only allowed for viewport scalable renderers; null or empty rects are ignored.
     * @param newViewport
     */
    @Override
    public void setViewport(Rect newViewport) {
        if (this._isViewportScalable == false) {
            throw new IllegalStateException("Only viewport scalable renderers take viewports. Non-viewport scalable renderers will render the entire pdf");
        }
        // A null or empty rect keeps the previous viewport, so the viewport can never be reset to
        // empty once set.
        if (newViewport != null && !newViewport.isEmpty()) {
            _viewportRect.set(newViewport);
        }
    }

    /**
     * @return current viewport rect
     */
    @Override
    public Rect getViewport() {
        return _viewportRect;
    }

    @Override
    public void setContentDeclaredSize(Dimension size) {
        _contentDeclaredSize = size;
    }

    @Override
    public void setScalingBehavior(ScalingBehavior sb) {
        // Setting any scaling behaviour, even null, also marks the renderer as an overlay.
        _isOverlay = true;
        _scalingBehavior = sb;
    }

    @Override
    public void setWindowSize(Dimension windowSize) {
        _windowSize = windowSize;
    }

    /**
     * Set horizontal justication
     * @param justification
     */
    @Override
    public void setHorizontalJustification(HorizontalJustification justification) {
        _horizontalJustification = justification;
    }

    /**
     * Set vertical justication
     * @param justification
     */
    @Override
    public void setVerticalJustification(VerticalJustification justification) {
        _verticalJustification = justification;
    }

    @Override
    public void unload() {
        // Releasing the document through the library and nulling the field makes the next render
        // recreate and reopen it.
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
            _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
            _pdfDoc = null;
        }
    }

    /**
     * Computes the page area to render at the current scaling factor, clipped to the viewport.
     */
    private Rect calculateSrcRect() {
        // Scaled page bounds: a 600×800 page at zoom 1.5 gives (0, 0, 900, 1200).
        int pdfWidth = Math.round(_asset.size.width * _scalingFactor);
        int pdfHeight = Math.round(_asset.size.height * _scalingFactor);
        Rect graphSize = new Rect(0, 0, pdfWidth, pdfHeight);

        if (_isOverlay) {
            // Overlays use PdfUtils' computation from window size, scaling behaviour and
            // justification, replacing the plain page bounds entirely.
            graphSize = PdfUtils.calculateOverlaySrcRectClippedToViewport(_windowSize, _asset.size,
                    _viewportRect, _scalingBehavior, _scalingFactor, _verticalJustification,
                    _horizontalJustification);
        }
        else if ( (_viewportRect != null) && (!_viewportRect.isEmpty()) ) {
            // Rect.intersect changes graphSize only when the rects overlap: viewport (100, 200,
            // 500, 1500) clips (0, 0, 900, 1200) to (100, 200, 500, 1200), and a viewport with no
            // overlap leaves the full page.
            graphSize.intersect(_viewportRect);
        }

        DpsLog.v(DpsLogCategory.PDF, "PdfAssetRenderer.calculateSrcRect srcRect(%d, %d, %d, %d) _windowSize(%d, %d), viewportRect(%d, %d, %d, %d)",
                graphSize.left, graphSize.top, graphSize.right, graphSize.bottom,
                _windowSize != null ? _windowSize.width : 0, _windowSize != null ? _windowSize.height : 0,
                _viewportRect != null ? _viewportRect.left : 0, _viewportRect != null ? _viewportRect.top : 0,
                _viewportRect != null ? _viewportRect.right : 0, _viewportRect != null ? _viewportRect.bottom : 0);

        return graphSize;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

    /**
     * A sink to receive PDF responses asynchronously.
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
        /**
         * Written by the library callback and read by the thread waiting in getPageBitmapViaTetra;
         * -1 means no reply has arrived.
         */
        public int _status = -1;
        public int _pageNum = -1;
        public Bitmap _bitmap = null;
        public Rect _cropBox = null;

        private final Object _responseReadySignal;

        public PdfDocumentAdviseSink(final Object responseReadySignal) {
            _responseReadySignal = responseReadySignal;
        }

        @Override
        public void onPageBitmapReady(int status, int pageNum, Bitmap pdfBitmap, Rect cropBox) {
            _status = status;
            _pageNum = pageNum;
            _cropBox = cropBox;
            _bitmap = pdfBitmap;

            // notify must be called while holding the monitor or Java throws
            // IllegalMonitorStateException; writing the fields first lets the woken thread see
            // them once it reacquires the lock.
            synchronized (_responseReadySignal) {
                _responseReadySignal.notify();
            }
        }
    }
}
