package com.brironix.subaru.drive.android.jsapi;

import android.app.Activity;
import android.app.Application;
import android.content.res.AssetManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.StandInBillingService;
import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.library.HtmlLibraryView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Acts as a page's script on the JavaScript bridge. The publisher's library page is not shipped,
 * and Robolectric reads assets only from the resource apk that aapt builds from src/main/assets:
 * open() writes a test-only asset package holding assets/library/index.html and adds it to the
 * app's AssetManager (addAssetPath, as the platform adds a split's assets), so that AssetUtils
 * finds the page in the asset list and the launcher activity shows the HTML library. The script's
 * calls reach the bridge's out(json) on a bridge thread; what the app loads back into the web view
 * is recorded by Recorder (tests name it in @Config(shadows)).
 */
public final class LibraryPage {

	static final String BRIDGE = "window.pageBridge";

	public final Activity activity;
	public final WebView view;
	public final String api;
	/** The launched activity's controller (open() only). */
	public ActivityController<Activity> controller;
	final JsApiMediator _bridge;
	private String _id;
	private int _ids = 0;

	public LibraryPage(Activity activity, WebView view, String api) {
		this.activity = activity;
		this.view = view;
		this.api = api;
		_bridge = (JsApiMediator) ((ShadowWebView) Shadow.extract(view)).getJavascriptInterface("_adobedps_native_bridge");
	}

	/** A copy of the sample library, for a server whose folios a test changes. */
	public static Path copyLibrary() throws IOException {
		Path library = Files.createTempDirectory("library");
		Path sample = AppRun.SAMPLE_LIBRARY.toPath();
		for (Path path : (Iterable<Path>) Files.walk(sample)::iterator) {
			Files.copy(path, library.resolve(sample.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		return library;
	}

	/** The library page: the app shows it in place of the native library. */
	public static LibraryPage open() throws Exception {
		return open("library", HtmlLibraryView.class);
	}

	/**
	 * The store (selling nothing), the page (assets/folder/index.html) in a test
	 * asset package, then the app from its launcher; returns the page in the given web view, its
	 * handshake done.
	 */
	public static LibraryPage open(String folder, Class<? extends WebView> viewType) throws Exception {
		StandInBillingService.resetForTests();
		Application app = RuntimeEnvironment.getApplication();
		File apk = File.createTempFile("library-page", ".apk");
		apk.deleteOnExit();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("assets/" + folder + "/index.html"));
		zip.write("<html><body><script src=\"library.js\"></script></body></html>".getBytes("UTF-8"));
		zip.close();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), apk.getPath());
		ActivityController<Activity> controller = AppRun.launch();
		Activity activity = controller.get();
		LibraryPage page = new LibraryPage(activity, find(activity.getWindow().getDecorView(), viewType), "LibraryAPI");
		page.controller = controller;
		page.handshake("page");
		page.await("transactionManager", "");
		return page;
	}

	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The page's handshake: where its bridge object is, then its API is ready under the page's id. */
	public void handshake(String id) throws Exception {
		_id = id;
		send("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"" + BRIDGE + "\"}}");
		send("{\"event\":{\"type\":\"" + api + "Ready\",\"version\":\"1.1\",\"id\":\"" + id + "\"}}");
	}

	/** An action as the page's services send it. */
	public void action(String action, String path, String data) throws Exception {
		send("{\"event\":{\"type\":\"" + api + "Actions\",\"actions\":[{\"action\":\"" + action + "\",\"path\":\""
				+ path + "\",\"data\":" + data + "}]}}");
	}

	/** A service method call. */
	public void call(String service, String method, String args) throws Exception {
		action("call", service, "{\"method\":\"" + method + "\"" + args + "}");
	}

	/** The page's transaction manager adds a transaction; returns its id. */
	public String add(String type, String props) throws Exception {
		String id = _id + "-" + (++_ids);
		action("add", "transactionManager._allTransactions", "{\"type\":\"" + type + "\",\"id\":\"" + id + "\"" + props + "}");
		return id;
	}

	/** Calls a method (start, pause, resume, cancel) of a transaction. */
	public void transaction(String id, String method) throws Exception {
		action("call", "transactionManager._allTransactions['" + id + "']", "{\"method\":\"" + method + "\"}");
	}

	/** Adds and starts a transaction, then waits for its removal; returns its id. */
	public String run(String type, String props) throws Exception {
		String id = add(type, props);
		transaction(id, "start");
		if (await("transactionManager._allTransactions", "\"remove\":\"" + id + "\"") == null) {
			throw new AssertionError(type + " " + id + " was not removed: " + messages());
		}
		return id;
	}

	/** Calls out(json) from a bridge thread, as the web view does for a page's script. */
	public void send(final String json) throws Exception {
		final Throwable[] failure = new Throwable[1];
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					_bridge.out(json);
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		}, "JavaBridge");
		thread.start();
		thread.join();
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	/** The messages the app sent the page so far, in order, each with its path. */
	public List<JSONObject> messages() throws JSONException {
		List<JSONObject> messages = new ArrayList<JSONObject>();
		String prefix = "javascript:" + BRIDGE + ".input(";
		for (String url : ((Recorder) Shadow.extract(view)).urls) {
			if (url.startsWith(prefix)) {
				JSONArray inputs = new JSONArray(url.substring(prefix.length(), url.lastIndexOf(",'")));
				for (int i = 0; i < inputs.length(); i++) {
					messages.add(inputs.getJSONObject(i));
				}
			}
		}
		return messages;
	}

	/** The first message sent so far to the path whose text holds the part, or null. */
	public JSONObject find(String path, String part) throws JSONException {
		for (JSONObject message : messages()) {
			if (path.equals(message.optString("path")) && message.toString().contains(part)) {
				return message;
			}
		}
		return null;
	}

	/** Waits for a message to the path whose text holds the part; returns it, or null. */
	public JSONObject await(final String path, final String part) throws Exception {
		AppRun.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws JSONException {
				return find(path, part) != null;
			}
		}, 20000);
		return find(path, part);
	}

	/** Records every URL the app loads into a web view. */
	@Implements(WebView.class)
	public static class Recorder extends ShadowWebView {
		public final List<String> urls = new CopyOnWriteArrayList<String>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			super.loadUrl(url);
			urls.add(url);
		}
	}
}
