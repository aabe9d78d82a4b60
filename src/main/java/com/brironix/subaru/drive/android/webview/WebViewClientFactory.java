/*
 * Singleton factory that returns a new InAppBrowserClient on each call, for the in-app browser's
 * WebView.
 */
package com.brironix.subaru.drive.android.webview;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewClientFactory {

    @Inject
    public WebViewClientFactory() {
    }

    public InAppBrowserClient createInAppBrowserClient() {
        return new InAppBrowserClient();
    }

}
