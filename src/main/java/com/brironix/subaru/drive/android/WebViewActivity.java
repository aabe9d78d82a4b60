package com.brironix.subaru.drive.android;

/**
 * Shows the page that the HTML library opens through its dialog service (extra "url") in the
 * in-app browser.
 */
public class WebViewActivity extends InAppBrowserActivity {
}
