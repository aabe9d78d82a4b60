package com.brironix.subaru.drive.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {

	private static void assertLibraryScreen(final Activity activity) throws Exception {
		assertTrue(activity instanceof LibraryActivity);
		assertTrue(activity.getFragmentManager().findFragmentByTag("libraryFragmentTag") instanceof NativeLibraryFragment);
		// The sample title arrives from the server on background threads, so the main looper is
		// driven for up to 20 seconds until it shows.
		assertTrue(AppRun.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppRun.visibleTexts(activity.getWindow().getDecorView()).contains("Sample Magazine");
			}
		}, 20000));

		// With these settings: no Amazon subscription, no folio filter, and the debug items always go.
		Menu menu = shadowOf(activity).getOptionsMenu();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				items.add(menu.getItem(i).getTitle().toString());
			}
		}
		// Only visible items count, and their order must match the menu's.
		assertEquals(Arrays.asList("Sign In", "Settings", "Privacy Policy", "About"), items);
	}

	@Test
	public void launcherStartShowsTheLibraryScreenAndASecondStartInTheSameJvmDoesToo() throws Exception {
		LocalServer server = AppRun.startServer();
		try {
			AppRun.setUpHost(false);
			ActivityController<Activity> first = AppRun.launch();
			assertLibraryScreen(first.get());
			// The first activity is taken through to destroy before the application starts again.
			first.pause().stop().destroy();

			// The application starts again in this JVM, as it does for every test.
			RuntimeEnvironment.getApplication().onCreate();
			assertLibraryScreen(AppRun.launch().get());
		} finally {
			// Stopping the server in finally frees its port even when an assertion fails.
			server.stop();
		}
	}
}
