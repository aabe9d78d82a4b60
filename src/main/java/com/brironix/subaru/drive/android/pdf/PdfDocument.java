package com.brironix.subaru.drive.android.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.brironix.subaru.drive.android.image.RefCountedBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reference-counted base for an open PDF file, with listeners notified when page bitmaps are
 * ready.
 */
public abstract class PdfDocument
{
    protected final PdfLibrary              _pdfLibrary;
    protected final String                  _filePath;
    protected int                           _refCount       = 0;
    protected List<IPdfDocumentAdviseSink>  _sinkList       = new ArrayList<IPdfDocumentAdviseSink>();
    protected AtomicBoolean                 _renderPending  = new AtomicBoolean(false);
    protected volatile boolean              _opened         = false;

    public PdfDocument(PdfLibrary pdfLibrary, String filePath)
    {
        this._pdfLibrary = pdfLibrary;
        this._filePath = filePath;
    }

    public synchronized void AddRef()
    {
        this._refCount++;
    }

    /**
     * Returns the new count; releasing below zero throws. When it reaches zero the library closes
     * the document and removes it from its map.
     */
    public synchronized int Release()
    {
        if (this._refCount <= 0)
        {
            throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
        }

        return (--this._refCount);
    }
    
    /**
     * Null sinks are ignored, and adding the same sink twice has no effect.
     */
    public synchronized void attachSink(IPdfDocumentAdviseSink sink)
    {
        if (sink != null)
        {
            if (!this._sinkList.contains(sink))
            {
                this._sinkList.add(sink);
            }
        }
    }

    public synchronized void detachSink(IPdfDocumentAdviseSink sink)
    {
        if (sink != null)
        {
            if (this._sinkList.contains(sink))
            {
                this._sinkList.remove(sink);
            }
        }
    }

    public boolean open()
    {
        return (true);
    }

    public boolean isOpened()
    {
        return (_opened);
    }
    
    /**
     * Clears any pending render so the next request is not rejected.
     */
    public synchronized void close()
    {
        this._renderPending.set(false);
        this._opened = false;
    }

    public String getFilePath()
    {
        return (this._filePath);
    }

    /**
     * Get a bitmap for a PDF content page.
     * @param pdfPageReq : An initialized PDF page bitmap request.
     * @return refPdfBitmap A reference-counted, cached PDF bitmap, or null.
     * @throw UnsupportedOperationException Another getPageBitmapSync request is in progress and has not returned.
     * 
     * Note: This is a blocking call and only one getPageBitmapSync request may be in progress at a time.
     */      
    public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest pdfPageReq);
    
    /**
     * Request a bitmap for a PDF content page asynchronously.
     * @param pdfPageReq : An initialized PDF page bitmap request.
     */    
    public abstract void getPageBitmapAsync(PdfPageBitmapRequest pdfPageReq);



    public abstract void cancelGetPageBitmap();

    /**
     * Clears the pending flag before notifying, so a listener may start a new request.
     */
    public void onPageBitmapReady(int pageNum, int status, Bitmap pageBitmap, Rect rect)
    {
        this._renderPending.set(false);

        // lock free dispatch.
        List<IPdfDocumentAdviseSink> cloneList;
        // The list is copied under the lock and the listeners are called without it, so a listener
        // can attach or detach sinks without deadlocking.
        synchronized (this)
        {
            cloneList = new ArrayList<IPdfDocumentAdviseSink>(this._sinkList);
        }

        for (IPdfDocumentAdviseSink s : cloneList)
        {
            s.onPageBitmapReady(status, pageNum, pageBitmap, rect);
        }
    }
}
