/*
 * Robolectric tests of the library page's JavaScript bridge, with LibraryPage acting as the page's
 * script. Each test starts the local server and host, then opens the page with its handshake
 * already done. It sends JSON to the bridge from a bridge thread and checks the javascript: URLs
 * the app loads back into the web view. The server must be running before open() launches the
 * activity, and tearDown stops it after each test.
 */
package com.brironix.subaru.drive.android.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.HtmlLibraryFragment;
import com.brironix.subaru.drive.android.library.HtmlLibraryView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** The library page's bridge as the app joins it: handshake, routing, pages, malformed messages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibraryPage.Recorder.class)
public class LibraryApiMediatorTest {

	private LocalServer _server;
	private LibraryPage _page;

	@Before
	public void setUp() throws Exception {
		// The server has to be up first, because open() waits for the transactionManager answer to
		// the handshake.
		_server = AppRun.startServer();
		AppRun.setUpHost(false);
		_page = LibraryPage.open();
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	/**
	 * Wraps raw JSON action fragments in one event, joined by commas: actions("X", "{a}", "{b}")
	 * gives {"event":{"type":"X","actions":[{a},{b}]}}.
	 */
	private String actions(String type, String... actions) {
		return "{\"event\":{\"type\":\"" + type + "\",\"actions\":[" + String.join(",", actions) + "]}}";
	}

	/**
	 * The callbackId is the marker that tests later look for in the service's answer.
	 */
	private String canOpen(String path, String callbackId) {
		return "{\"action\":\"call\",\"path\":\"" + path + "\",\"data\":{\"method\":\"canOpenURL\",\"url\":\"http://127.0.0.1/\",\"callbackId\":\""
				+ callbackId + "\"}}";
	}

	@Test
	public void handshakeAnswersWithTheStateOfEveryLibraryService() throws Exception {
		assertTrue(_page.activity.getFragmentManager().findFragmentByTag("libraryFragmentTag") instanceof HtmlLibraryFragment);
		List<String> urls = ((LibraryPage.Recorder) Shadow.extract(_page.view)).urls;
		assertEquals("file:///android_asset/library/index.html", urls.get(0));
		// The second load sends every handshake answer in one input call tagged '_initialize'.
		assertTrue(urls.get(1), urls.get(1).startsWith("javascript:" + LibraryPage.BRIDGE + ".input([{")
				&& urls.get(1).endsWith("}],'_initialize')"));

		List<String> paths = new ArrayList<String>();
		for (JSONObject message : _page.messages()) {
			paths.add(message.getString("path"));
		}
		// The indexes used below depend on this order: 0 is authentication, 1 is library, 4 is
		// device, 5 is configuration and 7 is settings.
		assertEquals(Arrays.asList("authenticationService", "libraryService", "transactionManager", "dialogService",
				"deviceService", "configurationService", "analyticsService", "settingsService"), paths);
		assertEquals(false, _page.messages().get(0).getJSONObject("update").get("isUserAuthenticated"));
		assertEquals(0, _page.messages().get(1).getJSONObject("update").getJSONArray("folioMap").length());
		JSONObject device = _page.messages().get(4).getJSONObject("update");
		assertEquals("wifi", device.get("networkType"));
		assertEquals(true, device.get("isOnline"));
		assertEquals("com.brironix.subaru.drive.android", _page.messages().get(5).getJSONObject("update").get("applicationID"));
		assertEquals(false, _page.messages().get(7).getJSONObject("update").getJSONObject("analytics")
				.getJSONObject("update").get("isEnabled"));
	}

	@Test
	public void aReloadedPageGetsTheLibraryAndTheOtherPageHearsOfItsTransactions() throws Exception {
		_page.run("LibraryUpdateTransaction", "");
		// Recreating the activity gives a new activity and web view, so the reloaded page wraps a
		// new bridge, and its id "reloaded" prefixes its transaction ids.
		Activity recreated = _page.controller.recreate().get();
		LibraryPage reloaded = new LibraryPage(recreated, LibraryPage.find(recreated.getWindow().getDecorView(), HtmlLibraryView.class), "LibraryAPI");
		reloaded.handshake("reloaded");
		// The folio map holds two folios because the update transaction ran earlier on the first
		// page.
		assertEquals(2, reloaded.await("libraryService", "folioMap").getJSONObject("update").getJSONArray("folioMap").length());

		String id = reloaded.add("ViewTransaction", ",\"folio\":\"sample-free\"");
		// The first page is told of the transaction that the other page added.
		JSONObject added = _page.await("transactionManager._allTransactions", "\"add\"").getJSONArray("add").getJSONObject(0);
		assertEquals(id, added.get("id"));
		assertEquals("sample-free", added.get("folio"));
		assertNotNull(reloaded.await("transactionManager._allTransactions['" + id + "']", "state"));
		// The adding page gets the transaction's state but no echo of its own add.
		assertNull(reloaded.find("transactionManager._allTransactions", "\"add\""));
	}

	@Test
	public void theServicesKeepNoBridgeOfADestroyedScreen() throws Exception {
		// A weak reference lets the test see whether anything still holds the old bridge.
		final WeakReference<JsApiMediator> bridge = new WeakReference<JsApiMediator>(_page._bridge);
		_page.controller.recreate();
		// Drops the test's own strong reference, so only the app's references could keep the
		// bridge alive.
		_page = null;
		// Collects garbage repeatedly for up to 5000 ms until the bridge is gone.
		assertTrue(AppRun.idleUntil(() -> {
			System.gc();
			return bridge.get() == null;
		}, 5000));
	}

	@Test
	public void actionsGoToTheServiceNamedBeforeTheFirstDotOfTheirPageApi() throws Exception {
		// Only the LibraryAPIActions event matches this page's API. Within it,
		// "configurationService.x" reaches configurationService through the part before its dot.
		_page.send("[" + actions("ReadingAPIActions", canOpen("configurationService", "reading")) + ","
				+ actions("LibraryAPIActions", canOpen("readingService", "unknown"), canOpen("configurationService.x", "library")) + "]");
		assertNotNull(_page.await("configurationService", "\"library\""));
		assertNull(_page.find("configurationService", "\"reading\""));
		assertNull(_page.find("configurationService", "\"unknown\""));
	}

	@Test
	public void malformedMessagesAreRefusedWithoutACrash() throws Exception {
		int before = _page.messages().size();
		// In order: unparsable JSON, an array, an event without a type, a call without data, an
		// unknown action, an unknown method and an add without an id.
		for (String message : new String[] { "{", "[1]", "{\"event\":{}}", actions("LibraryAPIActions", "{\"action\":\"call\",\"path\":\"dialogService\"}"),
				actions("LibraryAPIActions", "{\"action\":\"drop\",\"path\":\"dialogService\",\"data\":{}}"),
				actions("LibraryAPIActions", "{\"action\":\"call\",\"path\":\"transactionManager\",\"data\":{\"method\":\"start\"}}"),
				actions("LibraryAPIActions", "{\"action\":\"add\",\"path\":\"transactionManager._allTransactions\",\"data\":{\"type\":\"DownloadTransaction\"}}") }) {
			_page.send(message);
		}
		// An add of an unknown type is answered with a remove carrying its id.
		String refused = _page.add("NoSuchTransaction", "");
		_page.send(actions("LibraryAPIActions", canOpen("configurationService", "after")));

		assertNotNull(_page.await("configurationService", "\"after\""));
		List<JSONObject> answers = _page.messages().subList(before, _page.messages().size());
		// Exactly two answers arrive, that remove and the "after" callback: none of the malformed
		// messages got a reply, and the bridge still answers afterwards.
		assertEquals(2, answers.size());
		assertEquals(refused, answers.get(0).get("remove"));
	}
}
