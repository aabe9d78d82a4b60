/*
 * Tests the JavaScript services the library page calls, each through LibraryPage: call sends a
 * service, a method and extra JSON fields as the page's script would, and await waits until the
 * page receives a matching message. Each test starts the local server, sets up the host and opens
 * the library page, and the LibraryPage.Recorder shadow set on the class applies in every test.
 * Effects are also checked outside the page: dialogs, started intents, a connectivity broadcast
 * and recorded analytics hits.
 */
package com.brironix.subaru.drive.android.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.webkit.WebView;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.WebViewActivity;
import com.brironix.subaru.drive.android.library.settings.SettingsActivity;

import java.util.Map;
import java.util.concurrent.Callable;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The library page's other services, each called as the page's script calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibraryPage.Recorder.class)
public class JsApiServiceTest {

	/**
	 * Only compared as text, in started intents and in the shadow WebView's last loaded URL.
	 */
	private static final String PRIVACY = "http://127.0.0.1:18181/pages/privacy.html";

	private LocalServer _server;
	private LibraryPage _page;

	@Before
	public void setUp() throws Exception {
		_server = AppRun.startServer();
		AppRun.setUpHost(false);
		_page = LibraryPage.open();
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	/** The device has a browser for http links. */
	private static void installBrowser() throws Exception {
		// Registers one activity for VIEW intents on the http scheme, plus a copy of that filter
		// with the text/html type, so links with and without that type both resolve.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		pm.addActivityIfNotPresent(browser);
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addDataScheme("http");
		pm.addIntentFilterForActivity(browser, links);
		IntentFilter pages = new IntentFilter(links);
		pages.addDataType("text/html");
		pm.addIntentFilterForActivity(browser, pages);
	}

	/** The user answers Yes to the app's usage-tracking prompt, shown over the library page. */
	private void optIn() throws Exception {
		// Takes the newest alert dialog as the tracking prompt, so that prompt must be the last
		// dialog shown; after Yes the page must hear that analytics is enabled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull(_page.await("settingsService.analytics", "\"isEnabled\":true"));
	}

	@Test
	public void displaySignInShowsTheSignInDialogWhoseSignInReachesThePage() throws Exception {
		// An empty extra adds no fields beyond the service and method.
		_page.call("authenticationService", "displaySignIn", "");
		// The dialog fragment is added under the tag authDialog, so the main looper idles until
		// the fragment manager holds it.
		AppRun.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return _page.activity.getFragmentManager().findFragmentByTag("authDialog") != null;
			}
		}, 5000);
		View signIn = ((DialogFragment) _page.activity.getFragmentManager().findFragmentByTag("authDialog")).getDialog()
				.getWindow().getDecorView();
		assertTrue(AppRun.visibleTexts(signIn).contains("Forgot your password?"));
		((EditText) signIn.findViewById(R.id.auth_userid_value)).setText("reader@example.com");
		((EditText) signIn.findViewById(R.id.auth_password_value)).setText("reader-pass");
		// Sign-in is checked only through the page: the message must carry the authenticated flag
		// and the user name typed above.
		signIn.findViewById(R.id.auth_signin_button).performClick();
		assertNotNull(_page.await("authenticationService", "\"isUserAuthenticated\":true,\"userName\":\"reader@example.com\""));
	}

	@Test
	public void dialogOpenShowsTheUrlInTheAppsBrowser() throws Exception {
		_page.call("dialogService", "open", ",\"url\":\"" + PRIVACY + "\"");
		// open stays in the app: the intent targets WebViewActivity with the URL as its url extra,
		// and building that activity loads the URL in its WebView.
		Intent started = shadowOf(_page.activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(PRIVACY, started.getStringExtra("url"));
		Activity browser = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
		WebView view = LibraryPage.find(browser.getWindow().getDecorView(), WebView.class);
		assertEquals(PRIVACY, shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void dialogOpenExternalHandsTheUrlToTheDevicesBrowser() throws Exception {
		// Without a registered browser no activity could take the VIEW intent.
		installBrowser();
		_page.call("dialogService", "openExternal", ",\"url\":\"" + PRIVACY + "\"");
		Intent started = shadowOf(_page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse(PRIVACY), started.getData());
	}

	@Test
	public void deviceServiceReportsThatTheDeviceWentOffline() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as no connection; the connectivity broadcast then lets the
		// app tell the page it is offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertNotNull(_page.await("deviceService", "{\"networkType\":\"unknown\",\"isOnline\":false}"));
	}

	@Test
	public void canOpenUrlAnswersWhetherAnAppOnTheDeviceOpensTheUrl() throws Exception {
		installBrowser();
		// Two callback ids show each answer is matched to its own request; the scheme that nothing
		// handles answers false.
		_page.call("configurationService", "canOpenURL", ",\"url\":\"" + PRIVACY + "\",\"callbackId\":\"7\"");
		_page.call("configurationService", "canOpenURL", ",\"url\":\"nosuchscheme:x\",\"callbackId\":\"8\"");
		assertNotNull(_page.await("configurationService", "{\"callbackId\":\"7\",\"urlCanBeOpened\":true}"));
		assertNotNull(_page.await("configurationService", "{\"callbackId\":\"8\",\"urlCanBeOpened\":false}"));
	}

	@Test
	public void analyticsServiceTracksTheCustomEventOfAnOptedInUser() throws Exception {
		// The prompt is answered Yes first so the user is opted in before the event is sent.
		optIn();
		_page.call("analyticsService", "trackCustomEvent",
				",\"event\":{\"analyticsEvent\":\"customEvent3\",\"variables\":{\"customVariable1\":\"from-the-page\"}}");
		// The measurement library keeps its hits in a list, searched here for the page's variable
		// under eVar41 and the event name Custom Event 3.
		final ADMS_Measurement measurement = ADMS_Measurement.sharedInstance(null);
		assertTrue(AppRun.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Map<String, Object> hit : measurement.hits) {
					if ("from-the-page".equals(hit.get("eVar41")) && "Custom Event 3".equals(hit.get("linkName"))) {
						return true;
					}
				}
				return false;
			}
		}, 5000));
	}

	@Test
	public void displaySettingsDialogOpensSettingsAndTheAnalyticsChoiceReachesThePage() throws Exception {
		_page.call("settingsService", "displaySettingsDialog", "");
		// Settings opens as an activity of its own; the usage-tracking prompt is then answered and
		// the page must hear the choice.
		Intent started = shadowOf(_page.activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
		optIn();
	}
}
