/*
 * Runs the started app's library screen through PurchasingRun and taps the priced folio's cover to
 * buy it. The purchase goes through Play billing by default, or through the Amazon store where a
 * test's config adds the Amazon build shadow. Tests arm the store to complete or refuse the next
 * purchase before tapping. The outcome is judged from the PurchasingException logged under the
 * OPERATIONS tag and from the cover's detail line, which still shows the price when unpaid and is
 * gone once the folio downloads. Some tests repoint the entitlement endpoint by editing, through
 * reflection, the settings map the app holds.
 */
package com.brironix.subaru.drive.android.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.amazon.inapp.purchasing.PurchasingStore;
import com.android.vending.billing.StandInBillingService;
import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.StandInStores;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.entitlement.EntitlementService;
import com.brironix.subaru.drive.android.library.model.LibraryViewModel;
import com.brironix.subaru.drive.android.library.operation.exceptions.PurchasingException;
import com.brironix.subaru.drive.android.persistence.UpgradeHelper;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Buying the priced folio from its cover on the library screen, in the Play store and in the Amazon store. */
@RunWith(RobolectricTestRunner.class)
public class FolioPurchaseTest {

	private PurchasingRun _run;

	@Before
	public void startLibrary() throws Exception {
		_run = new PurchasingRun();
	}

	@After
	public void stopServer() {
		_run.server.stop();
	}

	@Test
	public void aPlayPurchaseEndingUnpaidLeavesTheFolioPriced() throws Exception {
		tapPricedCover();
		StandInStores.answerPlayPurchaseScreen(_run.activity);
		// With no completed purchase armed, the Play flow is expected to end with a user-cancelled
		// response.
		assertUnpaid("USER_CANCELLED");
	}

	@Test
	public void aPaidPlayPurchaseRegistersTheReceiptAndTheFolioDownloads() throws Exception {
		// Armed before the tap, so the purchase the tap starts is answered as paid.
		StandInBillingService.completeNextPurchaseForTests();
		tapPricedCover();
		StandInStores.answerPlayPurchaseScreen(_run.activity);
		assertDownloadedWith("receipt");
	}

	@Test
	@Config(shadows = StandInStores.AmazonBuild.class)
	public void anAmazonPurchaseEndingUnpaidLeavesTheFolioPriced() throws Exception {
		tapPricedCover();
		// The Amazon flow has no purchase screen to answer here; with nothing armed, it is
		// expected to end in an ERROR response.
		assertUnpaid("ERROR");
	}

	@Test
	@Config(shadows = StandInStores.AmazonBuild.class)
	public void aPaidAmazonPurchaseRegistersTheReceiptAndTheFolioDownloads() throws Exception {
		PurchasingStore.completeNextPurchaseForTests();
		tapPricedCover();
		assertDownloadedWith("receipt");
	}

	@Test
	public void whenPlayBillingIsUnavailableThePurchaseSaysSo() throws Exception {
		StandInBillingService.setBillingAvailableForTests(false);
		tapPricedCover();
		assertUnpaid("BILLING_UNAVAILABLE");
		assertTrue(PurchasingRun.alerts("In-app purchases are not available on this device."));
		// No purchase screen may have been launched: the activity must have received no
		// IntentSender request.
		assertNull(shadowOf(_run.activity).getLastIntentSenderRequest());
	}

	@Test
	@Config(shadows = StandInStores.AmazonBuild.class)
	public void anItemTheStoreNoLongerSellsIsNotBought() throws Exception {
		// After the reset, the test expects the store to answer ITEM_UNAVAILABLE for the priced
		// item.
		PurchasingStore.resetForTests();
		tapPricedCover();
		assertUnpaid("ITEM_UNAVAILABLE");
	}

	@Test
	public void aReceiptTheEntitlementServiceRefusesLeavesTheFolioNotEntitled() throws Exception {
		StandInBillingService.completeNextPurchaseForTests();
		tapPricedCover();
		// Waits for the billing service to hold its purchase result, so the signature can be
		// replaced before the purchase screen's answer is delivered; the forged signature must
		// make confirmation fail.
		assertTrue(AppRun.idleUntil(() -> StandInBillingService.purchaseResultForTests() != null, 20000));
		StandInBillingService.purchaseResultForTests().getResultData().putExtra("INAPP_DATA_SIGNATURE", "forged");
		StandInStores.answerPlayPurchaseScreen(_run.activity);
		assertUnpaid("PURCHASING_EXCEPTION");
		assertTrue(PurchasingRun.alerts("The purchase could not be confirmed."));
	}

