/*
 * Follows a library page's bridge message to the in-app browser. The mediator receives a call
 * action for dialogService.open, the library activity starts WebViewActivity, and that activity,
 * built from the same intent, loads the given URL into its web view.
 */
package com.brironix.subaru.drive.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.brironix.subaru.drive.android.jsapi.LibraryApiMediator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	@Test
	public void theLibraryPagesDialogServiceShowsItsUrl() throws Exception {
		String url = "http://127.0.0.1:18181/pages/create.html";
		AppRun.setUpHost(false);
		Activity library = AppRun.launch().get();
		// An HTML library page calls dialogService.open through the bridge.
		new LibraryApiMediator(new WebView(library)).out("{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":[{\"action\":\"call\","
				+ "\"path\":\"dialogService\",\"data\":{\"method\":\"open\",\"url\":\"" + url + "\"}}]}}");
		Intent intent = shadowOf(library).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

		// Robolectric only records the started intent, so the activity is built and set up from it
		// here.
		Activity dialog = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView webView = (WebView) dialog.findViewById(R.id.inappbrowserfragment_webview);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
	}
}
