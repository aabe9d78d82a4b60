/*
 * Checks that a LibraryUpdateTransaction run from the page makes the app send
 * libraryService.folioMap an "add" message listing the server's folios. It then checks that a
 * second update sends a "remove" message for a folio the server stopped listing. setUp serves a
 * temporary copy of the sample library through LocalServer on the app's server port, then sets up
 * the host. tearDown stops the server.
 */
package com.brironix.subaru.drive.android.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.brironix.subaru.drive.android.AppRun;

import java.nio.file.Path;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The page's libraryService follows the library: folios added, changed and removed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibraryPage.Recorder.class)
public class LibraryApiTest {

	private Path _library;
	private LocalServer _server;

	@Before
	public void setUp() throws Exception {
		// A copy, because the test moves a folio directory out of the served library.
		_library = LibraryPage.copyLibrary();
		_server = LocalServer.start(AppRun.serverPort(), _library.toFile());
		AppRun.setUpHost(false);
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	@Test
	public void libraryUpdatesAddTheServersFoliosAndRemoveTheOnesItDropped() throws Exception {
		LibraryPage page = LibraryPage.open();
		String id = page.run("LibraryUpdateTransaction", "");
		// run returns only after the transaction's removal message, so find can check for the
		// state message already recorded.
		assertNotNull(page.find("transactionManager._allTransactions['" + id + "']", "\"state\":400"));
		// The folios are checked in the order sent: index 0 is sample-free and index 1 is
		// sample-priced.
		JSONArray added = page.find("libraryService.folioMap", "\"add\"").getJSONArray("add");
		assertEquals(2, added.length());
		JSONObject free = added.getJSONObject(0);
		assertEquals("sample-free", free.get("id"));
		assertEquals("Free Sample Issue", free.get("folioNumber"));
		assertEquals("noChargeStore", free.get("broker"));
		assertEquals(200, free.get("state"));
		assertEquals("sample-priced", added.getJSONObject(1).get("id"));

		// the server no longer lists the priced folio
		_library.resolve("sample-priced").toFile().renameTo(_library.resolveSibling(_library.getFileName() + "-dropped").toFile());
		// The directory's modified time is set 5000 ms ahead of now, which is later than any time
		// seen during the first update.
		_library.toFile().setLastModified(System.currentTimeMillis() + 5000);
		page.run("LibraryUpdateTransaction", "");
		// await rather than find, since the remove message may reach the page only after the
		// transaction's own removal.
		JSONObject removed = page.await("libraryService.folioMap", "\"remove\"");
		assertEquals("[\"sample-priced\"]", removed.getJSONArray("remove").toString());
	}
}
