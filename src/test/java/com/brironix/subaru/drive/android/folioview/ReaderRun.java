/*
 * Test helpers that take the app from its library to an open reader under Robolectric, then feed
 * the reader touches and slowed network parts. openFreeFolio runs tapCoverToDownload, waits until
 * the found folio is installed, then runs tapCoverToRead. The first tap fills the cover and folio
 * fields that the later steps and returnToLibrary read, so one instance must make these calls in
 * that order. idleUntil advances the main looper in 16 ms steps, draws the current window and
 * polls a condition; tap, swipe and pinch build MotionEvents and end with idle so their effects
 * settle. SlowPart puts an HTTP relay on the app's server port in front of a LocalServer on the
 * next port.
 */
package com.brironix.subaru.drive.android.folioview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.folioview.view.ArticleView;
import com.brironix.subaru.drive.android.library.CoverView;
import com.brironix.subaru.drive.android.model.Folio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the reader as a user would: the library's cover of the free sample folio, then the
 * FolioActivity it starts, with touches in screen coordinates through the activity. The device
 * (mounted storage with free space, a 256 MB heap) and its display (frames drawn while idling) are
 * the host's part.
 */
public final class ReaderRun {

	/**
	 * Set by tapCoverToDownload (library) and tapCoverToRead (reader); returnToLibrary needs both.
	 */
	ActivityController<Activity> library;
	ActivityController<FolioActivity> reader;
	/**
	 * Set by freeCover once a cover with a free folio is found; it stays null until then, and both
	 * taps click it.
	 */
	CoverView cover;
	/**
	 * The same Folio object the cover shows, so tests see its install state and scroll position
	 * change as the app changes them.
	 */
	public Folio folio;

	public static void setUpDevice() {
		AppRun.setUpHost(false);
	}