	@Test
	public void aReceiptNotRegisteredWhileTheEntitlementServiceWasUnreachableIsRegisteredByTheNextLibraryUpdate() throws Exception {
		// The map edited here is the one the app holds. put returns the previous origin so it can
		// be restored later, and the new origin uses the port after the test server's.
		Map<String, Object> settings = settings();
		// The entitlement service is out of reach while the purchase is confirmed, then back.
		Object origin = settings.put("Endpoints/EntitlementOrigin", "http://127.0.0.1:" + (AppRun.serverPort() + 1) + "/entitlement");
		StandInBillingService.completeNextPurchaseForTests();
		tapPricedCover();
		StandInStores.answerPlayPurchaseScreen(_run.activity);
		assertTrue(AppRun.idleUntil(() -> PurchasingRun.alerts("Your right to download this issue could not be verified."), 20000));
		// While registration cannot reach the service, the folio's entitlement type reads
		// UNSYNCED; it must become receipt only after the later library update.
		assertEquals("UNSYNCED", _run.folio().getEntitlementType());

		// Restoring the origin that put returned earlier points the entitlement endpoint back at
		// the test server.
		settings.put("Endpoints/EntitlementOrigin", origin);
		_run.controller.pause().resume(); // back in the app, the library updates
		assertTrue(AppRun.idleUntil(() -> "receipt".equals(_run.folio().getEntitlementType()), 20000));
		// The cover is found by its Paused detail line; cover returns null when no view has that
		// description, which would throw here.
		_run.cover("Paused").performClick();
		assertDownloadedWith("receipt");
	}

	@Test
	public void aReregistrationTheEntitlementServiceCannotAnswerKeepsTheDevicesTicket() throws Exception {
		// Reads the entitlement service out of the UpgradeHelper held by the app's graph, through
		// its private field.
		Field service = UpgradeHelper.class.getDeclaredField("_entitlementService");
		service.setAccessible(true);
		EntitlementService entitlement = (EntitlementService) service.get(MainApplication.getApplication().getApplicationGraph().get(UpgradeHelper.class));
		String ticket = entitlement.getTicket();
		assertNotNull(ticket);
		// As after an upgrade from an old version, with the entitlement service out of reach.
		entitlement.queueReregisterDevice();
		// The origin is moved only after the reregistration is queued, and the ticket read
		// afterwards must still equal the one read before.
		settings().put("Endpoints/EntitlementOrigin", "http://127.0.0.1:" + (AppRun.serverPort() + 1) + "/entitlement");
		assertEquals(ticket, entitlement.getTicket());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> settings() throws Exception {
		// Walks from the graph's LibraryViewModel to its settings service and returns the very map
		// object held in that service's private field, so a put changes it in place.
		Field service = LibraryViewModel.class.getDeclaredField("_settingsService");
		Field values = SettingsService.class.getDeclaredField("_settings");
		service.setAccessible(true);
		values.setAccessible(true);
		return (Map<String, Object>) values.get(service.get(MainApplication.getApplication().getApplicationGraph().get(LibraryViewModel.class)));
	}

	private void tapPricedCover() {
		_run.cover("$1.99").performClick();
	}

	/** The purchase operation failed with the store's response, and the cover still offers the folio at its price. */
	private void assertUnpaid(String storeResponse) throws Exception {
		// Waits up to 20 seconds for both a logged PurchasingException and the folio to have no
		// state-changing operation.
		assertTrue(AppRun.idleUntil(() -> failure() != null && _run.purchaseEnded(), 20000));
		// The exception's text must contain the store response name, such as USER_CANCELLED; the
		// same text serves as the assertion message.
		assertTrue(failure().toString(), failure().toString().contains(storeResponse));
		assertNotNull(_run.cover("$1.99"));
		assertTrue(_run.folio().canPurchase());
	}

	private static Throwable failure() {
		// Returns the first PurchasingException in the OPERATIONS log, or null; any other
		// throwables logged under that tag are skipped.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OPERATIONS")) {
			if (item.throwable instanceof PurchasingException) {
				return item.throwable;
			}
		}
		return null;
	}

	private void assertDownloadedWith(String entitlementType) throws Exception {
		// If the folio does not install within 20 seconds, the visible texts become the failure
		// message.
		assertTrue(_run.texts().toString(), AppRun.idleUntil(() -> _run.folio().isInstalled(), 20000));
		assertEquals(entitlementType, _run.folio().getEntitlementType());
		// No view may carry the description with an empty detail, that is, the title followed by a
		// single space.
		assertNull(_run.cover(""));
	}
}
