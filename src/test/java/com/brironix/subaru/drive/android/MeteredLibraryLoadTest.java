/*
 * Checks the question the library screen asks before loading on a metered connection. Each test
 * starts the app with the host set up as metered, answers the dialog by one of its three buttons,
 * then reads the fragment's library model and stored preference. The dialog is found by matching
 * its whole visible text list, so its wording and button order are pinned by QUESTION.
 */
package com.brironix.subaru.drive.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.brironix.subaru.drive.android.library.model.LibraryModel;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MeteredLibraryLoadTest {

	/**
	 * Compared with the toString of the visible-text list, so it keeps the list's brackets and ",
	 * " separators, with the title first and the three buttons last.
	 */
	private static final String QUESTION = "[Mobile Data Connection, You are on a mobile data connection. "
			+ "Loading the library may use your data plan., Skip, Always Load, Load Now]";

	private LocalServer _server;
	private ActivityController<Activity> _library;
	private NativeLibraryFragment _fragment;

	/** The app's first start on a metered network. */
	@Before
	public void startOnAMeteredNetwork() throws Exception {
		_server = AppRun.startServer();
		// The true argument is what sets this start apart from the other library tests, which pass
		// false.
		AppRun.setUpHost(true);
		_library = AppRun.launch();
		_fragment = (NativeLibraryFragment) _library.get().getFragmentManager().findFragmentById(R.id.library_fragment);
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	/** Answers the question shown before the library loads. */
	private void answer(int button) throws Exception {
		// Waits up to 5 seconds for the dialog. After the click, the main looper is idled so the
		// answer's effects run before the caller asserts.
		assertTrue(AppRun.idleUntil(() -> question() != null, 5000));
		question().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog question() {
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown.isShowing() && AppRun.visibleTexts(shown.getWindow().getDecorView()).toString().equals(QUESTION)) {
				return (AlertDialog) shown;
			}
		}
		return null;
	}

	private boolean loaded() throws Exception {
		final LibraryModel model = _fragment._libraryModel;
		// Two folios is the count the test expects once the served library has loaded; the wait
		// lasts up to 20 seconds.
		return AppRun.idleUntil(() -> model.getFolios().size() == 2, 20000);
	}

	@Test
	public void anEmptyLibraryOnAMeteredNetworkLoadsOnlyWhenTheUserSaysSo() throws Exception {
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(_fragment._libraryModel.getCurrentStateChangingOperation());
		assertTrue(_fragment._libraryModel.getFolios().isEmpty());

		// Pausing and resuming the screen asks the question again, because Skip stored nothing.
		// After Load Now the preference also stays null, so only Always Load is remembered.
		_library.pause().resume();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(loaded());
		assertNull(_fragment._preferencesService.getBoolean(R.string.preferences_load_library_on_wan));
	}

	@Test
	public void alwaysLoadIsRemembered() throws Exception {
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(loaded());
		assertTrue(_fragment._preferencesService.getBoolean(R.string.preferences_load_library_on_wan));
	}
}