	/** Launches the library and taps the free folio's cover, which starts its download. */
	void tapCoverToDownload() throws Exception {
		library = AppRun.launch();
		// The covers may fill in after launch, so the whole window is searched again on each idle
		// step, for up to 20 seconds.
		assertTrue(AppRun.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return freeCover(library.get().getWindow().getDecorView());
			}
		}, 20000));
		// This first click starts the download; tapCoverToRead clicks the same cover again once
		// the folio is installed.
		cover.performClick();
	}

	/** Finds the free sample folio's cover among the library's covers. */
	private boolean freeCover(View view) throws Exception {
		if (view instanceof CoverView) {
			// The cover keeps its folio in the private field _folio, so it is read by reflection;
			// a renamed field makes getDeclaredField throw NoSuchFieldException.
			Field field = CoverView.class.getDeclaredField("_folio");
			field.setAccessible(true);
			Folio shown = (Folio) field.get(view);
			// A cover with no folio yet, or a paid one, is skipped, and the search goes on into
			// any children.
			if (shown != null && shown.isFree()) {
				cover = (CoverView) view;
				folio = shown;
				return true;
			}
		}
		// Depth-first in child order: the first free cover wins, and for a view that is not a
		// ViewGroup the loop ends at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (freeCover(((ViewGroup) view).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	/** Taps the cover again, and starts the activity that the tap asked for on the first article's content. */
	FolioActivity tapCoverToRead() throws Exception {
		// Under Robolectric the start this click asks for is only recorded, so the intent is taken
		// from getNextStartedActivity and the reader is built from it by hand.
		cover.performClick();
		// Pause before the reader is set up and stop after, the order the system uses when one
		// activity covers another.
		library.pause();
		reader = Robolectric.buildActivity(FolioActivity.class, shadowOf(library.get()).getNextStartedActivity()).setup();
		library.stop();
		assertTrue(idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The folio's focus index is the article on screen; the wait ends once that
				// article's view holds its ScrollView2D, for up to 10 seconds.
				return hasContent(articleView(reader.get(), folio.getScrollPosition().getFocusIndex()));
			}
		}, 10000));
		return reader.get();
	}

	public FolioActivity openFreeFolio() throws Exception {
		tapCoverToDownload();
		// The download runs in the background, so isInstalled is polled while idling, for up to 20
		// seconds, before the second tap.
		assertTrue(AppRun.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return folio.isInstalled();
			}
		}, 20000));
		return tapCoverToRead();
	}

	/** Back in the library (as after Up): the reader goes away and the library comes to the front. */
	void returnToLibrary() {
		// The reader pauses, the library returns through restart, start and resume, and only after
		// that is the reader stopped and destroyed.
		reader.pause();
		library.restart().start().resume();
		reader.stop().destroy();
	}

	/** Idles the main looper and the background threads, drawing frames, until the condition holds. */
	public static boolean idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		// A 1x1 bitmap is enough to make every view run its draw pass; nothing drawn is read back.
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		// The timeout is wall-clock time while the looper's clock advances 16 ms per step, about
		// one frame; the 5 ms sleep gives background threads real time. A timeout returns false,
		// which callers put inside assertTrue.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			// When no activity is current, nothing is drawn but the condition is still checked.
			Activity activity = MainApplication.getCurrentActivity();
			if (activity != null) {
				activity.getWindow().getDecorView().draw(canvas);
			}
			if (condition.call()) {
				return true;
			}
			Thread.sleep(5);
		}
		return false;
	}

	/**
	 * The condition is always false, so this idles for the full span of real time.
	 */
	public static void idle(long millis) throws Exception {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return false;
			}
		}, millis);
	}

	public static void tap(Activity activity, float x, float y) throws Exception {
		// Down and up share one down time so they form a single gesture; the 50 ms of looper time
		// between them keeps the touch short, and the 500 ms after lets the click run.
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle(500);
	}

	/** A drag in ten steps; a fling lifts at speed, a slow drag rests before lifting. */
	public static void swipe(Activity activity, float x1, float y1, float x2, float y2, boolean fling) throws Exception {
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// Step i moves i tenths of the way: from x1=0 to x2=100 the moves land at 10, 20, ...,
		// 100, so the last move is at the end point, about 100 ms of looper time in all.
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
		}
		// Resting 300 ms at the end point leaves no recent motion for the velocity tracker, so
		// lifting gives no fling.
		if (!fling) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
		// 800 ms of idling lets a snap or fling animation finish before the next step.
		idle(800);
	}

	/** Two fingers around a point, moving apart from one span to another. */
	static void pinch(Activity activity, float x, float y, float fromSpan, float toSpan) throws Exception {
		long down = SystemClock.uptimeMillis();
		// The first finger goes down alone, then the second with pointer index 1 packed into the
		// action's index bits, as a two-finger touch arrives.
		activity.dispatchTouchEvent(pinchEvent(down, MotionEvent.ACTION_DOWN, 1, x, y, fromSpan));
		activity.dispatchTouchEvent(pinchEvent(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, fromSpan));
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// Only the span changes; both fingers stay centred on (x, y).
			activity.dispatchTouchEvent(pinchEvent(down, MotionEvent.ACTION_MOVE, 2, x, y, fromSpan + (toSpan - fromSpan) * i / 10));
		}
		// The second finger lifts first, again with index 1 in the action, then the remaining
		// finger with a one-pointer ACTION_UP.
		activity.dispatchTouchEvent(pinchEvent(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, toSpan));
		activity.dispatchTouchEvent(pinchEvent(down, MotionEvent.ACTION_UP, 1, x, y, toSpan));
		idle(800);
	}

	private static MotionEvent pinchEvent(long down, int action, int pointers, float x, float y, float span) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// Finger 0 sits half the span left of x and finger 1 half the span right, so their
			// distance is the span: x=500 and span=200 put them at 400 and 600.
			coords[i].x = x + (i == 0 ? -span : span) / 2;
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Meta and button state 0, precision 1 on both axes, device 0, no edge flags, from a
		// touchscreen source, with no flags.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/**
	 * A slow network: the stand-in server behind a relay on the app's port, where the download of
	 * one part waits until the test lets it through.
	 */
	static final class SlowPart {
		/**
		 * Opened by the test, or by stop; a held request gives up after 30 seconds and is relayed
		 * anyway.
		 */
		final CountDownLatch gate = new CountDownLatch(1);
		private final LocalServer _server;
		private final HttpServer _relay;

		/**
		 * The relay runs as soon as this returns, holding the app's port and the next one until
		 * stop.
		 */
		SlowPart(final String part) throws IOException {
			// The server takes the port after the app's so the relay can listen on the app's own
			// port.
			_server = LocalServer.start(AppRun.serverPort() + 1, AppRun.SAMPLE_LIBRARY);
			_relay = HttpServer.create(new InetSocketAddress("127.0.0.1", AppRun.serverPort()), 0);
			// A cached pool lets other requests pass while one waits at the gate; the default
			// executor would run handlers on a single thread, so one held request would stall all
			// the rest.
			_relay.setExecutor(Executors.newCachedThreadPool());
			_relay.createContext("/", exchange -> {
				try {
					// Only paths ending in /parts/ plus the given name wait; every other request
					// is relayed at once.
					if (exchange.getRequestURI().getPath().endsWith("/parts/" + part)) {
						gate.await(30, TimeUnit.SECONDS);
					}
					relay(exchange);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} finally {
					// Closing in finally ends each exchange whether it was relayed, interrupted or
					// failed with an IOException.
					exchange.close();
				}
			});
			_relay.start();
		}

		private void relay(HttpExchange exchange) throws IOException {
			// The request's path and query go onto the server's address, and its method, every
			// header value and any body are copied to the new connection.
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + _server.getPort()
					+ exchange.getRequestURI()).openConnection();
			connection.setRequestMethod(exchange.getRequestMethod());
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
				for (String value : header.getValue()) {
					connection.addRequestProperty(header.getKey(), value);
				}
			}
			byte[] body = readAll(exchange.getRequestBody());
			// An empty body opens no output stream.
			if (body.length > 0) {
				connection.setDoOutput(true);
				connection.getOutputStream().write(body);
			}
			int status = connection.getResponseCode();
			// For status 400 and up HttpURLConnection throws from getInputStream, so the error
			// stream is read; it may be null, which readAll turns into an empty array.
			byte[] answer = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				String name = header.getKey();
				// The null key in HttpURLConnection's header map holds the status line; length and
				// transfer encoding are dropped because sendResponseHeaders sets them from the
				// length passed.
				if (name != null && !name.equalsIgnoreCase("Content-Length") && !name.equalsIgnoreCase("Transfer-Encoding")) {
					exchange.getResponseHeaders().put(name, header.getValue());
				}
			}
			// In HttpServer, -1 means no body and 0 would mean chunked, so an empty answer maps to
			// -1 and any other to its exact length.
			exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
			exchange.getResponseBody().write(answer);
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A null stream gives an empty array; any other is read to its end and closed.
			if (in != null) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				in.close();
			}
			return out.toByteArray();
		}

		void stop() {
			// The gate opens first so any held handler is released before the relay stops, then
			// the server behind it stops.
			gate.countDown();
			_relay.stop(0);
			_server.stop();
		}
	}

	/** The view of the article at an index of the folio strip (its view id), or null. */
	public static ArticleView articleView(Activity activity, final int index) {
		// Searches the whole window, matching type and id together; the first match depth-first
		// wins.
		return find(activity.getWindow().getDecorView(), ArticleView.class, index);
	}

	/** True once the article view shows its pages rather than its info view. */
	static boolean hasContent(View articleView) {
		// Any ScrollView2D at any depth under the article view counts; a null view gives false.
		return articleView != null && find(articleView, com.brironix.subaru.drive.android.folioview.view.ScrollView2D.class) != null;
	}

	public static <T extends View> T find(View view, Class<T> type) {
		// View.NO_ID as the id lets any id match.
		return find(view, type, View.NO_ID);
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View view, Class<T> type, int id) {
		// A matching view is returned before its children are searched; null when no view in the
		// tree matches.
		if (type.isInstance(view) && (id == View.NO_ID || view.getId() == id)) {
			return (T) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type, id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
