/*
 * Hosts the bundled HTML library page in a WebView with a JavaScript bridge to native library
 * calls. The constructor injects dependencies and sets viewer and zoom options. onFinishInflate,
 * which runs after XML inflation, installs the bridge, loads the page, and attaches clients that
 * log load errors, pass non-file, non-HTTP links to an external intent handler, and show
 * JavaScript alerts.
 */
package com.brironix.subaru.drive.android.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.jsapi.LibraryApiMediator;
import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;
import com.brironix.subaru.drive.android.utils.UriUtils;
import com.brironix.subaru.drive.android.web.DpsWebChromeClient;
import com.brironix.subaru.drive.android.web.WebViewUtils;

import javax.inject.Inject;

/**
 * Custom WebView for displaying the HTML library page
 */
public class HtmlLibraryView extends WebView {

	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject WebViewUtils _webViewUtils;
	
	@SuppressLint("NewApi")
	public HtmlLibraryView(Context context, AttributeSet attrs) {

		super(context, attrs);

		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
		// Needs the injection above to have run; until then _webViewUtils is null.
		_webViewUtils.applyViewerConfig(this);
		
		if (Build.VERSION.SDK_INT >= 16) {
			// This setter exists only from API 16; it lets script in file URLs reach any origin.
			getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		
		// Enable zoom
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setUseWideViewPort(true);
		getSettings().setSupportZoom(true);
		getSettings().setBuiltInZoomControls(true);
		// Pinch zoom stays on, but the on-screen zoom buttons are hidden.
		getSettings().setDisplayZoomControls(false);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onFinishInflate() {
		
		// Configure bridge for calling runtime methods and load library
		addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");
		// The bridge is registered before the page loads so the page's script can find it under
		// that name.
		loadUrl("file:///android_asset/library/index.html");
		
		// Disable long clicking
		setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes long presses, so no selection or context menu starts.
				return true;
			}
		});
		setLongClickable(false);
		
		// Dispatch URLs which are neither file nor HTTP URLs via an intent
		this.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				DpsLog.e(DpsLogCategory.WEBVIEW, "%s, %d, %s", description, errorCode, failingUrl); 
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean retVal = false;
				
				Uri uri = Uri.parse(url);
				if (!UriUtils.isFileUri(uri) && !UriUtils.isHttpUri(uri)) {
					// For a link such as a mailto: URL, the handler's result decides: true stops
					// the WebView from loading it, false lets the WebView try.
					retVal = _externalIntentHandler.handleUri(uri);
					if (retVal) {
						DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
					} else {
						DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
					}
				} else {
					DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
				}
				
				return retVal;
			}
		});

		// Intercept alerts from JavaScript
		DpsWebChromeClient webChromeClient = new DpsWebChromeClient();
		webChromeClient.setJsAlertsEnabled(true);
		this.setWebChromeClient(webChromeClient);
	}
}
