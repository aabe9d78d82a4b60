package com.brironix.subaru.drive.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.brironix.subaru.drive.android.library.CoverView;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.library.operation.FolioDownloadProgress;
import com.brironix.subaru.drive.android.library.operation.Operation;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.ContentImpl;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.PropertyChange;
import com.brironix.subaru.drive.android.signal.Signal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import localserver.LocalServer;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The library screen of a started app, against the stand-in server serving a library folder (a copy
 * of the sample library when a test changes it). The device's storage is mounted and has room.
 */
public final class LibraryRun {

	public final File library;
	public LocalServer server;
	public ActivityController<Activity> controller;
	public Activity activity;
	public LibraryModel model;
	/** Handlers the app's signals hold weakly. */
	private final List<Object> handlers = new ArrayList<Object>();

	/**
	 * Starts the server before the app, so the library's first load reaches it. Returns only once
	 * folios are listed and no state-changing operation is running.
	 */
	public LibraryRun(File library) throws Exception {
		this.library = library;
		server = LocalServer.start(AppRun.serverPort(), library);
		AppRun.setUpHost(false);
		controller = AppRun.launch();
		activity = controller.get();
		model = ((NativeLibraryFragment) activity.getFragmentManager().findFragmentByTag("libraryFragmentTag"))._libraryModel;
		// Fails after 20 seconds of idling if the library has not loaded.
		waitFor(() -> !model.getFolios().isEmpty() && model.getCurrentStateChangingOperation() == null);
	}

	/**
	 * Hands each progress of the owner's next state-changing operations (a folio's download, a
	 * part's download) to the handler, on the operation's thread. A folio download's first progress
	 * in state DOWNLOADING comes once its manifest is read, before any part.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void watchOperations(ContentImpl<?> owner, final Signal.Handler<? extends Operation<?>> progressHandler) {
		Signal.Handler<List<PropertyChange>> changeHandler = changes -> {
			for (PropertyChange change : changes) {
				// Only an operation starting counts. A change to null, when an operation ends,
				// fails the instanceof test and is skipped.
				if (change.getPropertyName().equals("currentStateChangingOperation") && change.getNewValue() instanceof Operation) {
					((Operation) change.getNewValue()).getProgressSignal().add(progressHandler);
				}
			}
		};
		// Kept here so the weakly held handlers stay reachable for the whole run. Without this,
		// they could be collected mid-test and stop firing.
		handlers.add(changeHandler);
		handlers.add(progressHandler);
		((ContentImpl) owner).getChangedSignal().add(changeHandler);
	}

	/**
	 * Keeps the folio's next download's parts (those of index at least firstIndex) at their first
	 * progress until the returned latch is counted down, as a slow network would.
	 */
	public CountDownLatch holdParts(final Folio folio, final int firstIndex) {
		final CountDownLatch release = new CountDownLatch(1);
		// Guards the part handlers so they are added once, even if the download reports
		// DOWNLOADING again.
		final AtomicBoolean watching = new AtomicBoolean();
		watchOperations(folio, (Operation<FolioDownloadProgress> download) -> {
			if (download.getProgress().getState() == FolioDownloadProgress.State.DOWNLOADING && !watching.getAndSet(true)) {
				for (Article article : folio.getArticles()) {
					if (article.getIndex() >= firstIndex) {
						watchOperations(article, part -> {
							try {
								// Blocks the part's operation thread, not the test's. After 20
								// seconds the part goes on even without release, so a test that
								// never counts down still ends.
								release.await(20, TimeUnit.SECONDS);
							} catch (InterruptedException e) {
								throw new IllegalStateException(e);
							}
						});
					}
				}
			}
		});
		return release;
	}

	/** A copy of the sample library in a temporary folder, for a test that changes it. */
	public static File copyOfSampleLibrary() throws IOException {
		final Path target = Files.createTempDirectory("library");
		final Path source = AppRun.SAMPLE_LIBRARY.toPath();
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// The walk yields the source folder itself first, and the target already exists
				// for it.
				if (!path.equals(source)) {
					// The walk visits parents before children, so each folder is created before
					// its files are copied into it.
					Files.copy(path, target.resolve(source.relativize(path).toString()));
				}
			}
		}
		return target.toFile();
	}

	public void stop() {
		server.stop();
	}

	public Folio folio(String id) {
		return model.getFolios().get(id);
	}

	/** The shown cover whose spoken description names the folio's number. */
	public CoverView cover(Folio folio) {
		for (CoverView cover : covers(activity.getWindow().getDecorView(), new ArrayList<CoverView>())) {
			// The first shown cover whose description contains the number wins.
			if (cover.getContentDescription().contains(folio.getFolioNumber())) {
				return cover;
			}
		}
		throw new AssertionError("No cover for " + folio);
	}

	/**
	 * Depth-first, collecting into found and returning it. Only the view's own visibility is
	 * checked, and children of a hidden cover are still searched.
	 */
	static List<CoverView> covers(View view, List<CoverView> found) {
		if (view instanceof CoverView && view.getVisibility() == View.VISIBLE) {
			found.add((CoverView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				covers(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	/** Taps the cover's overflow button, then the menu item. */
	public void chooseFromCoverMenu(Folio folio, int itemId) {
		cover(folio).findViewById(R.id.cover_view_overflow).performClick();
		// The latest popup is taken, so the click above must have opened it. The listener is
		// called directly instead of tapping the item.
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
	}

	/** The texts of the latest alert dialog while it is shown, else empty. */
	public static List<String> alertTexts() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog stays the latest one, so isShowing tells an open dialog from an
		// answered one.
		return dialog == null || !dialog.isShowing() ? new ArrayList<String>() : AppRun.visibleTexts(dialog.getWindow().getDecorView());
	}

	/**
	 * Fails the test if the condition does not hold within 20 seconds of idling.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		assertTrue(AppRun.idleUntil(condition, 20000));
	}
}
