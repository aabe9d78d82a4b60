/*
 * Opens the library screen of the Amazon-store build through PurchasingRun and taps the Subscribe
 * menu item, once with nothing armed and once with the next purchase completed. An unpaid
 * subscription is judged by three things: a PURCHASING log message, the priced cover still
 * showing, and the item still visible. A paid one is judged by the priced folio's cover reading
 * Owned, its subscription entitlement, and the item being hidden.
 */
package com.brironix.subaru.drive.android.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import com.amazon.inapp.purchasing.PurchasingStore;
import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.StandInStores;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The library screen's Subscribe item of the app built for the Amazon store, whose settings name its subscription. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInStores.AmazonBuild.class)
public class SubscribeTest {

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
	public void aSubscriptionEndingUnpaidChangesNothing() throws Exception {
		assertTrue(subscribeOffered());
		shadowOf(_run.activity).clickMenuItem(R.id.subscribe_menu_item);
		// Waits up to 20 seconds for the cancelled-or-failed message among the entries ShadowLog
		// kept under the PURCHASING tag.
		assertTrue(AppRun.idleUntil(() -> ShadowLog.getLogsForTag("PURCHASING").stream()
				.anyMatch(item -> item.msg.equals("Subscription dialog cancelled or failed.")), 20000));
		assertNotNull(_run.cover("$1.99"));
		assertTrue(subscribeOffered());
	}

	@Test
	public void aPaidSubscriptionIsRegisteredAndEntitlesThePricedFolio() throws Exception {
		PurchasingStore.completeNextPurchaseForTests();
		shadowOf(_run.activity).clickMenuItem(R.id.subscribe_menu_item);
		// The visible texts become the failure message if no cover reads Owned within 20 seconds.
		assertTrue(_run.texts().toString(), AppRun.idleUntil(() -> _run.cover("Owned") != null, 20000));
		assertEquals("subscription", _run.folio().getEntitlementType());
		assertFalse(subscribeOffered());
	}

	/**
	 * The item counts as offered only when the options menu has it and it is visible; a missing
	 * item reads as not offered.
	 */
	private boolean subscribeOffered() {
		MenuItem subscribe = shadowOf(_run.activity).getOptionsMenu().findItem(R.id.subscribe_menu_item);
		return subscribe != null && subscribe.isVisible();
	}
}
