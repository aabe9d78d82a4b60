/*
 * Wraps one PDF file for rendering through its own PageView and allows at most one asynchronous
 * page-bitmap request at a time, tracked by the _renderPending flag. The first request goes to
 * openDocument. After onOpened sets _opened, later requests go straight to getPageBitmap.
 * Worker-thread posting and cache trimming are forwarded to the owning library, cast to
 * TetraPdfLibrary.
 */
package com.brironix.subaru.drive.android.pdf;

import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;
import com.brironix.subaru.drive.android.image.RefCountedBitmap;

/**
 * PDF document rendered through the Adobe Reader library, with one page view per document.
 */
public class TetraPdfDocument extends PdfDocument {

    public TetraPdfDocument(final TetraPdfLibrary library, final String fileName)
    {
        super(library, fileName);
    }

    @Override
    public synchronized void close()
    {
        super.close();
        // The base class is closed first, then the page view closes its document.
        _pageView.closeDocument(); 
    }

    public void postToWorkerThread(final Runnable runnable)
    {
        if( null == _pdfLibrary )
            throw new IllegalStateException("_pdfLibrary is null");

        ((TetraPdfLibrary)_pdfLibrary).postToWorkerThread(runnable);
    }

    @Override
    public synchronized void getPageBitmapAsync(final PdfPageBitmapRequest request)
    {
        // compareAndSet turns the flag from false to true in one atomic step. If it is already
        // true, an earlier request is still outstanding, so this one is rejected, not queued.
        if( false == _renderPending.compareAndSet(false, true) )
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");

        // The library is told about the request before rendering starts.
        _pdfLibrary.onGetPageBitmap(this);

        if( false == _opened )
            _pageView.openDocument(request);
        else
            _pageView.getPageBitmap(request);
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(final PdfPageBitmapRequest request)
    {
        // Only asynchronous rendering is supported.
        return null;
    }

    @Override
    public void cancelGetPageBitmap()
    {
        // Only cancel when a render is actually pending.
        if(_renderPending.getAndSet(false) )
            _pageView.cancelGetPageBitmap();
    }

    public void trimCache(final ARDocViewManager manager)
    {
        if( null != _pdfLibrary )
            ((TetraPdfLibrary)_pdfLibrary).trimCache(manager);
    }

    public void onOpened()
    {
        _opened = true;
    }

    public PageView getPageView()
    {
        return _pageView;
    }

    /**
     * Created together with the document and owned by it; close shuts this view's document.
     */
    private final PageView   _pageView = new PageView(this);
}
