/*
 * Makes the free sample folio's download fail on a damaged part and checks the client event the
 * app reports to the local test server's logging endpoint. downloadWithADamagedPart edits the
 * server's copy of a part at the first DOWNLOADING report. At the same moment it can drop setting
 * keys, so the app's settings lack those endpoints when the failure is reported. One test reads
 * the fields of the first logged event, and the other drops both endpoints and checks that nothing
 * arrives.
 */
package com.brironix.subaru.drive.android.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.LibraryRun;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.library.operation.FolioDownloadProgress;
import com.brironix.subaru.drive.android.library.operation.Operation;
import com.brironix.subaru.drive.android.model.Folio;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A failed download's client event, sent to the stand-in server's logging endpoint. */
@RunWith(RobolectricTestRunner.class)
public class LoggingServiceTest {

	private LibraryRun run;

	@After
	public void stopServer() {
		run.stop();
	}

	/**
	 * Taps the free folio's cover; once the manifest is read, a part changes on the server (so its md5 no longer
	 * matches) and the settings lose the given endpoints. Returns when the download has failed.
	 */
	private void downloadWithADamagedPart(final String... droppedEndpoints) throws Exception {
		run = new LibraryRun(LibraryRun.copyOfSampleLibrary());
		final Folio free = run.folio("sample-free");
		final AtomicBoolean changed = new AtomicBoolean();
		Field service = LibraryModel.class.getDeclaredField("_settingsService");
		Field settings = SettingsService.class.getDeclaredField("_settings");
		service.setAccessible(true);
		settings.setAccessible(true);
		// The map taken here is the one the library model's private settings service holds, so
		// removing keys from it changes that service's settings.
		final Map<?, ?> values = (Map<?, ?>) settings.get(service.get(run.model));
		run.watchOperations(free, (Operation<FolioDownloadProgress> download) -> {
			// compareAndSet makes the part change and the key removal happen once, on the first
			// DOWNLOADING report only.
			if (download.getProgress().getState() == FolioDownloadProgress.State.DOWNLOADING && changed.compareAndSet(false, true)) {
				try {
					Files.write(new File(run.library, "sample-free/free-2/toc.png").toPath(), new byte[1], StandardOpenOption.APPEND);
					// When no names are given, removeAll with an empty list leaves the settings as
					// they were.
					values.keySet().removeAll(Arrays.asList(droppedEndpoints));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		run.cover(free).performClick();
		LibraryRun.waitFor(() -> LibraryRun.alertTexts().contains("A downloaded file was damaged. Please try again."));
	}

	@Test
	public void aDamagedPartSendsAClientEventToTheLoggingEndpoint() throws Exception {
		downloadWithADamagedPart();

		// Waits until the server has recorded at least one event; the first one is then checked.
		LibraryRun.waitFor(() -> !run.server.getLoggedEvents().isEmpty());
		Map<String, String> event = run.server.getLoggedEvents().get(0);
		assertEquals("sample-free", event.get("issueId"));
		assertEquals("ViewerArticleError", event.get("code"));
		assertEquals("sample-account", event.get("accountId"));
		// The description and data are matched by substring, so other content in them does not
		// affect the test.
		assertTrue(event.get("description").contains("errorType=validate"));
		assertTrue(event.get("data").contains("underlayingReason=MD5Mismatch"));
		assertTrue(event.get("data").contains("articleId=free-2"));
	}

	@Test
	public void withoutALoggingEndpointNorTheFulfillmentOriginNothingIsSent() throws Exception {
		downloadWithADamagedPart("Endpoints/LoggingService", "Endpoints/FulfillmentOrigin");

		// Idles for a second with a condition that never holds, giving a late event time to arrive
		// before the empty check; the result is ignored.
		AppRun.idleUntil(() -> false, 1000);
		assertTrue(run.server.getLoggedEvents().isEmpty());
	}
}
