package com.brironix.subaru.drive.android.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.jsapi.LibraryApiMediator;
import com.brironix.subaru.drive.android.web.DpsWebChromeClient;
import com.brironix.subaru.drive.android.web.WebViewUtils;

import javax.inject.Inject;

/**
 * Backing view for the entitlement banner. It's basically a WebView with slightly customized settings.
 * The static HTML file provided in the asset folder determines the content.
 */
public class EntitlementBannerView extends WebView {

	@Inject WebViewUtils _webViewUtils;
	
	/**
	 * Injection must happen before applyViewerConfig, which reads the injected field.
	 */
	public EntitlementBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
		_webViewUtils.applyViewerConfig(this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onFinishInflate() {
		
		// Configure bridge for calling runtime methods and load banner
		addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");
		loadUrl("file:///android_asset/banner/index.html");
		
		// Hide scrollbars and disable long Clicking
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Consuming the long click keeps the WebView's own long-press handling, such as
				// text selection, from running.
				return true;
			}
		});
		setLongClickable(false);
		
		// Intercept alerts from JavaScript
		DpsWebChromeClient webChromeClient = new DpsWebChromeClient();
		this.setWebChromeClient(webChromeClient);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Handle onTouchEvent to user clicks and ignore scrolls.
		// Otherwise, the view does all kinds of whacky stuff.
	    switch (event.getAction()) {
	      // Move and scroll events are swallowed so the banner never scrolls.
	      case MotionEvent.ACTION_MOVE:
	      case MotionEvent.ACTION_SCROLL:
	        return true;
	      default:
	      // Every other action, including taps, goes to the WebView; the event is always reported
	      // as handled.
	      case MotionEvent.ACTION_CANCEL:
	        super.onTouchEvent(event);
	    }
		return true;
	}
	
}
