package com.brironix.subaru.drive.android;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.res.Resources;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingStore;
import com.android.vending.billing.StandInBillingService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The app stores as the host has them: the Play and Amazon store stand-ins sell the catalogue shipped with the sample
 * library (store.properties), the Play store's purchase screen answers the activity that opened it, and an app built
 * for the Amazon store reads settings that name it.
 */
public final class StandInStores {

	private StandInStores() {
	}

	/** Both stores sell the library's catalogue and own nothing. */
	public static void stock(File library) {
		// Both stores are reset first, so products and purchases from an earlier test are gone.
		StandInBillingService.resetForTests();
		PurchasingStore.resetForTests();
		Properties catalogue = new Properties();
		try (InputStream input = new FileInputStream(new File(library, "store.properties"))) {
			catalogue.load(input);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (String productId : catalogue.stringPropertyNames()) {
			// Each value holds five comma-separated fields: type, price in micros, currency code,
			// then two texts given to both stores. The limit of 5 keeps commas inside the last
			// field.
			String[] product = catalogue.getProperty(productId).split(",", 5);
			long micros = Long.parseLong(product[1]);
			// The US locale fixes the format's symbol placement and separators; the currency comes
			// from the catalogue. For example, 1990000 micros in USD formats as "$1.99".
			NumberFormat price = NumberFormat.getCurrencyInstance(Locale.US);
			price.setCurrency(Currency.getInstance(product[2]));
			StandInBillingService.putProductForTests(productId, product[0], product[3], product[4], micros, product[2]);
			// Only the type "subs" becomes a subscription on the Amazon side; every other type
			// becomes an entitlement.
			PurchasingStore.putItemForTests(productId, product[0].equals("subs") ? Item.ItemType.SUBSCRIPTION : Item.ItemType.ENTITLED,
					product[3], product[4], price.format(micros / 1000000.0));
		}
	}

	/** The Play store's purchase screen, opened by the app, hands its result back to the activity. */
	public static void answerPlayPurchaseScreen(Activity activity) throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		// Waits for the app to launch the purchase screen's intent sender.
		if (!AppRun.idleUntil(() -> shadow.getLastIntentSenderRequest() != null, 20000)) {
			throw new AssertionError("The store's purchase screen was not opened");
		}
		Instrumentation.ActivityResult result = StandInBillingService.purchaseResultForTests();
		// The result is delivered with the request code the app used, so the app routes it to its
		// purchase handling.
		shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, result.getResultCode(), result.getResultData());
	}

	/**
	 * The app built for the Amazon store (mvn -Pamazon) in a run of the default build: it reads the settings that the
	 * Amazon build ships, which name the Amazon marketplace and its default subscription.
	 */
	@Implements(Resources.class)
	public static class AmazonBuild extends ShadowResources {

		@RealObject
		Resources _resources;

		@Implementation
		protected InputStream openRawResource(int id) {
			// Every other raw resource goes to the real Resources method. @Direct bypasses this
			// shadow, where a plain call would come back here.
			if (id != R.raw.application_settings) {
				return reflector(ResourcesReflector.class, _resources).openRawResource(id);
			}
			try {
				// Relative path, resolved against the working directory, which must be the project
				// folder.
				return new FileInputStream("src/amazon/res/raw/application_settings.xml");
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	@ForType(Resources.class)
	interface ResourcesReflector {
		@Direct
		InputStream openRawResource(int id);
	}
}
