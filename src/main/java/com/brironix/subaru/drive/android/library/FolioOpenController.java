/*
 * Opens the folio viewer from whichever activity is current, either by folio id or by a bundle
 * file's URI, and decides from a settings flag whether a downloaded folio may open automatically.
 * Because the class is a singleton, that flag is read from settings only once for the app's
 * lifetime.
 */
package com.brironix.subaru.drive.android.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.folioview.FolioActivity;
import com.brironix.subaru.drive.android.model.Folio;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helper class to facilitate the opening of a folio
 */
@Singleton
public class FolioOpenController {

	@Inject SettingsService _settingsService;

	/**
	 * Null means not yet read; after the first canAutoOpenFolio call it holds true or false.
	 */
	private Boolean _autoOpenConfig = null;


	@Inject
	public FolioOpenController() {
	}


	public boolean canAutoOpenFolio(Folio folio) {

		if (_autoOpenConfig == null) {
			_autoOpenConfig = _settingsService.getBoolean("AutoOpenFolioAfterDownload");
			// A missing setting counts as off.
			if (_autoOpenConfig == null) {
				_autoOpenConfig = false;
			}
		}

		return _autoOpenConfig && folio.isViewable();

	}


	public void openFolio(Folio folio) {

		Activity currentActivity = MainApplication.getCurrentActivity();
		// Without a current activity the request is only logged and dropped.
		if (currentActivity != null) {
			Intent intent = new Intent(currentActivity, FolioActivity.class);
			intent.putExtra("folioId", folio.getId());
			// Brings an already running FolioActivity to the front instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			currentActivity.startActivity(intent);
		} else {
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
		}

	}


	public void openFolio(File bundleFile) {

		Activity currentActivity = MainApplication.getCurrentActivity();
		if (currentActivity != null) {
			Intent intent = new Intent(currentActivity, FolioActivity.class);
			Uri uri = Uri.fromFile(bundleFile);
			intent.putExtra("folio_dir", uri);

			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			currentActivity.startActivity(intent);
		} else {
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
		}

	}

}
