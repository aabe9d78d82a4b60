package com.brironix.subaru.drive.android.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.parser.OverlayType;
import com.brironix.subaru.drive.android.folioview.controller.NavigationController;
import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;
import com.brironix.subaru.drive.android.utils.UriUtils;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Used to communicate with Javascript on the page.
 * <p/>
 * The events, which may be sent from the javascript bridge, are forwarded to the
 * {@link JavascriptEventHandler}.
 */

public class DpsWebViewJavascriptInterface {

    @Inject
    NavigationController _navigationController;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    ThreadUtils _threadUtils;

    /** Reference to the handling JS event listener. */
    private JavascriptEventHandler _handler;
    private String _webOverlayId;

    /**
     * Constructs a new DpsWebViewJavascriptInterface object.
     * @param handler the handler object, which should install these bindings.
     */
    public DpsWebViewJavascriptInterface(JavascriptEventHandler handler, String webOverlayId) {
        // Fields are injected before the handler check, so injection happens even when
        // construction then fails. A null handler is rejected, while webOverlayId is stored
        // without a check.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }
        _handler = handler;
        _webOverlayId = webOverlayId;
    }

    /**
     * Called by javascript code to open another web page in a new window.
     */
    @JavascriptInterface
    public void openInNewWindow(String link) {
        // Null or empty links are ignored. Methods annotated @JavascriptInterface run on a WebView
        // background thread, so navto: and goto: handling is posted to the UI thread. File and
        // http URIs are handed over on the calling thread.
        if (!Strings.isNullOrEmpty(link)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", link);
            final Uri uri = Uri.parse(link);

            // create navto intent and handle it
            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _navigationController.handleNavToUri(uri);
                    }
                });
            }

            // goto links
            else if ("goto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _navigationController.handleGoToUri(uri);
                    }
                });
            }

            // files and http continue in app
            else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
                _navigationController.handleUri(uri, true);
            }

            // anything else, might be handled by external activities
            else if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)) {
                // Logged only when the external handler reports that no activity took the URI.
                DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", link);
            }
        }
    }

    /**
     * Forwards events sent from the javascript bridge to the registered
     * {@link JavascriptEventHandler}.
     *
     * @param type : Java event type to mimic
     * @param x : x click position, relative to the WebView
     * @param y : y click position, relative to the WebView
     */
    @JavascriptInterface
    public void jsEvent(String type, int x, int y, int duration, int count, boolean motion) {
        // duration and count are forwarded but not logged. The "consumed" value in the log is the
        // motion flag.
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], " +
                "consumed: %s", type, x, y, motion);
        _handler.onJSEvent(type, x, y, duration, count, motion);
    }

    /**
     * Called from the javascript bridge to ask the handler whether the content can scroll
     * on API 15.
     */
    @JavascriptInterface
    public boolean api15CanScroll(int scrollX, int scrollY, int maxScrollX, int maxScrollY) {
        // Delegates unchanged, without switching threads.
        return _handler.canScroll(scrollX, scrollY, maxScrollX, maxScrollY);
    }
}
