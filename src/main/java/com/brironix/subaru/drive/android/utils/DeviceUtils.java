package com.brironix.subaru.drive.android.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Process;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.SupportedOrientations;
import com.brironix.subaru.drive.android.model.Orientation;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A series of utility functions related to the device itself.
 */
@Singleton
public class DeviceUtils {

	private static final String DEVICE_ID_FILE = "DevicePrefs";
	private static final String DEVICE_ID_KEY = "deviceId";

	@Inject SharedPreferencesFactory _sharedPreferencesFactory;
	
	@Inject Resources _resources;
	
	private MemoryProfile _memoryProfile = null;

	// The unique ID for this device (cached to avoid repeated computation)
	private String _id = null;

	/**
	 * The properties that contain version information for this app (like Project version,
	 * the build number and the GIT hash).
	 */
	private Properties _versionProperties = null;
	
	private Dimension _portraitDisplaySpace = null;
	private Dimension _landscapeDisplaySpace = null;

	@Inject public DeviceUtils() { }
	
	/**
	 * Provides a random ID for the current device, stored in shared preferences.  This caches
	 * the value so that it is not computed each time.
	 * 
	 * @return A unique string for this device.
	 */
	public synchronized String getDeviceId() {
		if (_id == null) {
			// The ID lives in its own preference file, so clearing other preferences does not
			// change it.
			SharedPreferences sharedPrefs = _sharedPreferencesFactory.getSharedPreferences(DEVICE_ID_FILE, Context.MODE_PRIVATE);
			_id = sharedPrefs.getString(DEVICE_ID_KEY, null);
			if (_id == null) {
				// Didn't find the value in preferences, create a new one
				_id = UUID.randomUUID().toString();
				// Store it so the same ID is used in the future.
				SharedPreferences.Editor edit = sharedPrefs.edit();
				edit.putString(DEVICE_ID_KEY, _id);
				// apply writes in the background; the cached _id is used from here on even if the
				// write has not finished yet.
				edit.apply();
			}
		}
		
		return _id;
	}
	
	/**
	 * Builds a device name from the manufacturer and model, omitting the manufacturer
	 * if the model already starts with it.
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
		String model = Build.MODEL.toLowerCase(Locale.US);
		// Compared in lower case, so model "Nexus 5" with manufacturer "LGE" gives "lge nexus 5".
		return (model.startsWith(manufacturer) ? model : (manufacturer + " " + model));
	}
	
	/**
	 * Gets the current orientation of the device.
	 * 
	 * @return the current device orientation. Possible values are
	 *         Orientation.PORTRAIT or Orientation.LANDSCAPE.
	 */
	public Orientation getCurrentOrientation() {
		Dimension s = getUsableScreenDimensions();
		// A square screen counts as portrait.
		if (s.width > s.height) {
			return Orientation.LANDSCAPE;
		}
		else {
			return Orientation.PORTRAIT;
		}
	}

