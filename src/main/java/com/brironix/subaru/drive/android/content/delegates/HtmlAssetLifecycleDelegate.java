/*
 * Drives loading and unloading of an HTML asset view from the content lifecycle. Entering near or
 * in-view range posts a load, going outside or exiting far posts an unload, and losing focus
 * either marks the view for reload or unloads it. Each post first cancels any pending load or
 * unload, so only the most recent request runs on the view's queue.
 */
package com.brironix.subaru.drive.android.content.delegates;

import com.brironix.subaru.drive.android.content.HtmlAssetView;
import com.brironix.subaru.drive.android.content.LoadPriority;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.folioview.controller.WindowLocation;
import com.brironix.subaru.drive.android.signal.SignalFactory;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate {
    
    // guards removing pending load/unload callbacks and posting the next one as a single step
    private final Object _loadContentLock = new Object();
    
    private final HtmlAssetView _htmlAssetView;
        
    /**
     * Held as fixed instances so removeCallbacks can cancel whichever one is still queued.
     */
    private Runnable _loadRunnable = new Runnable(){
        @Override
        public void run() {
            _htmlAssetView.loadContent();
        }

    };

    private Runnable _unloadRunnable = new Runnable() {

        @Override
        public void run() {
            _htmlAssetView.unloadContent();
        }
        
    };

    HtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView, LoadPriority.ContentType contentType,
            SignalFactory signalFactory) {
        super(htmlAssetView, contentType, signalFactory);
        _htmlAssetView = htmlAssetView;
    }

    @Override
    public void onInView() {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
        // Called after super so the state is already IN_VIEW when the load is queued.
        loadContent();
    }

    @Override
    public void onNear(int priority, WindowLocation location) {
        super.onNear(priority, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
        // Loading starts at near range; far range keeps the base behaviour and loads nothing here.
        loadContent();
    }

    @Override
    public void onOutside() {
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
        unloadContent();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
        unloadContent();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
        // Ordinal order is EXIT_FAR, OUTSIDE, FAR, NEAR, IN_VIEW, so content at FAR or beyond
        // stays loaded and is only flagged for reload, while OUTSIDE or EXIT_FAR unloads it.
        if(LifecycleState.OUTSIDE.compareTo(_state) < 0) {
            _htmlAssetView.forceNextReload();
        } else {
            unloadContent();
        }
    }

    private void loadContent() {
        postExclusively(_loadRunnable);
    }

    private void unloadContent() {
        postExclusively(_unloadRunnable);
    }

    private void postExclusively(Runnable runnable) {
        // The runnable runs later on the view's message queue, so e.g. onNear followed quickly by
        // onOutside leaves only the unload pending.
        synchronized (_loadContentLock) {
            removeSupercededCallbacks();
            _htmlAssetView.post(runnable);
        }
    }

    private void removeSupercededCallbacks() {
        _htmlAssetView.removeCallbacks(_unloadRunnable);
        _htmlAssetView.removeCallbacks(_loadRunnable);
    }
}
