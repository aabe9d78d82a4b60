/*
 * Routes the WebView's JavaScript console output into the app log by severity and silently
 * confirms alerts unless setJsAlertsEnabled turns them on. It also doubles a web database's
 * estimated size whenever the database exceeds its quota. The alert flag starts false, and only
 * the setter changes it.
 */
package com.brironix.subaru.drive.android.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;

public class DpsWebChromeClient extends WebChromeClient {

  /**
   * Flag to enable or disable javascript alert dialogs.
   */
  private boolean _jsAlertsEnabled = false;

  @Override
  public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    // ERROR maps to error, LOG to info and WARNING to warn; every other level, such as DEBUG or
    // TIP, falls through to debug. Each entry shows the message followed by its source and line.
    if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
      DpsLog.e(
          DpsLogCategory.WEBVIEW,
          "%s\n    at %s:%s",
          consoleMessage.message(),
          consoleMessage.sourceId(),
          consoleMessage.lineNumber());
    } else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
      DpsLog.i(
          DpsLogCategory.WEBVIEW,
          "%s\n    at %s:%s",
          consoleMessage.message(),
          consoleMessage.sourceId(),
          consoleMessage.lineNumber());
    } else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
      DpsLog.w(
          DpsLogCategory.WEBVIEW,
          "%s\n    at %s:%s",
          consoleMessage.message(),
          consoleMessage.sourceId(),
          consoleMessage.lineNumber());
    } else {
      DpsLog.d(
          DpsLogCategory.WEBVIEW,
          "%s\n    at %s:%s",
          consoleMessage.message(),
          consoleMessage.sourceId(),
          consoleMessage.lineNumber());
    }

    // Returning true marks the message as handled, so WebView does not also print it to its own
    // console log.
    return true;
  }

  @Override
  public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);

    // While alerts are disabled, confirm them silently instead of showing a dialog
    if (!_jsAlertsEnabled) {
      // When true is returned, the JsResult must be answered, or the page's alert() call stays
      // blocked waiting.
      result.confirm();
      return true;
    }

    // false lets WebView show its default alert dialog.
    return false;
  }

  /**
   * Whenever a JavaScript database exceeds its quota, the quota is raised to twice the
   * estimated database size.
   */
  @Override
  public void onExceededDatabaseQuota(String url, String databaseIdentifier,
      long currentQuota, long estimatedDatabaseSize, long totalUsedQuota,
      WebStorage.QuotaUpdater quotaUpdater) {
    // For example, an estimated size of 5 MB sets a new quota of 10 MB; the current and total
    // quotas are not consulted.
    quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
  }

  // -------------------------------------------------------------------------------- PUBLIC METHODS

  public void setJsAlertsEnabled(boolean enabled) {
    _jsAlertsEnabled = enabled;
  }
}
