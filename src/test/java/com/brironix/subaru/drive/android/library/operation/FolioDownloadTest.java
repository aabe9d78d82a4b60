/*
 * Runs folio downloads through a LibraryRun over a copy of the sample library and checks two ways
 * a download is refused. In one, a part's bytes change on the server after the manifest is read.
 * In the other, a priced folio's entitlement is removed from the server's user file after sign-in.
 * Each test builds its own run, and stopServer stops it after every test.
 */
package com.brironix.subaru.drive.android.library.operation;

import static org.junit.Assert.assertFalse;

import com.brironix.subaru.drive.android.LibraryRun;
import com.brironix.subaru.drive.android.auth.ISignInHandler;
import com.brironix.subaru.drive.android.model.Folio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A download's checks against the stand-in server: the part's md5 and the folio's entitlement. */
@RunWith(RobolectricTestRunner.class)
public class FolioDownloadTest {

	private LibraryRun run;

	@After
	public void stopServer() {
		run.stop();
	}

	/**
	 * Taps the folio's cover, waits until an alert shows the given message, then checks that the
	 * folio was left uninstalled.
	 */
	private void downloadFails(Folio folio, final String message) throws Exception {
		run.cover(folio).performClick();
		LibraryRun.waitFor(() -> LibraryRun.alertTexts().contains(message));
		assertFalse(folio.isInstalled());
	}

	@Test
	public void partThatDoesNotMatchTheManifestsMd5FailsTheDownload() throws Exception {
		run = new LibraryRun(LibraryRun.copyOfSampleLibrary());
		final File page = new File(run.library, "sample-free/free-2/toc.png");
		final AtomicBoolean changed = new AtomicBoolean();
		// Once the manifest is read, the server's copy of a part changes, so what it sends no longer has the md5 it gave.
		run.watchOperations(run.folio("sample-free"), (Operation<FolioDownloadProgress> download) -> {
			// compareAndSet lets only the first DOWNLOADING progress report append the byte, so
			// later reports leave the file alone.
			if (download.getProgress().getState() == FolioDownloadProgress.State.DOWNLOADING && changed.compareAndSet(false, true)) {
				try {
					Files.write(page.toPath(), new byte[1], StandardOpenOption.APPEND);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		downloadFails(run.folio("sample-free"), "A downloaded file was damaged. Please try again.");
	}

	@Test
	public void folioWhoseEntitlementIsWithdrawnIsNotDownloaded() throws Exception {
		run = new LibraryRun(LibraryRun.copyOfSampleLibrary());
		((ISignInHandler) run.activity).signIn("reader@example.com", "reader-pass");
		final Folio priced = run.folio("sample-priced");
		// Waiting until the folio can be downloaded and no state-changing operation runs keeps the
		// entitlement removal from landing before sign-in has settled.
		LibraryRun.waitFor(() -> priced.canDownload() && run.model.getCurrentStateChangingOperation() == null);
		File users = new File(run.library, "users.properties");
		String text = new String(Files.readAllBytes(users.toPath()), "UTF-8");
		// Deleting the entitlement line means the server's user file no longer lists the priced
		// issue for this user when the download checks it.
		Files.write(users.toPath(), text.replace("reader@example.com.entitlements=sample.priced.issue", "").getBytes("UTF-8"));

		downloadFails(priced, "Your right to download this issue could not be verified.");
	}
}
