/*
 * PdfDocument backed by a MuPDFCore. The constructor opens the file and counts its pages, and
 * getPageBitmapSync renders one region of a page into a pooled bitmap. close hands the native
 * teardown to the library's worker thread. The inherited _renderPending flag allows only one
 * synchronous render at a time, and each render first reports itself to the library through
 * onGetPageBitmap.
 */
package com.brironix.subaru.drive.android.pdf;

import android.graphics.Bitmap;

import com.adobe.mupdf.MuPDFCore;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.image.BitmapPool;
import com.brironix.subaru.drive.android.image.RefCountedBitmap;

public class MuPdfDocument extends PdfDocument
{
    private final BitmapPool _bitmapPool;
    private MuPDFCore        _muPdfCore  = null;
    private int              _numPages   = 0;

    public MuPdfDocument(MuPdfLibrary pdfLibrary, BitmapPool bitmapPool, String filePath)
    {
        super(pdfLibrary, filePath);

        this._bitmapPool = bitmapPool;

        try
        {
            // Any exception while opening or counting leaves _opened false, and getPageBitmapSync
            // then returns null without rendering.
            this._muPdfCore = new MuPDFCore(null, filePath);
            this._numPages = this._muPdfCore.countPages();
            this._opened = true;
        }
        catch (Exception e)
        {
            this._opened = false;
        }

        // A file that opens but reports zero pages is logged as invalid too, while _opened stays
        // true.
        if (!this._opened || (this._numPages == 0))
        {
            DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + this.getFilePath());
        }
    }

    @Override
    public synchronized void close()
    {
        super.close();

        // Native destruction runs later on the worker thread; super.close has already cleared
        // _opened, so renders started after this point return null.
        _pdfLibrary.postToWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                closeInternal();
            }
        });
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request)
    {
        RefCountedBitmap bitmap = null;

        if (this._opened)
        {
            // Atomic check-and-set rejects a second concurrent call instead of queuing it; the
            // finally block below clears the flag again.
            if (false == this._renderPending.compareAndSet(false, true))
            {
                throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
            }

            this._pdfLibrary.onGetPageBitmap(this);

            Dimension dim = new Dimension(request.srcRect.width(), request.srcRect.height());

            try
            {
                bitmap = this._bitmapPool.getBitmap(dim, Bitmap.Config.ARGB_8888, false);
                if (bitmap != null)
                {
                    // Full page size at the requested zoom: a 768x1024 declared page at zoom 1.5
                    // gives 1152x1536, and srcRect picks the part of that scaled page drawn into a
                    // bitmap of srcRect's size.
                    int sizeX = (int) Math.round(request.declaredSize.width * request.zoomLevel);
                    int sizeY = (int) Math.round(request.declaredSize.height * request.zoomLevel);

                    this._muPdfCore.drawPage(bitmap.getBitmap(), request.pageNum, sizeX, sizeY, request.srcRect.left, request.srcRect.top, request.srcRect.width(),
                            request.srcRect.height(), request.isOverlay);

                    // If the thread was interrupted during drawing, the bitmap is released and
                    // null is returned; Thread.interrupted also clears the interrupt flag.
                    if (Thread.interrupted())
                    {
                        bitmap.release();
                        bitmap = null;
                    }
                }
            }
            catch (OutOfMemoryError e)
            {
                throw e;
            }
            finally
            {
                this._renderPending.set(false);
            }
        }

        return (bitmap);
    }

    @Override
    public void getPageBitmapAsync(PdfPageBitmapRequest request)
    {        
    }

    @Override
    public void cancelGetPageBitmap()
    {
        this._renderPending.set(false);
    }

    private void closeInternal()
    {
        if (this._muPdfCore != null)
        {
            this._muPdfCore.onDestroy();
            this._muPdfCore = null;
        }
    }
}
