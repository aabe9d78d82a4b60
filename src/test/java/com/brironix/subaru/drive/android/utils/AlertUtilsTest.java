/*
 * Tests the warning shown before a download on a metered network. Setup starts a local server,
 * allows library loading on metered data, launches the library and waits for a cover showing Free.
 * Each test then taps that cover and answers the dialog. Declining must leave the cover as it was.
 * Accepting must download without storing the always-allow preference, and the neutral button must
 * store that preference and download.
 */
package com.brironix.subaru.drive.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.library.CoverView;

import java.util.Arrays;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertUtilsTest {

	/**
	 * Preference key written by the neutral answer. Its absence after a positive answer shows that
	 * a one-off yes is not remembered.
	 */
	private static final String ALLOWED = "download_on_metered_network_allowed";

	private LocalServer _server;
	private SharedPreferences _preferences;
	private CoverView _cover;

	/** The library on a metered network (loaded once allowed) shows the free folio. */
	@Before
	public void startOnAMeteredNetwork() throws Exception {
		_server = AppRun.startServer();
		_preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit writes the value synchronously, before the host is set up and the library
		// launches.
		_preferences.edit().putBoolean("load_library_on_metered_network", true).commit();
		AppRun.setUpHost(true);
		final View screen = AppRun.launch().get().getWindow().getDecorView();
		// The lambda assigns the cover it finds, so _cover is set once the wait succeeds, within
		// 20000 ms.
		assertTrue(AppRun.idleUntil(() -> (_cover = freeCover(screen)) != null, 20000));
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	private static CoverView freeCover(View view) {
		if (view instanceof CoverView && AppRun.visibleTexts(view).contains("Free")) {
			return (CoverView) view;
		}
		// Depth-first search. The loop runs only for a ViewGroup, so a leaf that is not the cover
		// returns null, and the first match in child order wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			CoverView found = freeCover(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the cover and answers the warning. */
	private void tapAndAnswer(int button) throws Exception {
		_cover.performClick();
		// Idling the main looper lets the tap put up its dialog before it is fetched. The second
		// idle lets the answer's effects run before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Mobile Data Connection", AppRun.visibleTexts(warning.getWindow().getDecorView()).get(0));
		warning.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean installed() {
		return AppRun.visibleTexts(_cover).equals(Arrays.asList("Sample Magazine"));
	}

	@Test
	public void aDownloadOnAMeteredNetworkWaitsForTheAnswer() throws Exception {
		tapAndAnswer(DialogInterface.BUTTON_NEGATIVE);
		// This wait is expected to time out: the cover keeps its Free label for 500 ms, so no
		// download started.
		assertFalse(AppRun.idleUntil(() -> !AppRun.visibleTexts(_cover).contains("Free"), 500));

		tapAndAnswer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppRun.idleUntil(this::installed, 20000));
		assertFalse(_preferences.contains(ALLOWED));
	}

	@Test
	public void alwaysDownloadTurnsTheWarningOff() throws Exception {
		tapAndAnswer(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(_preferences.getBoolean(ALLOWED, false));
		assertTrue(AppRun.idleUntil(this::installed, 20000));
	}
}
