package com.brironix.subaru.drive.android.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brironix.subaru.drive.android.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Wrapper around Android's static methods for getting SharedPreferences.
 */
@Singleton
public class SharedPreferencesFactory {
    @Inject
    public SharedPreferencesFactory() {}

    /**
     * Wrapper around <code>Context.getSharedPreferences(String, int)</code>
     * @param name name of shared preferences
     * @param mode Operating mode
     * @return Handle to shared preferences
     */
    public SharedPreferences getSharedPreferences(final String name, final int mode) {
        // Uses the application context, so the preferences are tied to the app rather than to any
        // single Activity.
        return MainApplication.getAppContext().getSharedPreferences(name, mode);
    }

    /**
     * Wrapper around <code>PreferenceManager.getDefaultSharedPreferences(Context)</code>
     * @return Handle to shared preferences
     */
    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager() {
        // Returns the app-wide default preferences file.
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }
}
