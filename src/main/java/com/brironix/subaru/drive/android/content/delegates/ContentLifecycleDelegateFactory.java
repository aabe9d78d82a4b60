package com.brironix.subaru.drive.android.content.delegates;

import com.brironix.subaru.drive.android.content.HtmlAssetView;
import com.brironix.subaru.drive.android.content.LoadPriority;
import com.brironix.subaru.drive.android.content.overlays.web.WebOverlayView;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared factory; it holds no state and only builds delegates.
 */
@Singleton
public class ContentLifecycleDelegateFactory {
    
    @Inject
    public ContentLifecycleDelegateFactory() { }
    
    /**
     * Create a new HtmlAssetLifecycleDelegate.
     * @param htmlAssetView The HtmlAssetView that uses this delegate
     * @param contentType The ContentType of the html asset
     * @param signalFactory The signal factory
     */
    public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView,
            LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        // Each call returns a new delegate, which is bound to the given view.
        return new HtmlAssetLifecycleDelegate(htmlAssetView, contentType, signalFactory);
    }
    
    /**
     * Create a new WebOverlayLifecycleDelegate.
     * @param webOverlayView The WebOverlayView that uses this delegate
     * @param autoStart True if this content should be autostarted
     * @param autoStartDelay The delay interval required before auto start can execute
     * @param executor The Executor for deferred auto start
     * @param activityLifecycleService The ActivityLifecycleService for deferred auto start
     * @param signalFactory The signal factory
     */
    public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView webOverlayView,
            boolean autoStart, int autoStartDelay, Executor executor,
            ActivityLifecycleService activityLifecycleService,
            SignalFactory signalFactory) {
        // The auto-start flag and delay are passed to the superclass and kept by the delegate as
        // well, which uses them to decide when to load.
        return new WebOverlayLifecycleDelegate(webOverlayView, autoStart, autoStartDelay,
                executor, activityLifecycleService, signalFactory);
    }

}
