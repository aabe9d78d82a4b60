/*
 * Loads the native reader library when constructed and, if that succeeds, initializes ARApp and
 * creates the ARViewer used for worker-thread posting and cache trimming. newPdfDocument returns
 * one shared TetraPdfDocument per file name, adding a reference for each caller, and returns null
 * if initialization failed. releaseResources lets the base class release first, then trims the
 * viewer cache and releases the bitmap pool.
 */
package com.brironix.subaru.drive.android.pdf;

import android.content.Context;

import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;

@SuppressWarnings("synthetic-access")
public class TetraPdfLibrary
                extends PdfLibrary
{

    public TetraPdfLibrary(final Context appContext)
    {
        super(appContext);
        // AR's initialization.
        _initialized = JNIInitializer.ensureInit(appContext.getApplicationInfo().dataDir + "/lib/libAdobeReader.so" );

        if( _initialized )
        {
            // Perform ARApp initialization before constructing the ARViewer.
            ARApp.init(_appContext);
            // _arViewer is static, so every instance shares the viewer from the most recent
            // successful initialization; the failure branch leaves it as it was.
            _arViewer = new ARViewer(_appContext, this);
        }
        else
            DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
    }

    @Override
    public synchronized PdfDocument newPdfDocument(final String fileName) // throws IllegalArgumentException
    {
        // A null or empty name is rejected before any state is touched.
        if( (null == fileName) || fileName.isEmpty() )
            throw new IllegalArgumentException("PDF filePath argument is invalid.");

        PdfDocument document = null;
        if( _initialized  )
        {
        	// The bitmap pool is notified on every successful call, including when an existing
        	// document is reused.
        	ARApp.getBitmapPool().onNewPDFDocument();

            // Documents are keyed by the exact name string. Two calls with "a.pdf" return the same
            // object with two references added, while a different path to the same file gets its
            // own document.
            document = _pdfDocMap.get(fileName);
            if(null == document)
            {
                DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", fileName);
                document = new TetraPdfDocument(this, fileName);
                _pdfDocMap.put(fileName, document);
            }
            document.AddRef();
        }

        return document;
    }

    @Override
    public void postToWorkerThread(final Runnable runnable)
    {
        // The runnable is dropped silently if no viewer exists.
        if( null != _arViewer )
            _arViewer.postToWorkerThread(runnable);
    }

    @Override
    public synchronized void releaseResources()
    {
        super.releaseResources();

        // Allow ARViewer to release cached resources.
        trimCache(null);
        
        ARApp.getBitmapPool().releaseResource();
    }

    public synchronized void trimCache(final ARDocViewManager manager)
    {
        if( null != _arViewer )
            _arViewer.trimCache(manager);
    }

    private static ARViewer    _arViewer = null;
}
