/*
 * Steers navigation and script injection for the app's WebViews. URIs that UriUtils cannot resolve
 * are blocked, navto: and goto: links go to the NavigationController, and everything else loads
 * normally. For any page except about:blank, JavaScript files read from the assets are run in the
 * page: an early bridge when loading starts, then three more once it finishes, after which the
 * DpsAbstractWebView is told the page is ready.
 */
package com.brironix.subaru.drive.android.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.folioview.controller.NavigationController;
import com.brironix.subaru.drive.android.utils.NetworkUtils;
import com.brironix.subaru.drive.android.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.inject.Inject;

public class DpsWebViewClient extends WebViewClient {

  // ------------------------------------------------------------------------------------ INJECTED

  @Inject
  NavigationController _navigationController;

  @Inject
  NetworkUtils _networkUtils;

  // --------------------------------------------------------------------------------- CONSTRUCTORS

  public DpsWebViewClient() {
    // Injection happens here, so the fields are set even when the client is created with new. The
    // app context must be the MainApplication, or the cast fails.
    MainApplication application = (MainApplication) MainApplication.getAppContext();
    application.getApplicationGraph().inject(this);
  }


  // ------------------------------------------------------------------------------ OVERRIDE METHODS

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // The resolvability check runs first, so a navto: or goto: URI that UriUtils rejects is
    // blocked without reaching the controller.
    Uri uri = Uri.parse(url);
    boolean shouldOverrideUrlLoading;

    // uris that are not resolvable are never loaded by the WebView
    if (!UriUtils.isResolvableUri(uri, _networkUtils)) {
      shouldOverrideUrlLoading = true; // explicitly NOT allowed to load host
      DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
    }

    // finally overrides for custom links like navto: and goto:
    else if ("navto".equalsIgnoreCase(uri.getScheme())) {
      // true stops WebView from loading the custom scheme itself; the controller acts on it
      // instead.
      shouldOverrideUrlLoading = true;
      _navigationController.handleNavToUri(uri);
    } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
      shouldOverrideUrlLoading = true;
      _navigationController.handleGoToUri(uri);
    }

    // do not override url loading for other cases
    else {
      // false lets WebView load the URL in place.
      shouldOverrideUrlLoading = false;
      DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
    }

    // return results
    return shouldOverrideUrlLoading;
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    DpsLog.e(
        DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
    super.onReceivedError(view, errorCode, description, failingUrl);
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    // Blank pages get no scripts.
    if (!url.equals("about:blank")) {
      DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);

      // Load the early javascript as soon as the page has started loading
      String earlyJavascripts = readFile(view, "webview/adobe_event_bridge_early.js");
      injectJavascript(view, earlyJavascripts);
    }
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

    // Only inject the javascripts if the url is no blank page
    if (!url.equals("about:blank")) {
      // Load the event bridge, telling it whether it runs below API 16
      String canScroll =
          Boolean.toString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
              ? false : true);
      // The placeholder in the asset is replaced with the text of canScroll. It is "true" below
      // JELLY_BEAN (API 16) and "false" from API 16 on; for example, API 19 yields "false".
      String eventBridge = readFile(view, "webview/adobe_event_bridge.js").replace(
          "VALUE_FROM_JAVA__IS_API_15", canScroll);
      injectJavascript(view, eventBridge);

      String walkDom = readFile(view, "webview/adobedps_walk_dom_elements.js");
      injectJavascript(view, walkDom);

      // Inject the handling of new windows
      String newWindows = readFile(view, "webview/adobedps_new_windows.js");
      // The view is notified only after all three scripts have been sent, in this order.
      injectJavascript(view, newWindows);

      // Notify the web view that the page has finished loading.
      ((DpsAbstractWebView) view).onPageFinished();
    }
  }

  // ---------------------------------------------------------------------------------------- UTILS

  @SuppressLint("NewApi")
  private void injectJavascript(WebView view, String javascript) {
    // Before KITKAT (API 19), evaluateJavascript is not available, so the script runs as a
    // javascript: URL. From KITKAT on, it is evaluated directly, and the null callback discards
    // its result.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      view.loadUrl("javascript:" + javascript);
    } else {
      view.evaluateJavascript(javascript, null);
    }
  }

  private String readFile(WebView view, String filename) {
    // Closer closes the asset stream in finally whether reading succeeded or failed; an error
    // while closing is ignored.
    Closer closer = Closer.create();
    try {
      InputStream in = closer.register(view.getContext().getAssets().open(filename));
      Reader reader = new InputStreamReader(in, Charsets.UTF_8);
      return CharStreams.toString(reader);
    } catch (IOException e) {
      DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", filename);
      // On a read failure, the error is logged and null goes back to the caller.
      return null;
    } finally {
      try {
        closer.close();
      } catch (IOException e) {
        // ignored
      }
    }
  }
}
