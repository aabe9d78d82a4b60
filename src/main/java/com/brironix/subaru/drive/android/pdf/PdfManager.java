/*
 * Singleton entry point for PDF work. It builds a single-slot task scheduler over the injected
 * background executor and returns either the MuPDF library or the TetraPdfLibrary, depending on
 * PdfUtils.enableMuPDF.
 */
package com.brironix.subaru.drive.android.pdf;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.utils.PdfUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.utils.concurrent.PrioritizedTaskScheduler;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PdfManager 
{
    @Inject
    BackgroundExecutor          _backgroundExecutor;
    
    PrioritizedTaskScheduler<Integer>   _taskScheduler;

    @Inject
    public PdfManager()
    {
        super();
        // Self-injection sets _backgroundExecutor before the scheduler below is built with it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        // create a bounded concurrent set of BackgroundExecutor pdf tasks. 
        _taskScheduler = new PrioritizedTaskScheduler<Integer>(_backgroundExecutor, 1);
    }

    public PdfLibrary getPdfLibrary()
    {
        return PdfUtils.enableMuPDF ?
                MuPdfLibraryHolder.muPdfLibraryInstance : TetraPdfLibraryHolder.tetraPdfLibraryInstance;
    }

    /**
     * Each holder creates its library on first access through class initialization, which the JVM
     * runs once, so only the selected library is ever constructed.
     */
    private static class TetraPdfLibraryHolder
    {
        public static final TetraPdfLibrary tetraPdfLibraryInstance =
                new TetraPdfLibrary(MainApplication.getAppContext());
    }

    private static class MuPdfLibraryHolder
    {
        public static final MuPdfLibrary muPdfLibraryInstance =
                new MuPdfLibrary(MainApplication.getAppContext());
    }
}
