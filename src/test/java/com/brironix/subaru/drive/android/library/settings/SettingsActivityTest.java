/*
 * Opens the settings screen from the library's menu and checks its entries: the usage data opt-in
 * box and the storage location chooser. openSettings clicks the menu item, takes the started
 * intent and builds SettingsActivity from it, as Robolectric does not start the next activity by
 * itself. The storage test gives the device a second mounted volume and makes the settings
 * fragment's storage helper report that volume. It then picks the volume and checks that a folio's
 * root lies on it.
 */
package com.brironix.subaru.drive.android.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.StorageUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/** Picks Settings in the library's menu. */
	private static Activity openSettings(Activity library) {
		shadowOf(library).clickMenuItem(R.id.settings_menu_item);
		Intent intent = shadowOf(library).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	private static ListView list(Activity settings) {
		return (ListView) settings.findViewById(android.R.id.list);
	}

	/**
	 * Reads a private field declared on the object's own class; a field inherited from a
	 * superclass is not found, and getDeclaredField throws NoSuchFieldException.
	 */
	private static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	@Test
	public void settingsOpenFromTheLibraryMenu() throws Exception {
		AppRun.setUpHost(false);
		Activity settings = openSettings(AppRun.launch().get());
		// The visible texts, in the order visibleTexts gives them, must be exactly these two.
		assertEquals("[Send usage data, Settings]", AppRun.visibleTexts(settings.getWindow().getDecorView()).toString());
	}

	@Test
	public void optInBoxChangesTheAnalyticsPreference() throws Exception {
		AppRun.setUpHost(false);
		Activity settings = openSettings(AppRun.launch().get());
		shadowOf(list(settings)).performItemClick(0);
		// Idling the main looper runs the work the click posted, so both the box and the stored
		// preference reflect it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((CheckBox) list(settings).getChildAt(0).findViewById(android.R.id.checkbox)).isChecked());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("analytics_opt_in", false));
	}

	@Test
	public void storageChooserListsTheLocationsAndNewDownloadsUseTheChoice() throws Exception {
		// In this file only this test needs the server, to fill the library before settings open;
		// the finally block stops it even when an assertion fails.
		LocalServer server = AppRun.startServer();
		try {
			AppRun.setUpHost(false);
			Activity library = AppRun.launch().get();
			final LibraryModel model = (LibraryModel) field(library.getFragmentManager().findFragmentById(R.id.library_fragment), "_libraryModel");
			// The library must hold folios before the storage change, so the check at the end has
			// a folio to inspect.
			assertTrue(AppRun.idleUntil(() -> !model.getFolios().isEmpty(), 20000));
			Activity settings = openSettings(library);
			// The storage helper's private _deviceUtils is replaced below, so getEnv reports the
			// new volume for SECONDARY_STORAGE and null for any other name.
			StorageUtils storage = ((SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content))._storageUtils;

			// The device gets a second, mounted volume, named as the system names it.
			final File volume = ShadowEnvironment.addExternalDir("sdcard1");
			ShadowEnvironment.setExternalStorageState(volume, Environment.MEDIA_MOUNTED);
			Field deviceUtils = StorageUtils.class.getDeclaredField("_deviceUtils");
			deviceUtils.setAccessible(true);
			deviceUtils.set(storage, new DeviceUtils() {
				@Override
				public String getEnv(String name) {
					return "SECONDARY_STORAGE".equals(name) ? volume.getPath() : null;
				}
			});
			// Settings are closed and opened again, so that the chooser is built after the volume
			// and the replaced helper exist.
			settings.finish();
			settings = openSettings(library);
			// Item 1 is the storage location entry, below the opt-in box at item 0.
			shadowOf(list(settings)).performItemClick(1);

			AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
			final ListView locations = (ListView) shadowOf(chooser).getView();
			// Waits up to 5 seconds for two locations: internal storage and the added volume.
			assertTrue(AppRun.idleUntil(() -> locations.getCount() == 2, 5000));
			List<String> texts = AppRun.visibleTexts(chooser.getWindow().getDecorView());
			// Texts 1 and 3 are the two location labels, and the external one starts with its name
			// and an opening parenthesis.
			assertEquals("Internal storage", texts.get(1));
			assertTrue(texts.get(3).startsWith("External storage ("));
			shadowOf(locations).performItemClick(1);
			shadowOf(Looper.getMainLooper()).idle();

			// The chosen label then shows as the third visible text of the settings list.
			assertEquals(texts.get(3), AppRun.visibleTexts(list(settings)).get(2));
			Folio folio = model.getFolios().values().iterator().next();
			// A folio in the library now has its root on the new volume.
			assertTrue(folio.getRoot().getPath().startsWith(volume.getPath()));
		} finally {
			server.stop();
		}
	}
}