	/**
	 * Determines the device's default orientation (the one in which it was
	 * designed to be used, not necessarily its current orientation). On most
	 * devices, this will be portrait, but some are in landscape by default.
	 * 
	 * @return the default orientation.
	 */
	public Orientation getDefaultOrientation() {
		Configuration config = _resources.getConfiguration();
		int rotation = getCurrentRotation();

		// If the screen is landscape at rotation 0 or 180, or portrait at 90 or 270, the natural
		// orientation of the device is landscape.
		if ((((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT))) {
			return Orientation.LANDSCAPE;
		}
		return Orientation.PORTRAIT;
	}
	
	/**
	 * Determines the device's current rotation based on the default window display.
	 *
	 * @return the current device rotation (one of the {@link Surface} ROTATION_ values).
	 */
	public int getCurrentRotation() {
		return ((WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	}

	/**
	 * Locks the device's screen orientation to the desired orientation(s).
	 * Possible values are: PORTRAIT_ONLY, LANDSCAPE_ONLY and BOTH.
	 * 
	 * @param activity
	 *            the activity for which orientation locking will be requested.
	 *            Must not be null.
	 * @param orientations
	 *            which orientation(s) to lock to.
	 * @param respectManifestLock
	 *            whether or not the attribute
	 *            'android:screenOrientation' in the Activity's
	 *            entry in AndroidManifest.xml should override this call (when
	 *            'true', it will).
	 * @return true if the orientation was requested, false otherwise.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean setRequestedOrientation(Activity activity,
			SupportedOrientations orientations, boolean respectManifestLock) {
		// We're not allowed to be responsible for locking the orientation
		if (respectManifestLock) {
			try {
				ActivityInfo actInfo = activity.getPackageManager()
						.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
				// If the manifest is providing the screen lock, don't call
				// setSOR
				if (actInfo.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
					return false;
				}
			} 
			catch (PackageManager.NameNotFoundException e) {
				// When the manifest cannot be read, the requested orientation is still applied.
				DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Unable to determine whether to lock the screen orientation.");
			}
		}

		// Set up what needs to occur (on the UI thread)
		int requestedOrientation;
		switch (orientations) {
			case LANDSCAPE_ONLY:
				DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to landscape.");
				// USER_LANDSCAPE and USER_PORTRAIT need API 18; older versions use the SENSOR_
				// variants.
				requestedOrientation = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 
										? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE 
										: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			case PORTRAIT_ONLY:
				DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to portrait.");
				requestedOrientation = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 
										? ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT 
										: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
			case BOTH:
				DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Permitting any device orientation.");
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
				break;
			default:
				throw new IllegalArgumentException("Unable to set device orientation to " + orientations);
		}

		// The UI-thread runnable holds only a weak reference, so a pending request does not keep a
		// destroyed activity alive.
		final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
		final int requestedOrientationF = requestedOrientation;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Make sure that the activity is still active
				Activity activity = activityRef.get();
				if (activity != null) {
					activity.setRequestedOrientation(requestedOrientationF);
				}
			}
		});

		return true;
	}
	
	/**
	 * Locks the Activity to the desired orientation (detecting which from the
	 * manifest).
	 * 
	 * @param activity
	 *            the Activity in which the orientation lock will be honored if
	 *            provided in AndroidManifest.xml.
	 */
	public void setOrientationFromManifestLock(Activity activity) {
		try {
			ActivityInfo actInfo = activity.getPackageManager()
					.getActivityInfo(activity.getComponentName(),
							PackageManager.GET_META_DATA);
			// Only SENSOR_LANDSCAPE in the manifest leads to landscape; every other value,
			// including unspecified, locks to portrait.
			if (actInfo.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
				setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
			} 
			else {
				setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
			}
		} 
		catch (PackageManager.NameNotFoundException e) {
			DpsLog.e(DpsLogCategory.LIBRARY_VIEW, "Unable to determine whether to lock the screen orientation.");
		}
	}
	
	/**
	 * Retrieves this app's marketing/version name as reported by the package manager.
	 * @return the marketing version (e.g., "1.1.2" or "2.0").
	 */
	public String getMarketingVersion() {
		String version = "";
		try {
			// versionName can itself be null, so callers can get null even when no exception is
			// thrown.
			version = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0).versionName;
		} 
		catch (PackageManager.NameNotFoundException e) {
			DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
		}
		return version;
	}

	/**
	 * Gets the application's package name.
	 * 
	 * @return the application ID.
	 */
	public String getApplicationId() {
		return MainApplication.getAppContext().getPackageName();
	}

	/**
	 * Creates and returns this specific build's version number. This can then be used to
	 * identify a specific build, as this includes the version of code, the build number and
	 * the GIT commit hash.
	 * 
	 * @return this client's version string.
	 */
	public String getClientVersion() {
		String prjVersion = readVersionProperty("project.version");
		String buildNumber = readVersionProperty("build.number");
		String gitHash = readVersionProperty("git.hash");
		// If readVersionProperty cannot load the file it returns null, and these isEmpty calls
		// then throw NullPointerException.
		if (!prjVersion.isEmpty() && !buildNumber.isEmpty()	&& !gitHash.isEmpty()) {
			return prjVersion + "." + buildNumber + "." + gitHash;
		}

		return "";
	}

	/**
	 * Reads a version property from the version.properties file packaged with
	 * this APK.
	 * @param propertyName the name of the property entry to find.
	 * @return the value of the property, if available, empty string if not, or null
	 *         if the file can't be read.
	 */
	private String readVersionProperty(String propertyName) {
		if (_versionProperties == null) {
			Properties props = new Properties();
			try {
				// If loading fails nothing is cached, so the next call tries again.
				props.load(_resources.openRawResource(R.raw.version));
			} 
			catch (IOException e) {
				DpsLog.e(DpsLogCategory.SETTINGS, e, "Failed to load properties from version.properties");
				return null;
			}
			_versionProperties = props;
		}

		String property = _versionProperties.getProperty(propertyName, "");
		/*
		 * Unreplaced placeholders ("${...}") are not real values.
		 */
		if (property.startsWith("${")) {
			property = "";
		}
		return property;
	}
	
	/**
	 * Retrieves the display size from the metrics of the default display.
	 * It's recommended you measure {@link Activity#findViewById(int)} if you need
	 * precise measurements.
	 * 
	 * @return The usable screen {@link Dimension}.
	 */
	public Dimension getUsableScreenDimensions() {
		final Display display = ((WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// These are the metrics of the default display, which can leave out system decorations, so
		// they can be smaller than the physical screen.
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		return new Dimension(width, height);
	}

	/**
	 * Retrieves the portrait display size.
	 * 
	 * If the current display space is portrait, this returns it. Otherwise, it
	 * looks for a previous portrait screen size. If one has not been set, it
	 * returns the dimensions reversed from landscape.
	 * 
	 * @return The portrait {@link Dimension}.
	 */
	public Dimension getPortraitDisplaySpace() {
		Dimension dim = getUsableScreenDimensions();
		if (getCurrentOrientation() == Orientation.PORTRAIT) {
			// Remembers the real portrait size so it can be returned later while the device is in
			// landscape.
			_portraitDisplaySpace = dim;
		} 
		else if (_portraitDisplaySpace != null) {
			dim = _portraitDisplaySpace;
		} 
		else {
			// Before any portrait size has been seen, the landscape size is swapped; this can be
			// wrong when the system bars take different space in each orientation.
			dim = new Dimension(dim.height, dim.width);
		}

		return dim;
	}

	/**
	 * Retrieves the usable display space in landscape mode.
	 * 
	 * If the current display space is landscape, this returns it. Otherwise, it
	 * looks for a previous landscape screen size. If one has not been set, it
	 * returns the dimensions reversed from portrait.
	 * 
	 * @return The currently configured landscape {@link Dimension}.
	 */
	public Dimension getLandscapeDisplaySpace() {
		Dimension dim = getUsableScreenDimensions();
		if (getCurrentOrientation() == Orientation.LANDSCAPE) {
			// Same caching as the portrait version, used while the device is in portrait.
			_landscapeDisplaySpace = dim;
		} 
		else if (_landscapeDisplaySpace != null) {
			dim = _landscapeDisplaySpace;
		} 
		else {
			dim = new Dimension(dim.height, dim.width);
		}

		return dim;
	}

	/**
	 * Upper bounds in MB for each profile; HIGH has no upper bound.
	 */
	public enum MemoryProfile {
		LOW (180),		// MB
		MEDIUM (240),	// MB
		HIGH (Integer.MAX_VALUE);
		
		private final int _maxMemoryMB;
		private MemoryProfile(int maxMemoryMB) { _maxMemoryMB = maxMemoryMB; }
	}

	/**
	 * Gets the max memory available to the app in MB: the lower of the VM's max
	 * memory and the large memory class, and never below 0.
	 */
	public int getMaxMemory() {
		// Converts bytes to MB with integer division, so a remainder is dropped: 201,326,592 bytes
		// gives 192.
		int dalvikMaxMemoryMB = (int) (Runtime.getRuntime().maxMemory() / 1024L / 1024L);
		int largeMemoryClassMB =  ((ActivityManager)MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass();
		return Math.max(0, Math.min(largeMemoryClassMB, dalvikMaxMemoryMB));
	}
	
	/**
	 * Gets the current heap usage of this app in bytes.
	 */
	public int getCurrentMemoryUsage() {
		// The cast to int overflows if the heap in use goes above about 2 GB.
		return (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
	}

	/**
	 * Determine if this is the owner user or a secondary user. Before API 17
	 * this just returns true.
	 * 
	 * @return true if this is the owner (the primary user)
	 */
	@TargetApi(17)
	public boolean isPrimaryUser() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			UserManager userManager = (UserManager) MainApplication.getAppContext().getSystemService(Context.USER_SERVICE);
			if (userManager != null) {
				// The owner user has serial number 0.
				return userManager.getSerialNumberForUser(Process.myUserHandle()) == 0;
			}
		}
		return true;
	}
	
	/**
	 * Gets the value of the specified environment variable. If it doesn't exist, null is returned.
	 */
	public String getEnv(String name) {
        return System.getenv(name);
	}
	
	/**
	 * Checks to see if this device has a soft navigation bar or not.
	 */
	public boolean hasSoftNavigationBar() {
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
		// A device reporting neither a hardware back key nor a hardware home key is taken to have
		// on-screen navigation.
		return !hasBackKey && !hasHomeKey;
	}
	
	/**
	 * Gets the height of the soft navigation bar on this device. If the system
	 * dimension can't be found, 0 is returned.
	 */
	public int getSoftNavigationBarHeight() {
		int height = 0;
		Resources resources = MainApplication.getAppContext().getResources();
		// Reads a platform-internal dimension by name; a result of 0 means it was not found.
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			height = resources.getDimensionPixelSize(resourceId);
		}
		return height;
	}
	
	/**
	 * Checks to see if we're running in immersive mode, which is only available on devices running KitKat or later.
	 */
	public boolean isImmersiveModeEnabled() {
		// This only checks for API level and a soft navigation bar, not for the immersive flags
		// actually set on a window.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasSoftNavigationBar());
	}
	
}
