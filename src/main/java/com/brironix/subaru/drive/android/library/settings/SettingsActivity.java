package com.brironix.subaru.drive.android.library.settings;

import android.os.Bundle;

import com.brironix.subaru.drive.android.utils.DpsActivity;

/**
 * Hosts the app's settings (SettingsFragment), opened from the library's menu and from the
 * JavaScript settings service.
 */
public class SettingsActivity extends DpsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			// android.R.id.content is the activity's root view, so no layout of its own is
			// inflated.
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment())
					.commit();
		}
	}
}
