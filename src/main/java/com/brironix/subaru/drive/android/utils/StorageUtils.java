/*
 * Keeps a list of storage locations and the user's selected volume, and reports changes through a
 * signal. The list holds the app's external files directory, then a writable app directory on each
 * secondary-storage path. The selected volume id and capacity are cached in memory and saved in a
 * private preferences file. While an activity is resumed, a broadcast receiver listens for media
 * being mounted or removed and rebuilds the list each time; it is unregistered on pause. The list
 * is rebuilt and the signal fired after each media event, and the signal also fires when the saved
 * selected id changes.
 */
package com.brironix.subaru.drive.android.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageUtils implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Inject
    public StorageUtils(final SharedPreferencesFactory sharedPreferencesFactory, final BackgroundExecutor executor,
            final SignalFactory signalFactory, final ActivityLifecycleService activityLifecycleService) {

        // The handler fields are already set here, because Java runs field initializers before the
        // constructor body.
        activityLifecycleService.getActivityResumedSignal().add(this._activityResumedHandler);
        activityLifecycleService.getActivityPausedSignal().add(this._activityPausedHandler);

        this._sharedPreferences = sharedPreferencesFactory.getSharedPreferences(STORAGE_PREFS_NAME, Context.MODE_PRIVATE);
        this._sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // The signal field is final, so it must be assigned in the constructor. Both
        // refreshLocations and the preference listener dispatch through it.
        this._storageChangedSignal = signalFactory.createSignal();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences pref, final String key) {
        // Only the selected-id key raises the storage-changed signal; a change to the capacity key
        // does not.
        if (key.equals(SELECTED_ID_PREF)) {
            this._storageChangedSignal.dispatch(null);
        }
    }

    public Signal<Void> getStorageChangedSignal() {
        return this._storageChangedSignal;
    }

    public void setSelectedLocationVolumeId(final String selectedId) {

        // Writes only when the value changes, but a null cache always writes. Saving the id
        // triggers onSharedPreferenceChanged, which fires the storage-changed signal, and apply
        // saves asynchronously.
        if (this._selectedId == null || !this._selectedId.equals(selectedId)) {

            this._selectedId = selectedId;

            final SharedPreferences.Editor editor = this._sharedPreferences.edit();
            if (selectedId != null) {
                editor.putString(SELECTED_ID_PREF, selectedId);
            } else {
                editor.remove(SELECTED_ID_PREF);
            }
            editor.apply();
        }
    }

    public String getSelectedLocationVolumeId() {
        if (this._selectedId == null) {
            // The cache is filled lazily from preferences, with "internal" as the value when
            // nothing has been saved.
            this._selectedId = this._sharedPreferences.getString(SELECTED_ID_PREF, "internal");
        }
        return this._selectedId;
    }

    public void setSelectedLocationCapacity(final Long selectedCapacity) {

        if (this._selectedCapacity == null || !this._selectedCapacity.equals(selectedCapacity)) {

            this._selectedCapacity = selectedCapacity;

            final SharedPreferences.Editor editor = this._sharedPreferences.edit();
            if (selectedCapacity != null) {
                editor.putLong(SELECTED_CAPACITY_PREF, selectedCapacity);
            } else {
                editor.remove(SELECTED_CAPACITY_PREF);
            }
            editor.apply();
        }
    }

    public long getSelectedLocationCapacity() {
        if (this._selectedCapacity == null) {
            // The default is 0 when no capacity has been saved, and the value is unboxed to a
            // primitive long on return.
            this._selectedCapacity = this._sharedPreferences.getLong(SELECTED_CAPACITY_PREF, 0);
        }
        return this._selectedCapacity;
    }

    public synchronized List<StorageLocation> getLocations() {
        // The list is built on the first call. After that the same list object is returned, and
        // refreshLocations clears and refills it in place, so callers holding it see later
        // changes.
        if (this._locations == null) {
            refreshLocations();
        }

        return this._locations;
    }

    public synchronized StorageLocation getLocation(final String volumeId) {

        StorageLocation result = null;

        // Returns the first location with a matching volume id, or null. Objects.equal treats two
        // null ids as equal.
        for (final StorageLocation location : getLocations()) {
            final String locationVolumeId = location.getVolumeId();
            if (Objects.equal(locationVolumeId, volumeId)) {
                result = location;
                break;
            }
        }

        return result;
    }

    public List<File> getExternalStorageDirs() {
        final List<String> dirAttrs = new ArrayList<>();
        final List<File> storageDirs = new ArrayList<>();

        final String secondaryStorageStr = this._deviceUtils.getEnv("SECONDARY_STORAGE");
        if (!Strings.isNullOrEmpty(secondaryStorageStr)) {
            // SECONDARY_STORAGE may list several paths separated by the path separator. For
            // example, "/a:/b" together with EXTERNAL_STORAGE2 "/c" gives three entries.
            dirAttrs.addAll(Arrays.asList(secondaryStorageStr.split(File.pathSeparator)));
        }
        final String externalStorage2Str = this._deviceUtils.getEnv("EXTERNAL_STORAGE2");
        if (!Strings.isNullOrEmpty(externalStorage2Str)) {
            dirAttrs.add(externalStorage2Str);
        }
        for (final String dirAttr : dirAttrs) {

            final File externalStorageDir = this._fileUtils.createFile(dirAttr);

            // Each candidate becomes <dir>/Android/data/<applicationId>/files, the app-specific
            // folder on that volume.
            File dataDir = this._fileUtils.buildPath(externalStorageDir, "Android", "data",
                    this._deviceUtils.getApplicationId(), "files");
            dataDir = this._fileUtils.ensureDirExists(dataDir);

            if (this._deviceUtils.isPrimaryUser() && this._fileUtils.canWriteCompat(dataDir)) {
                storageDirs.add(dataDir);
            } else {
                // A null placeholder keeps exactly one result per environment path, in order.
                // Callers must skip nulls, as refreshLocations does.
                storageDirs.add(null);
            }
        }

        return storageDirs;
    }

    private void monitorStorage() {

        final IntentFilter filter = new IntentFilter();

        //-- Used to detect plugging in of storage devices
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);

        //-- Used to detect unplugging of storage devices 
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);

        // Media broadcasts carry file: URIs, so the filter needs this data scheme; without it
        // these intents would not match.
        filter.addDataScheme("file");

        this._context.registerReceiver(this._storageReceiver, filter);

        // Rebuilds right away, because storage may have changed while the receiver was
        // unregistered.
        refreshLocations();
    }

    private void stopMonitoringStorage() {
        try {
            this._context.unregisterReceiver(this._storageReceiver);
        } catch (final IllegalArgumentException e) {
            //-- Ignore. Thrown if receiver is not currently registered.
        }
    }

    private synchronized void refreshLocations() {

        if (this._locations == null) {
            // The list object is reused rather than replaced, so references handed out by
            // getLocations stay current.
            this._locations = new ArrayList<>();
        }

        this._locations.clear();

        //-- Start with the app's external files directory
        final File internalStorageDir = MainApplication.getAppContext().getExternalFilesDir(null);
        if (internalStorageDir != null) {
            this._locations.add(this._storageLocationFactory.createStorageLocation(internalStorageDir));
        }

        //-- Add any locations in the external storage directories
        for (final File externalStorageDir : getExternalStorageDirs()) {
            if (externalStorageDir != null) {
                final StorageLocation storageLocation = this._storageLocationFactory
                        .createStorageLocation(externalStorageDir);
                if (storageLocation != null) {
                    this._locations.add(storageLocation);
                }
            }
        }

        //-- Now check if selected location exists in list, if not add so user can still see it even
        //   though it has been removed
        final String selectedVolumeId = getSelectedLocationVolumeId();
        // _locations is already non-null here, so getLocation's call to getLocations does not
        // start a second rebuild.
        final StorageLocation selectedLocation = getLocation(selectedVolumeId);
        if (selectedLocation == null) {
            // When the selected volume is absent, a placeholder is built from the saved id and
            // capacity so the selection stays visible.
            this._locations.add(this._storageLocationFactory.createStorageLocation(
                    selectedVolumeId, getSelectedLocationCapacity()));
        }

        this._storageChangedSignal.dispatch(null);
    }

    //-- Injected Members
    //--------------------------

    @Inject
    StorageLocationFactory _storageLocationFactory;

    @Inject
    FileUtils _fileUtils;

    @Inject
    DeviceUtils _deviceUtils;

    //-- Private Members
    //-------------------------

    private static final String STORAGE_PREFS_NAME = "StoragePrefs";

    private static final String SELECTED_ID_PREF = "selectedStorageId";

    private static final String SELECTED_CAPACITY_PREF = "selectedStorageCapacity";

    private List<StorageLocation> _locations = null;

    /**
     * This is the application context read once at construction. It is used to register and
     * unregister the storage receiver.
     */
    Context _context = MainApplication.getAppContext();

    private String _selectedId = null;

    private Long _selectedCapacity = null;

    private SharedPreferences _sharedPreferences = null;

    private BroadcastReceiver _storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            DpsLog.d(DpsLogCategory.UTILS, "Storage intent: %s for %s", intent.getAction(), intent.getData());
            // Each mount, removal, bad-removal or shared event rebuilds the whole list, then fires
            // the storage-changed signal.
            refreshLocations();
        }
    };

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(final Activity arg) {
            monitorStorage();
        }

    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(final Activity arg) {
            stopMonitoringStorage();
        }
    };

    private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

}
