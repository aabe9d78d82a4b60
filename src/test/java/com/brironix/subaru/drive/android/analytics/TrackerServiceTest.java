/*
 * Follows usage tracking from app start to the hits list of the measurement library's shared
 * instance. The tests clear that list first, then poll it by each hit's events field. Opt-in comes
 * either from writing the tracker preference into the default shared preferences before launch, or
 * from answering the prompt dialog. The TrackerService is read by reflection, and its settings map
 * is changed in place, so the changes act on the instance the app itself uses.
 */
package com.brironix.subaru.drive.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.StandInStores;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.folioview.ReaderRun;
import com.brironix.subaru.drive.android.library.operation.PurchasingRun;
import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Usage tracking from the app's start, with the shipped settings (analytics account
 * sample-analytics, opt-in dialog on): what reaches the measurement library's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {

	/**
	 * Holds a reference to the shared list, so clearing it in the setup method resets the hits
	 * between tests.
	 */
	private final List<Map<String, Object>> _hits = ADMS_Measurement.sharedInstance(null).hits;
	private LocalServer _server;

	@Before
	public void startServerAndHost() throws Exception {
		_hits.clear();
		_server = AppRun.startServer();
		AppRun.setUpHost(false);
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	@Test
	public void appStartReachesMeasurementWhenOptedIn() throws Exception {
		optIn();
		AppRun.launch();

		// The startup hit must name the shipped account last in its comma-separated report suite
		// list.
		Map<String, Object> start = awaitHit("event1");
		assertEquals("App Startup", start.get("appState"));
		assertTrue(((String) start.get("reportSuiteIds")).endsWith(",sample-analytics"));
		assertEquals("App Installation", awaitHit("event3").get("appState"));
	}

	@Test
	public void optInPromptShowsOnceAndItsYesHolds() throws Exception {
		AppRun.launch();
		// On a first launch with no answer stored, the latest dialog is the opt-in prompt.
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(AppRun.visibleTexts(prompt.getWindow().getDecorView()).contains("Help Improve the App"));
		// Nothing is sent while the question is still open.
		assertTrue(_hits.isEmpty());

		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("App Startup", awaitHit("event1").get("appState"));

		AppRun.launch();
		// The second launch shows no new dialog, so the latest dialog is still the first prompt.
		assertSame(prompt, ShadowDialog.getLatestDialog());
		assertTrue(trackerService().getTrackerEnabled());
	}

	@Test
	public void optedOutWithTheQuestionAnsweredNoNothingReachesMeasurement() throws Exception {
		AppRun.launch();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Waits for the prompt to close so the No answer is stored before the next launch; the
		// wait's result is not checked.
		AppRun.idleUntil(() -> !prompt.isShowing(), 5000);

		AppRun.launch();
		assertSame(prompt, ShadowDialog.getLatestDialog());
		TrackerService tracker = trackerService();
		// Each track call returns false while tracking is off.
		assertFalse(tracker.trackFolioDownloadStarted("sample-free", "sample-free", PurchaseType.FREE, null, null));
		assertFalse(tracker.trackFolioContentView(0));
		assertFalse(tracker.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE,
				"sample.priced.issue", "sample-priced", "sample-priced", "$1.99", null, null));
		// Idles a full second on a condition that never holds, giving any stray hit time to arrive
		// before the list is checked empty.
		AppRun.idleUntil(() -> false, 1000);
		assertTrue(_hits.isEmpty());
	}

	@Test
	public void downloadingAndOpeningTheFreeFolioReachMeasurement() throws Exception {
		optIn();
		new ReaderRun().openFreeFolio();

		assertEquals("free", awaitHit("event8").get("eVar18"));
		assertEquals("sample-free", awaitHit("event9").get("eVar11"));
		// A content-view hit carries two events in one comma-joined string, and hit() matches that
		// whole string exactly.
		Map<String, Object> view = awaitHit("event2,event35");
		assertEquals("track", view.get("hitType"));
		assertEquals("Content View | sample-free | Overlays", view.get("appState"));
	}

	@Test
	public void anUnpaidPurchaseAttemptReachesMeasurementWithItsProduct() throws Exception {
		optIn();
		_server.stop(); // the purchasing run starts its own
		PurchasingRun run = new PurchasingRun();
		// Points _server at the purchasing run's server, so the After method stops that one.
		_server = run.server;
		run.cover("$1.99").performClick();
		StandInStores.answerPlayPurchaseScreen(run.activity);

		assertEquals("single;sample.priced.issue.androidStore", awaitHit("event6,purchase").get("products"));
		assertTrue(AppRun.idleUntil(run::purchaseEnded, 10000));
		// Checked only after purchaseEnded holds. The unpaid attempt sent its start hit but no
		// completed-purchase hit.
		assertNull(hit("event7,purchase"));
	}

	@Test
	public void trackingNeedsAnAnalyticsAccountAndTheOptInOnlyWhereTheDialogIsAsked() throws Exception {
		TrackerService tracker = trackerService();
		Field field = SettingsService.class.getDeclaredField("_settings");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, Object> settings = (Map<String, Object>) field.get(tracker._settingsService);
		settings.remove("Analytics/AccountId");
		optIn();
		assertFalse(tracker.getTrackerEnabled());

		// With preferences cleared and the prompt turned off, setTrackerEnabled(false) still
		// leaves tracking on.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		settings.put("Analytics/AccountId", "sample-analytics");
		settings.put("Analytics/ShowOptInDialog", "false");
		tracker.setTrackerEnabled(false);
		assertTrue(tracker.getTrackerEnabled());
	}

	private static void optIn() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.userPrefTrackerEnabled), true).commit();
	}

	/** The app's one TrackerService, as the graph hands it to its users. */
	private static TrackerService trackerService() throws Exception {
		Field field = ExternalIntentHandler.class.getDeclaredField("_trackerService");
		field.setAccessible(true);
		// The handler is made only to read its field, which the class comment takes as the app's
		// one TrackerService.
		return (TrackerService) field.get(new ExternalIntentHandler());
	}

	private Map<String, Object> awaitHit(String events) throws Exception {
		AppRun.idleUntil(() -> hit(events) != null, 10000);
		// The message lists every hit received, to show what did arrive when the expected one is
		// missing.
		assertNotNull("no hit with " + events + " in " + _hits, hit(events));
		return hit(events);
	}

	private Map<String, Object> hit(String events) {
		for (Map<String, Object> hit : _hits) {
			if (events.equals(hit.get("events"))) {
				return hit;
			}
		}
		return null;
	}
}
