/*
 * Checks the HTML library's WebViewClient. Links to the page's own assets and to the local server
 * return false, so the web view loads them itself and starts no activity. A mailto link returns
 * true and starts a VIEW intent carrying that URI. A scheme with no registered handler returns
 * false.
 */
package com.brironix.subaru.drive.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebViewClient;

import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.jsapi.LibraryPage;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibraryPage.Recorder.class)
public class HtmlLibraryViewTest {

	private LocalServer _server;

	@Before
	public void setUp() throws Exception {
		_server = AppRun.startServer();
		AppRun.setUpHost(false);
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	@Test
	public void pageLinksStayInThePageAndOtherLinksGoToTheDevicesApps() throws Exception {
		// An activity with a VIEW filter for the mailto scheme is registered, so a mailto intent
		// has an app to resolve to.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		pm.addActivityIfNotPresent(mail);
		IntentFilter mailto = new IntentFilter(Intent.ACTION_VIEW);
		mailto.addDataScheme("mailto");
		pm.addIntentFilterForActivity(mail, mailto);
		LibraryPage page = LibraryPage.open();
		WebViewClient client = shadowOf(page.view).getWebViewClient();

		assertFalse(client.shouldOverrideUrlLoading(page.view, "file:///android_asset/library/issue.html"));
		assertFalse(client.shouldOverrideUrlLoading(page.view, "http://127.0.0.1:18181/pages/privacy.html"));
		// Neither link above started an activity.
		assertNull(shadowOf(page.activity).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(page.view, "mailto:reader@example.com"));
		Intent started = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("mailto:reader@example.com"), started.getData());
		// No activity handles this scheme, so the link is left to the web view.
		assertFalse(client.shouldOverrideUrlLoading(page.view, "nosuchscheme:x"));
	}
}
