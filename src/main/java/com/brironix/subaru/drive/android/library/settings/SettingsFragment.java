/*
 * Builds the settings screen from an XML preference resource and adjusts it before display. It
 * removes the analytics preference unless the "Analytics/ShowOptInDialog" setting is true, and
 * removes the storage location preference when no external storage directories exist. After the
 * activity is created, and again on each storage-changed signal, refreshUi rewrites the storage
 * summary and enabled state. Tapping the storage preference opens a single StorageSelectorFragment
 * dialog.
 */
package com.brironix.subaru.drive.android.library.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.StorageLocation;
import com.brironix.subaru.drive.android.utils.StorageUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/** Fragment that contains UI for various app settings that let users change, e.g., storage locations.  */
public class SettingsFragment extends PreferenceFragment {

// ---------------------------------------- Dependencies ----------------------------------------

    @Inject
    SettingsService _settingsService;
    @Inject
    StorageUtils _storageUtils;
    @Inject
    FileUtils _fileUtils;

// ---------------------------------------- Fields ----------------------------------------

    private Preference _analyticsEnabledPreference = null;
    private Preference _storageLocationPreference = null;

// ---------------------------------------- Constructors ----------------------------------------

    public SettingsFragment() {
        // Injection runs in the constructor, so the injected fields are already set when onCreate
        // and refreshUi use them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

// ---------------------------------------- Overridden methods ----------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // Both preferences are looked up by keys held in string resources, so those keys must
        // match the ones in R.xml.preferences.
        _analyticsEnabledPreference = findPreference(this.getResources().getString(R.string.preference_personalization_analytics));
        _storageLocationPreference = findPreference(this.getResources().getString(R.string.preference_storage_storage_location));

        // A missing setting comes back as null and is treated like false, so the analytics
        // preference stays only when the setting is explicitly true.
        Boolean isAnalyticsEnabledSettingsShown = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        if (isAnalyticsEnabledSettingsShown == null || !isAnalyticsEnabledSettingsShown)
            this.getPreferenceScreen().removePreference(_analyticsEnabledPreference);

        // If no external storage available, hide the storage location preference
        if (_storageUtils.getExternalStorageDirs().isEmpty()) {
            this.getPreferenceScreen().removePreference(_storageLocationPreference);
        }

        // The handler is added here and removed in onDestroy; refreshUi guards on
        // isAdded for dispatches that arrive while the fragment is detached.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onDestroy() {
        _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first refresh happens here. Later refreshes come only from the storage-changed
        // handler.
        refreshUi();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == _storageLocationPreference) {
            // The tag check stops a second selector dialog from stacking on repeated taps.
            // executePendingTransactions commits the show at once, so a quick second tap already
            // finds the tag.
            if (getFragmentManager().findFragmentByTag("storageSelectorFragmentTag") == null) {
                StorageSelectorFragment fragment = new StorageSelectorFragment();
                fragment.show(getFragmentManager(), "storageSelectorFragmentTag");
                getFragmentManager().executePendingTransactions();
            }
        }

        // Returning false for every click leaves the default preference handling in place.
        return false;
    }

// ---------------------------------------- Private methods ----------------------------------------

    private void refreshUi() {
        if (!isAdded()) {
            return;
        }

        // If the selected volume ID maps to no location, the summary and enabled state keep their
        // previous values.
        StorageLocation storageLocation = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
        if (storageLocation == null) {
            return;
        }

        // Set the storage location preference descriptive text
        if (storageLocation.isInternal()) {
            _storageLocationPreference.setSummary(R.string.storage_internal);
        }
        else {
            if (storageLocation.canWrite()) {
                // The pair returned by getReadableFileSize fills the two format arguments of the
                // storage_external string with its first and second values.
                _storageLocationPreference.setSummary(
                        String.format(getResources().getString(R.string.storage_external),
                                _fileUtils.getReadableFileSize(storageLocation.getTotalBytes()).first,
                                _fileUtils.getReadableFileSize(storageLocation.getTotalBytes()).second)
                );
            } else {
                _storageLocationPreference.setSummary(R.string.storage_external_readonly);
            }
        }

        // enable/disable storage preference
        List<File> availableExternalStorageDirs = _storageUtils.getExternalStorageDirs();
        // Every null entry is dropped from the returned list, so only real directories count in
        // the check below.
        availableExternalStorageDirs.removeAll(Collections.singleton(null));
        // An external location that is still selected keeps the preference enabled even when the
        // list is empty. For example, with zero external directories and a non-internal location,
        // the expression is false || true, which is true.
        _storageLocationPreference.setEnabled(availableExternalStorageDirs.size() > 0 || !storageLocation.isInternal());
    }

// ---------------------------------------- Members ----------------------------------------

    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void o) {
            // Each storage-changed dispatch re-reads the selected location and redraws the
            // preference state.
            refreshUi();
        }
    };
}
