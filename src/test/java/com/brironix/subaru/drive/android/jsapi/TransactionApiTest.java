/*
 * Each test acts as the library page and uses LibraryPage to add a transaction and to start,
 * pause, resume or cancel it. It then checks the messages the app sent to that transaction's path,
 * to ALL, or to a folio's entry in libraryService.folioMap. setUp serves a fresh copy of the
 * sample library and opens the page before each test. Most tests first run a
 * LibraryUpdateTransaction, so the folios are known before a transaction names them. find checks
 * only messages already recorded, while await idles the app up to 20000 ms for one still to come.
 */
package com.brironix.subaru.drive.android.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;
import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.folioview.FolioActivity;

import java.io.File;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The page's transactionManager runs the library's operations and hears their progress and end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibraryPage.Recorder.class)
public class TransactionApiTest {

	private static final String FREE = "libraryService.folioMap['sample-free']";
	private static final String PRICED = "libraryService.folioMap['sample-priced']";
	private static final String ALL = "transactionManager._allTransactions";

	private Path _library;
	private LocalServer _server;
	private LibraryPage _page;

	@Before
	public void setUp() throws Exception {
		_library = LibraryPage.copyLibrary();
		_server = LocalServer.start(AppRun.serverPort(), _library.toFile());
		AppRun.setUpHost(false);
		_page = LibraryPage.open();
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	/**
	 * For example, tx("page-2") gives "transactionManager._allTransactions['page-2']", the path of
	 * that one transaction's messages.
	 */
	private static String tx(String id) {
		return ALL + "['" + id + "']";
	}

	/**
	 * Updates, then downloads sample-free, and returns the download's id, whose removal has
	 * already been seen.
	 */
	private String download() throws Exception {
		_page.run("LibraryUpdateTransaction", "");
		return _page.run("DownloadTransaction", ",\"folio\":\"sample-free\"");
	}

	@Test
	public void previewImageTransactionReportsTheCoverFile() throws Exception {
		_page.run("LibraryUpdateTransaction", "");
		String id = _page.run("PreviewImageTransaction", ",\"folio\":\"sample-free\",\"isPortrait\":true,\"width\":300,\"height\":400");
		JSONObject done = _page.await(tx(id), "previewImageURL").getJSONObject("update");
		assertEquals(400, done.get("state"));
		// File.length is 0 for a missing file, so a positive length shows the reported cover file
		// was written.
		assertTrue(new File(done.getString("previewImageURL")).length() > 0);
	}

	@Test
	public void downloadReportsProgressUntilTheFolioIsInstalled() throws Exception {
		String id = download();
		// While downloading, the transaction reports step 1, then progress 100, then state 400
		// with step 2. The folio reaches state 201 on the way.
		assertNotNull(_page.find(tx(id), "\"step\":1"));
		assertNotNull(_page.find(tx(id), "\"progress\":100"));
		assertNotNull(_page.find(tx(id), "\"state\":400,\"step\":2"));
		assertNotNull(_page.find(FREE, "\"state\":201"));
		// await, since the folio's final state may arrive after the transaction's removal.
		assertNotNull(_page.await(FREE, "\"state\":1000"));
	}

	@Test
	public void aPausedDownloadWaitsForResume() throws Exception {
		_page.run("LibraryUpdateTransaction", "");
		String id = _page.add("DownloadTransaction", ",\"folio\":\"sample-free\"");
		// paused before it starts, so that it is sure to be paused before its first byte
		_page.transaction(id, "pause");
		_page.transaction(id, "start");
		// It reaches state 100, and no step 1 is reported while it stays paused.
		assertNotNull(_page.await(tx(id), "\"state\":100"));
		assertNull(_page.find(tx(id), "\"step\":1"));
		_page.transaction(id, "resume");
		assertNotNull(_page.await(ALL, "\"remove\":\"" + id + "\""));
		assertNotNull(_page.find(FREE, "\"state\":1000"));
	}

	@Test
	public void aCancelledDownloadIsRemovedAndTheFolioStaysDownloadable() throws Exception {
		_page.run("LibraryUpdateTransaction", "");
		String id = _page.add("DownloadTransaction", ",\"folio\":\"sample-free\"");
		// Paused before it starts, as in the test above, so the cancel lands on a download that
		// has not begun.
		_page.transaction(id, "pause");
		_page.transaction(id, "start");
		assertNotNull(_page.await(tx(id), "\"state\":100"));
		_page.transaction(id, "cancel");
		assertNotNull(_page.await(ALL, "\"remove\":\"" + id + "\""));
		// The transaction ends in state -1, and the folio returns to downloadable in state 200.
		assertNotNull(_page.find(tx(id), "\"state\":-1"));
		assertNotNull(_page.find(FREE, "\"isDownloadable\":true,\"state\":200"));
	}

	@Test
	public void viewOpensTheDownloadedFolio() throws Exception {
		download();
		_page.run("ViewTransaction", ",\"folio\":\"sample-free\"");
		// The started intent is recorded, not launched, so only its target class and its folioId
		// extra are checked.
		Intent view = shadowOf(_page.activity).getNextStartedActivity();
		assertEquals(FolioActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("sample-free", view.getStringExtra("folioId"));
	}

	@Test
	public void updateFetchesTheServersNewVersion() throws Exception {
		download();
		Path properties = _library.resolve("sample-free/folio.properties");
		// The appended serverVersion and the later modified time make the next update report the
		// folio as updatable. After UpdateTransaction, it is no longer updatable.
		Files.write(properties, "serverVersion=2\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
		properties.toFile().setLastModified(System.currentTimeMillis() + 5000);
		_page.run("LibraryUpdateTransaction", "");
		assertNotNull(_page.await(FREE, "\"isUpdatable\":true"));
		String id = _page.run("UpdateTransaction", ",\"folio\":\"sample-free\"");
		assertNotNull(_page.find(tx(id), "\"state\":400"));
		assertNotNull(_page.await(FREE, "\"isUpdatable\":false"));
	}

	@Test
	public void archiveRemovesTheDownloadedContent() throws Exception {
		download();
		String id = _page.run("ArchiveTransaction", ",\"folio\":\"sample-free\"");
		assertNotNull(_page.find(tx(id), "\"state\":400"));
		assertNotNull(_page.find(FREE, "\"isViewable\":false"));
		assertNotNull(_page.await(FREE, "\"isDownloadable\":true,\"state\":200"));
	}

	@Test
	public void anUnpaidPurchaseEndsInAnErrorAndTheFolioStaysForSale() throws Exception {
		StandInBillingService.putProductForTests("sample.priced.issue", "inapp", "Priced Sample Issue", "", 1990000, "USD");
		_page.run("LibraryUpdateTransaction", "");
		String id = _page.add("PurchaseTransaction", ",\"folio\":\"sample-priced\"");
		_page.transaction(id, "start");
		// The result is not checked: if no request comes, screen is null and the next lines fail.
		AppRun.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(_page.activity).getLastIntentSenderRequest() != null;
			}
		}, 20000);
		// the store's purchase screen answers: not paid
		ShadowActivity.IntentSenderRequest screen = shadowOf(_page.activity).getLastIntentSenderRequest();
		Instrumentation.ActivityResult result = StandInBillingService.purchaseResultForTests();
		// The activity receives the billing service's purchase result under the request's own
		// code, as if the store screen had answered.
		shadowOf(_page.activity).callOnActivityResult(screen.requestCode, result.getResultCode(), result.getResultData());

		assertNotNull(_page.await(ALL, "\"remove\":\"" + id + "\""));
		assertNotNull(_page.find(tx(id), "\"error\":{\"code\":-210}"));
		// The folio passes through state 101, then returns to purchasable in state 100.
		assertNotNull(_page.find(PRICED, "\"state\":101"));
		assertNotNull(_page.find(PRICED, "\"isPurchasable\":true,\"state\":100"));
	}

