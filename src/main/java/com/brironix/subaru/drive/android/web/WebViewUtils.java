package com.brironix.subaru.drive.android.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewUtils {

  @Inject
  public WebViewUtils() {

  }

  /**
   * Applies common settings to a WebView, which are needed at all WebViews across the whole
   * App.
   */
  @SuppressLint({
      "SetJavaScriptEnabled",
      "NewApi"
  })
  public void applyViewerConfig(WebView webView) {
    // Enable local storage and databases
    webView.getSettings().setDomStorageEnabled(true);
    // The path is set only below KitKat. It points to a private app directory, which getDir
    // creates if absent, and it is set before databases are enabled.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      // Database location needs to be set in older api versions manually.
      File dir = webView.getContext().getDir("webdb", Context.MODE_PRIVATE);
      webView.getSettings().setDatabasePath(dir.getPath());
    }
    webView.getSettings().setDatabaseEnabled(true);

    // Enable JavaScript execution
    webView.getSettings().setJavaScriptEnabled(true);

    // Enable remote web debugging for debuggable builds on api versions greater or equal "Kit Kat"
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      ApplicationInfo appInfo = webView.getContext().getApplicationInfo();
      // Remote debugging turns on only for debuggable builds. The call is static and applies to
      // all WebViews in the process.
      if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        WebView.setWebContentsDebuggingEnabled(true);
      }
    }
  }
}
