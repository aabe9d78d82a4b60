/*
 * Drives the library screen through LibraryRun. Each test starts the app against a library folder,
 * looks up the sample-free folio, and acts on its cover by tap, overflow menu or dialog button. It
 * then waits for the folio model and the cover's visible texts to settle. Downloads are held with
 * holdParts or observed with watchOperations, whose handlers run on the operation's thread. Tests
 * that rewrite the library use a temporary copy, so the sample folder stays unchanged.
 */
package com.brironix.subaru.drive.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import com.brironix.subaru.drive.android.folioview.FolioActivity;
import com.brironix.subaru.drive.android.library.operation.FolioDownloadProgress;
import com.brironix.subaru.drive.android.library.operation.Operation;
import com.brironix.subaru.drive.android.library.operation.OperationState;
import com.brironix.subaru.drive.android.model.Folio;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The library screen's jobs against the stand-in folio server. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryFragmentTest {

	private LibraryRun run;
	private Folio free;

	@After
	public void stopServer() {
		run.stop();
	}

	private void start(File library) throws Exception {
		run = new LibraryRun(library);
		free = run.folio("sample-free");
	}

	private void waitForCover(final String... texts) throws Exception {
		// Compares the exact ordered list of texts, so an extra or missing label fails. The wait
		// goes through LibraryRun.waitFor, up to 20 seconds.
		LibraryRun.waitFor(() -> AppRun.visibleTexts(run.cover(free)).equals(Arrays.asList(texts)));
	}

	private void downloadFree() throws Exception {
		run.cover(free).performClick();
		// Waits for both the installed flag and the end of the state-changing operation, so later
		// steps start from a folio at rest.
		LibraryRun.waitFor(() -> free.isInstalled() && free.getCurrentStateChangingOperation() == null);
	}

	private static Notification notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads notification id 0. The pause test expects null here once no notification is
		// posted.
		return shadowOf(manager).getNotification(0);
	}

	private static String notificationText(String extra) {
		// String.valueOf turns a missing extra into the text "null" rather than throwing.
		return String.valueOf(notification().extras.getCharSequence(extra));
	}

	private static void press(int button) {
		// Presses a button of the most recently created alert dialog, whichever one that is.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	@Test
	public void refreshListsTheCoversWithTitleNumberAndFree() throws Exception {
		start(AppRun.SAMPLE_LIBRARY);
		// The content description also carries the issue name, while the cover's visible texts
		// hold only the title and the price label.
		assertEquals("Sample Magazine Free Sample Issue Free", run.cover(free).getContentDescription());
		waitForCover("Sample Magazine", "Free");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void coverPreviewShowsAndComesFromTheDiskCacheTheSecondTime() throws Exception {
		start(AppRun.SAMPLE_LIBRARY);
		Callable<Boolean> previewShown = () -> {
			ImageView image = (ImageView) run.cover(free).findViewById(R.id.cover_view_preview);
			return image.isShown() && image.getDrawable() != null;
		};
		LibraryRun.waitFor(previewShown);

		// The screen closes (clearing the memory cache), the server goes, and the screen opens again.
		run.controller.pause().stop().destroy();
		run.stop();
		// Only activity is replaced; cover() reads from it, so later lookups search the new
		// screen.
		run.activity = AppRun.launch().get();
		LibraryRun.waitFor(previewShown);
	}

	@Test
	public void freeFolioDownloadsWithProgressAndNotificationThenIsViewableThenInstalled() throws Exception {
		start(AppRun.SAMPLE_LIBRARY);
		// The parts after the first (the priority part that makes the folio viewable) wait.
		CountDownLatch rest = run.holdParts(free, 1);
		run.cover(free).performClick();
		// Only the first part can finish while the rest are held, so the folio becomes viewable
		// but not installed.
		LibraryRun.waitFor(free::isViewable);
		assertFalse(free.isInstalled());
		waitForCover("Sample Magazine", "Downloading");
		assertTrue(run.cover(free).findViewById(R.id.cover_view_progress).isShown());
		assertEquals("Sample Magazine Free Sample Issue", notificationText(Notification.EXTRA_TITLE));
		// Tapping a viewable folio that is still downloading opens the reader, and the intent
		// names the folio by its id.
		run.cover(free).performClick();
		Intent opened = shadowOf(run.activity).getNextStartedActivity();
		assertEquals(FolioActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("sample-free", opened.getStringExtra("folioId"));

		// Releasing the latch lets the held part handlers return, so the remaining parts can
		// finish.
		rest.countDown();
		LibraryRun.waitFor(() -> free.isInstalled() && free.getCurrentStateChangingOperation() == null);
		assertEquals("Download complete", notificationText(Notification.EXTRA_TEXT));
		waitForCover("Sample Magazine");
	}

	@Test
	public void downloadCanBePausedAndCancelled() throws Exception {
		start(AppRun.SAMPLE_LIBRARY);
		// Holding from index 0 keeps even the first part waiting, so the download is still running
		// when the cancel item is chosen.
		CountDownLatch parts = run.holdParts(free, 0);
		run.cover(free).performClick();
		// Read right after the tap, so the operation can still be checked after cancelling clears
		// it from the folio.
		Operation<?> download = free.getCurrentStateChangingOperation();
		waitForCover("Sample Magazine", "Downloading");
		run.chooseFromCoverMenu(free, R.id.cancel_download);
		// Released only after the menu choice. The choice alone pauses the download and asks for
		// confirmation.
		parts.countDown();
		assertEquals(OperationState.PAUSED, download.getState());
		assertEquals(Arrays.asList("Are you sure you want to cancel this download?", "No", "Yes"), LibraryRun.alertTexts());
		waitForCover("Sample Magazine", "Paused");
		// While paused, no download notification is posted.
		assertNull(notification());

		press(DialogInterface.BUTTON_POSITIVE);
		waitForCover("Sample Magazine", "Free");
		assertEquals(OperationState.CANCELLED, download.getState());
		assertNull(free.getCurrentStateChangingOperation());
		assertFalse(free.isInstalled());
	}

	@Test
	public void updateIsOfferedAndRunsWhenTheServerVersionRises() throws Exception {
		// Uses a temporary copy, because this test rewrites a folio's properties file.
		start(LibraryRun.copyOfSampleLibrary());
		downloadFree();
		File properties = new File(run.library, "sample-free/folio.properties");
		String metadata = new String(Files.readAllBytes(properties.toPath()), "UTF-8");
		Files.write(properties.toPath(), metadata.replace("serverVersion=1", "serverVersion=2").getBytes("UTF-8"));
		// Sets the file's modification time 2 seconds ahead, so it differs from the time seen
		// before even if the rewrite fell within the same second.
		properties.setLastModified(System.currentTimeMillis() + 2000);

		// Pausing and resuming the screen makes it read the library again and see serverVersion=2.
		run.controller.pause().resume();
		waitForCover("Sample Magazine", "Update available");
		run.cover(free).performClick();
		assertEquals("An update of this issue is available. Update it now?", LibraryRun.alertTexts().get(0));
		final AtomicBoolean beyondTotal = new AtomicBoolean();
		// Added after the dialog is shown but before Yes, so it catches the update operation. It
		// flags any progress whose downloaded bytes pass the total.
		run.watchOperations(free, (Operation<FolioDownloadProgress> update) -> {
			if (update.getProgress().getBytesDownloaded() > update.getProgress().getTotalBytes()) {
				beyondTotal.set(true);
			}
		});
		press(DialogInterface.BUTTON_POSITIVE);
		LibraryRun.waitFor(() -> free.getCurrentStateChangingOperation() == null && free.getInstalledVersion() == 2);
		assertFalse(beyondTotal.get());
		assertTrue(free.isInstalled());
		waitForCover("Sample Magazine");
	}

	@Test
	public void archiveReturnsTheFolioToNotDownloaded() throws Exception {
		start(AppRun.SAMPLE_LIBRARY);
		downloadFree();
		File root = free.getRoot();
		// No confirmation is pressed here; the cover returns to Free from the menu choice alone.
		run.chooseFromCoverMenu(free, R.id.delete_folio);
		waitForCover("Sample Magazine", "Free");
		assertFalse(free.isInstalled());
		assertFalse(root.exists());
		assertTrue(free.canDownload());
	}

	@Test
	public void lostServerDuringADownloadShowsTheConnectivityError() throws Exception {
		start(AppRun.SAMPLE_LIBRARY);
		// Stops the server at the first DOWNLOADING progress, which LibraryRun says comes after
		// the manifest and before any part, so part requests fail.
		run.watchOperations(free, (Operation<FolioDownloadProgress> download) -> {
			if (download.getProgress().getState() == FolioDownloadProgress.State.DOWNLOADING) {
				run.server.stop();
			}
		});
		run.cover(free).performClick();
		LibraryRun.waitFor(() -> LibraryRun.alertTexts().contains("No network connection. Please check your connection and try again."));
		// After the failure the download is paused, not cancelled, and the folio stays
		// uninstalled.
		waitForCover("Sample Magazine", "Paused");
		assertFalse(free.isInstalled());
	}
}
