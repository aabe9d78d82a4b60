package com.brironix.subaru.drive.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Runs the app as Android would on this machine: the device's network and the store's billing
 * service are the host's part; the folio server is the stand-in on the loopback port that the
 * app's settings name. Then the launcher activity starts through the package manager.
 */
public final class AppRun {

	/**
	 * A relative path, resolved against the test run's working directory.
	 */
	public static final File SAMPLE_LIBRARY = new File("stubs/sample-library");

	private AppRun() {
	}

	/** Starts the stand-in folio server on the port the settings point at. */
	public static LocalServer startServer() throws IOException {
		return LocalServer.start(serverPort(), SAMPLE_LIBRARY);
	}

	/** The loopback port of the folio server, as the app's settings name it. */
	public static int serverPort() throws IOException {
		try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.application_settings)) {
			Matcher origin = Pattern.compile("<FulfillmentOrigin>http://127\\.0\\.0\\.1:(\\d+)/").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			// Settings that point anywhere but this machine fail the run instead of reaching
			// another server.
			if (!origin.find()) {
				throw new IOException("The settings name no folio server on this machine");
			}
			return Integer.parseInt(origin.group(1));
		}
	}

	/**
	 * The device is on Wi-Fi (or a metered mobile network), its storage is mounted, and the store's
	 * billing service binds, selling the sample catalogue.
	 */
	public static void setUpHost(boolean metered) {
		Application app = RuntimeEnvironment.getApplication();
		loadGraphicsOnMainThread(app);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A metered run reports a connected mobile network; otherwise it reports Wi-Fi.
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				metered ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(network);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(StandInBillingService.bindIntent(),
				new ComponentName(StandInBillingService.STORE_PACKAGE, StandInBillingService.class.getName()),
				new StandInBillingService(app));
		StandInStores.stock(SAMPLE_LIBRARY);
		File storage = app.getExternalFilesDir(null);
		ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
		// Every block is free and available, so the app's storage checks pass.
		ShadowStatFs.registerStats(storage, 100000, 100000, 100000);
		// a device's heap, from which the reader budgets its pages (Robolectric's default is 16 MB)
		ShadowSystemProperties.override("dalvik.vm.heapsize", "256m");
	}

	/**
	 * The native graphics runtime (GraphicsMode NATIVE) sets itself up on first use, which must be on
	 * the main thread, as it is on a device, before the app decodes cover files on its worker threads.
	 */
	private static void loadGraphicsOnMainThread(Application app) {
		try {
			File file = File.createTempFile("pixel", ".png", app.getCacheDir());
			OutputStream out = new FileOutputStream(file);
			try {
				Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			BitmapFactory.decodeFile(file.getPath());
			// The file only served to trigger the runtime's setup, so the delete result is not
			// checked.
			file.delete();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Launches the manifest's MAIN/LAUNCHER activity, as the home screen does. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class comes from the manifest's launch intent, so the test follows
		// whichever activity the manifest names.
		Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and to visible.
		return (ActivityController<Activity>) Robolectric.buildActivity(activity, launch).setup();
	}

	/** Lets the main looper and the app's background threads run until the condition holds. */
	public static boolean idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			// idleFor advances the main looper's clock by 100 ms. The real sleep gives the
			// background threads time. With 20000 ms this makes at most 400 rounds.
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** The texts of the shown text views under a view, in layout order. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// A hidden view's whole subtree is skipped, even children that are themselves visible.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
