/*
 * Opens a link from an article page's script in the in-app browser and exercises its action bar:
 * reload, stop, back, forward and sending the page to an outside app. A shadow stands in for
 * WebView, so loads only enter a history and the test sets the progress itself. Page changes go
 * through the browser's own WebViewClient and WebChromeClient, so the button states being checked
 * come from how the browser reacts to those calls.
 */
package com.brironix.subaru.drive.android.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.InAppBrowserActivity;
import com.brironix.subaru.drive.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InAppBrowserFragmentTest.WebEngine.class)
public class InAppBrowserFragmentTest {

	/**
	 * Loopback addresses; the shadow records loads and fetches nothing.
	 */
	private static final String PAGE = "http://127.0.0.1:18181/pages/privacy.html";
	private static final String LINK = "http://127.0.0.1:18181/pages/forgot.html";

	/** The web engine as the browser sees it: loaded pages enter the history and report their progress. */
	@Implements(WebView.class)
	public static class WebEngine extends ShadowWebView {
		/**
		 * Set by progress() and reset to 0 by each load, then returned to the browser by
		 * getProgress.
		 */
		int progress;
		/**
		 * Set by stopLoading so the test can see that the cancel button stopped the load.
		 */
		boolean stopped;

		@Override
		@Implementation
		protected void loadUrl(String url) {
			super.loadUrl(url);
			// Each load pushes its URL so that back and forward have entries to move between.
			pushEntryToHistory(url);
			progress = 0;
		}

		@Implementation
		protected int getProgress() {
			return progress;
		}

		@Implementation
		protected void stopLoading() {
			stopped = true;
		}

		void progress(WebView view, int value) {
			progress = value;
			// Calls the browser's own chrome client, so the browser updates its buttons as it
			// would for a real load.
			getWebChromeClient().onProgressChanged(view, value);
		}
	}

	@Test
	public void anArticleLinkOpensInTheInAppBrowserWhoseButtonsWork() throws Exception {
		AppRun.setUpHost(false);
		Activity library = AppRun.launch().get();
		// The script of an article's web page asks to open a link.
		new DpsWebViewJavascriptInterface(new JavascriptEventHandler() {
			@Override
			public void onJSEvent(String type, int x, int y, int screenX, int screenY, boolean consumed) {
			}

			@Override
			public boolean canScroll(int x, int y, int screenX, int screenY) {
				return false;
			}
		}, "web").openInNewWindow(PAGE);
		Intent intent = shadowOf(library).getNextStartedActivity();
		assertEquals(InAppBrowserActivity.class.getName(), intent.getComponent().getClassName());
		Activity browser = Robolectric.buildActivity(InAppBrowserActivity.class, intent).setup().get();

		WebView webView = (WebView) browser.findViewById(R.id.inappbrowserfragment_webview);
		WebEngine engine = Shadow.extract(webView);
		assertEquals(PAGE, engine.getLastLoadedUrl());
		View bar = browser.getActionBar().getCustomView();
		View back = bar.findViewById(R.id.inAppBrowser_backButton);
		View forward = bar.findViewById(R.id.inAppBrowser_forwardButton);
		View reloadOrCancel = bar.findViewById(R.id.inAppBrowser_reloadOrCancel);
		// At 100 the load is complete, so the toggle offers Reload, and with only one page in the
		// history back is disabled.
		engine.progress(webView, 100);
		assertEquals("Reload", reloadOrCancel.getContentDescription());
		assertFalse(back.isEnabled());
		reloadOrCancel.performClick();
		assertEquals(1, engine.getReloadInvocations());

		// A link in the page opens in the same view; cancel stops its load.
		engine.getWebViewClient().shouldOverrideUrlLoading(webView, LINK);
		// Progress below 100 turns the toggle into Stop loading.
		engine.progress(webView, 30);
		assertEquals("Stop loading", reloadOrCancel.getContentDescription());
		reloadOrCancel.performClick();
		assertTrue(engine.stopped);

		assertTrue(back.isEnabled());
		back.performClick();
		assertEquals(PAGE, webView.getUrl());
		assertTrue(forward.isEnabled());
		forward.performClick();
		assertEquals(LINK, webView.getUrl());

		// Registers an activity that can view the link, so the send-external button has something
		// to start.
		shadowOf(browser.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)), new ResolveInfo());
		bar.findViewById(R.id.inAppBrowser_sendExternal).performClick();
		Intent external = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals(LINK, external.getDataString());
	}
}