	@Test
	public void signInWithWrongCredentialsIsRefused() throws Exception {
		String id = _page.run("UserSigninTransaction", ",\"username\":\"reader@example.com\",\"password\":\"wrong\"");
		// A wrong password ends in error code -150, and no authenticated state reaches the page.
		assertNotNull(_page.find(tx(id), "\"error\":{\"code\":-150}"));
		assertNull(_page.find("authenticationService", "\"isUserAuthenticated\":true"));
	}

	@Test
	public void signInThenSignOutReachTheAuthenticationService() throws Exception {
		_page.run("UserSigninTransaction", ",\"username\":\"reader@example.com\",\"password\":\"reader-pass\"");
		assertNotNull(_page.await("authenticationService", "\"isUserAuthenticated\":true,\"userName\":\"reader@example.com\""));
		_page.run("UserSignoutTransaction", "");
		assertNotNull(_page.await("authenticationService", "\"isUserAuthenticated\":false"));
	}

	@Test
	public void folioInfoFindsTheFolioOfAProduct() throws Exception {
		String id = _page.run("FolioInfoTransaction", ",\"productId\":\"sample.priced.issue\"");
		// The product id resolves to a list holding only sample-priced.
		assertNotNull(_page.find(tx(id), "\"state\":400,\"folios\":[\"sample-priced\"]"));
	}
}
