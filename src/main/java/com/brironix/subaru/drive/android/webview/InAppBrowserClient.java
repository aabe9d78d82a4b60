/*
 * Keeps every link navigation inside the same WebView by loading the URL itself.
 */
package com.brironix.subaru.drive.android.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InAppBrowserClient extends WebViewClient {

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    view.loadUrl(url);
    return true;
  }

}
