/*
 * Reads and writes boolean preferences whose keys are string resources, resolved by id through the
 * application context. The default SharedPreferences are fetched lazily from the injected factory
 * on first use and cached for every later call.
 */
package com.brironix.subaru.drive.android.utils;

import android.content.SharedPreferences;

import com.brironix.subaru.drive.android.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreferencesService {
    private SharedPreferences _sharedPreferences = null;
    private SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    public SharedPreferences getSharedPreferences() {
        if (_sharedPreferences == null) {
            _sharedPreferences =
                _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
        }
        return _sharedPreferences;
    }

    public void setBoolean(int id, boolean value) {
        String key = MainApplication.getAppContext().getString(id);
        // apply updates the in-memory values at once and writes to disk in the background, without
        // reporting a failure.
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * Returns null when the key has never been stored, so callers can tell an unset preference
     * from false. The false default is never used because the key is checked first.
     */
    public Boolean getBoolean(int id) {
        Boolean retVal = null;
        String key = MainApplication.getAppContext().getString(id);
        if(getSharedPreferences().contains(key) == true) {
            retVal = Boolean.valueOf(getSharedPreferences().getBoolean(key, false));
        }
        return retVal;
    }

    public boolean getBoolean(int id, boolean defaultValue) {
        String key = MainApplication.getAppContext().getString(id);
        return getSharedPreferences().getBoolean(key, defaultValue);
    }


    public void registerOnChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }
}
