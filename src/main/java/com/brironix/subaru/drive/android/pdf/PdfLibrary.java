/*
 * Shared base for PDF back ends that keeps a static registry of documents keyed by file path and
 * one current document. releasePdfDocument drops a reference and, at zero, closes and unregisters
 * the document. onGetPageBitmap moves the current reference to a new document. releaseResources
 * drops the current reference, then closes anything still registered.
 */
package com.brironix.subaru.drive.android.pdf;

import android.content.Context;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PdfLibrary
{
    protected static Context                                _appContext     = null;
    protected static boolean                                _initialized    = false;
    protected static PdfDocument                            _currentPdf     = null;
    protected static ConcurrentHashMap<String,PdfDocument>  _pdfDocMap      = null;
    
    public PdfLibrary(Context appContext)    
    {
        if (appContext == null)
        {
            throw new NullPointerException("context was null");
        }
        // State is static, so constructing another library replaces the context and starts a
        // fresh, empty registry shared by all instances.
        PdfLibrary._appContext = appContext;
        PdfLibrary._pdfDocMap = new ConcurrentHashMap<String,PdfDocument>();
    }
    
    public synchronized void releasePdfDocument(PdfDocument pdfDocument)
    {
        if(PdfLibrary._initialized)
        {
            if (pdfDocument != null)
            {
                // Only the call that brings the count to zero closes and unregisters; Release
                // throws if the count is already zero.
                if(pdfDocument.Release() == 0)
                {
                    DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDocument.getFilePath());
                    pdfDocument.close();
                    PdfLibrary._pdfDocMap.remove(pdfDocument.getFilePath());
                }
            }
        }
    }
    
    public synchronized void onGetPageBitmap(PdfDocument pdfDocument)
    {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDocument.getFilePath());
        
        // Rendering A then B gives back the reference held for A and adds one to B;
        // releasePdfDocument ignores the null current document on the first call.
        this.releasePdfDocument(PdfLibrary._currentPdf);
        
        PdfLibrary._currentPdf = pdfDocument;
        PdfLibrary._currentPdf.AddRef();
    }
    
    public synchronized void releaseResources()
    {
        if(PdfLibrary._initialized)
        {
            // close any open pdf file.
            this.releasePdfDocument(PdfLibrary._currentPdf);
            
            PdfLibrary._currentPdf = null;
            
            // Documents still here were never released to zero; they are closed and the registry
            // cleared without touching reference counts.
            if(!PdfLibrary._pdfDocMap.isEmpty())
            {
                DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected", PdfLibrary._pdfDocMap.size());
                
                // dispose all PdfDocument objects in global list.
                for(Map.Entry<String, PdfDocument> p : PdfLibrary._pdfDocMap.entrySet()) 
                {
                    p.getValue().close();
                }
                
                PdfLibrary._pdfDocMap.clear();
            }
        }
    }
    
    public abstract PdfDocument newPdfDocument(String pdfFilePath);
    
    public abstract void postToWorkerThread(Runnable r);
    
    public PdfDocument getCurrentPdf()
    {
        return(PdfLibrary._currentPdf);
    }

}
