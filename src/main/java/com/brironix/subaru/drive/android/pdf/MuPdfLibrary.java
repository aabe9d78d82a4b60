/*
 * MuPDF-based PdfLibrary that caches one MuPdfDocument per file path and runs posted work on a
 * single background thread. The constructor waits for that thread to report ready before
 * returning, so its handler exists for later posts; an interrupt ends the wait early.
 */
package com.brironix.subaru.drive.android.pdf;

import android.content.Context;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.image.BitmapPool;

import javax.inject.Inject;

public class MuPdfLibrary extends PdfLibrary
{
    /**
     * Set by MuPdfLibrary$$StaticInjection, not by the constructor.
     */
    @Inject
    static BitmapPool        _bitmapPool     = null;

    private static MuPdfWorkerThread _workerThread = null;

    public MuPdfLibrary(Context appContext)
    {
        super(appContext);

        // initialize state.
        MuPdfLibrary._initialized = true;

        // wait until the worker thread has its message handler set up.
        Object readySignal = new Object();
        MuPdfLibrary._workerThread = new MuPdfWorkerThread(readySignal);
        MuPdfLibrary._workerThread.start();
        synchronized (readySignal)
        {
            try
            {
                // Looping on isReady covers spurious wakeups and a notify sent before this wait
                // began.
                while (MuPdfLibrary._workerThread.isReady() == false)
                {
                    readySignal.wait();
                }
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    @Override
    public synchronized MuPdfDocument newPdfDocument(String pdfFilePath)
    {
        if (pdfFilePath == null || pdfFilePath.isEmpty())
        {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        MuPdfDocument pdfDoc = null;

        // check if existing entry in the map.
        pdfDoc = (MuPdfDocument) _pdfDocMap.get(pdfFilePath);
        // Repeated requests for one path return the cached document; every call adds one
        // reference, which the caller gives back through releasePdfDocument.
        if (pdfDoc == null)
        {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", pdfFilePath);

            pdfDoc = new MuPdfDocument(this, _bitmapPool, pdfFilePath);

            _pdfDocMap.put(pdfFilePath, pdfDoc);
        }

        pdfDoc.AddRef();

        return (pdfDoc);
    }

    @Override
    public void postToWorkerThread(Runnable r)
    {
        MuPdfLibrary._workerThread.post(r);
    }
}
