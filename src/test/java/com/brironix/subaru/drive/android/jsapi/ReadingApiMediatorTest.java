/*
 * Opens the library page, then runs the update, download and view transactions for the free sample
 * folio. It builds the reader activity from the intent that the view transaction started. Each
 * test then acts as the script of one web view in that reader, on the ReadingAPI bridge. setUp
 * first edits a copy of the sample library: it marks the free-3 article as trusted and appends an
 * article order that puts free-3 first. Two tests read answers from readingService and
 * folioDataService, and the last checks that an overlay web view gets no answer.
 */
package com.brironix.subaru.drive.android.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.content.HtmlAssetView;
import com.brironix.subaru.drive.android.content.overlays.web.WebOverlayView;
import com.brironix.subaru.drive.android.folioview.FolioActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An article's web view, in the reader opened from the library page, joins the reading API when
 * its content is trusted: the sample folio's HTML article is marked trusted and read first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibraryPage.Recorder.class)
public class ReadingApiMediatorTest {

	private LocalServer _server;
	private Activity _reader;

	@Before
	public void setUp() throws Exception {
		Path library = LibraryPage.copyLibrary();
		Path article = library.resolve("sample-free/free-3/Folio.xml");
		// The flag is inserted before each kicker element, so a file without one would stay
		// untrusted.
		Files.write(article, new String(Files.readAllBytes(article), "UTF-8")
				.replace("<kicker>", "<isTrustedContent>true</isTrustedContent><kicker>").getBytes("UTF-8"));
		// With the order free-3, free-1, free-2, the article read first is index 0, and
		// relativeIndex 1 from it reaches free-1.
		Files.write(library.resolve("sample-free/folio.properties"), "articles=free-3,free-1,free-2\n".getBytes("UTF-8"),
				StandardOpenOption.APPEND);
		_server = LocalServer.start(AppRun.serverPort(), library.toFile());
		AppRun.setUpHost(false);

		LibraryPage page = LibraryPage.open();
		// The order matters: the update makes the folio known, the download makes it readable, and
		// the view starts the reader. Each run waits for its transaction's removal.
		page.run("LibraryUpdateTransaction", "");
		page.run("DownloadTransaction", ",\"folio\":\"sample-free\"");
		page.run("ViewTransaction", ",\"folio\":\"sample-free\"");
		// The started intent is only recorded and not launched, so the test builds FolioActivity
		// from it and takes it through setup.
		_reader = Robolectric.buildActivity(FolioActivity.class, shadowOf(page.activity).getNextStartedActivity()).setup().get();
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	/** The page in the reader's first web view of the given type, its handshake done. */
	private LibraryPage article(final Class<? extends WebView> type, String id) throws Exception {
		// Idles up to 20000 ms until the reader's views hold a web view of the type, and fails the
		// test if none appears.
		assertTrue(AppRun.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return LibraryPage.find(_reader.getWindow().getDecorView(), type) != null;
			}
		}, 20000));
		// "ReadingAPI" as the api makes handshake announce ReadingAPIReady under the given id.
		LibraryPage page = new LibraryPage(_reader, LibraryPage.find(_reader.getWindow().getDecorView(), type), "ReadingAPI");
		page.handshake(id);
		return page;
	}

	@Test
	public void readingServiceAnswersWithTheFolioBeingRead() throws Exception {
		LibraryPage page = article(HtmlAssetView.class, "article");
		JSONObject folio = page.await("readingService", "currentFolio").getJSONObject("update").getJSONObject("currentFolio");
		assertEquals("sample-free", folio.get("id"));
		assertEquals("Free Sample Issue", folio.get("folioNumber"));
		assertEquals(1000, folio.get("state"));
		assertNotNull(page.find("transactionManager", "_allTransactions"));
		assertNotNull(page.find("configurationService", "applicationID"));
	}

	@Test
	public void folioDataServiceAnswersWithTheArticlesOfTheFolioBeingRead() throws Exception {
		LibraryPage page = article(HtmlAssetView.class, "article");
		// Both totals are 3, the three articles in the appended order. This message follows the
		// handshake with no call sent.
		assertNotNull(page.await("folioDataService", "{\"totalArticlesInFolio\":3,\"totalArticlesInSection\":3}"));
		// Each callbackId is echoed in its answer, which is how the awaits below tell the four
		// answers apart.
		page.call("folioDataService", "getTotalArticlesInSection", ",\"callbackId\":3");
		page.call("folioDataService", "getArticleMetaData", ",\"relativeIndex\":1,\"callbackId\":4");
		page.call("folioDataService", "getArticlePosition", ",\"callbackId\":5");
		page.call("folioDataService", "getArticleMetaData", ",\"relativeIndex\":-1,\"callbackId\":6");

		assertNotNull(page.await("folioDataService", "{\"totalArticlesInSection\":3,\"status\":1,\"callbackId\":3}"));
		JSONObject next = page.await("folioDataService", "\"callbackId\":4").getJSONObject("update");
		assertEquals("Overlays", next.get("title"));
		assertEquals("Sample Author", next.get("author"));
		assertEquals(1, next.get("status"));
		JSONObject position = page.await("folioDataService", "\"callbackId\":5").getJSONObject("update");
		assertEquals(0, position.get("currentIndexInFolio"));
		assertEquals(0, position.get("currentPageNumber"));
		// From index 0, relativeIndex -1 points before the first article, so the answer carries
		// status 0 and errorCode 0.
		JSONObject outside = page.await("folioDataService", "\"callbackId\":6").getJSONObject("update");
		assertEquals(0, outside.get("status"));
		assertEquals(0, outside.get("errorCode"));
	}

	@Test
	public void anUntrustedWebViewDoesNotAnswerTheReadingApi() throws Exception {
		LibraryPage overlay = article(WebOverlayView.class, "overlay");
		overlay.call("folioDataService", "getTotalArticlesInSection", ",\"callbackId\":3");
		// Idling the main looper lets any posted answer be recorded first, so the empty list shows
		// that neither the handshake nor the call was answered.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(overlay.messages().isEmpty());
	}
}
