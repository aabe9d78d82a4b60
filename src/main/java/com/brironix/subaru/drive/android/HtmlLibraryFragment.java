package com.brironix.subaru.drive.android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brironix.subaru.drive.android.analytics.TrackerServiceUtils;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.utils.PreferencesService;

import javax.inject.Inject;

/**
 * A fragment that hosts the HTML Library View.
 */
public class HtmlLibraryFragment extends Fragment {

    @Inject
    SettingsService _settingsService;

    @Inject
    PreferencesService _preferencesService;

    @Inject
    TrackerServiceUtils _trackerServiceUtils;

    public HtmlLibraryFragment() {
        // Inject all dependencies
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // We want to retain the fragment instance between config changes.
		// The onCreate method won't be called upon a config change, so
		// we can expect going forward all lifecycle methods but onCreate
		// will be called upon reattachment.
		setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public void onResume() {
		super.onResume();
		Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
		// A null setting means the key is absent, and the prompt is skipped.
		if (showOptInDialog != null && showOptInDialog) {
			Boolean useAnalytics = _preferencesService.getBoolean(R.string.analytics_preference_key);
			// Null means the user has never answered, so the prompt appears only until a choice is
			// stored.
			if (useAnalytics == null) {
				_trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
			}
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.html_library_fragment, container, false);
    }
}
