// Stand-in for the Play store's in-app billing service, a billing service: it sells and owns nothing, and a purchase ends
// cancelled, until a test sets it up. Bound in-process for bindIntent(); the purchase screen's answer is purchaseResultForTests().
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {

	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String STORE_PACKAGE = "com.android.vending";

	private static final int OK = 0;
	private static final int USER_CANCELLED = 1;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_UNAVAILABLE = 4;
	private static final int ITEM_ALREADY_OWNED = 7;

	private static final class Purchase {
		final String type;
		final String data;
		final String signature;

		Purchase(String type, String data, String signature) {
			this.type = type;
			this.data = data;
			this.signature = signature;
		}
	}

	private static final Map<String, JSONObject> _catalogue = new LinkedHashMap<String, JSONObject>();
	private static final Map<String, Purchase> _purchases = new LinkedHashMap<String, Purchase>();
	private static boolean _nextPurchaseSucceeds = false;
	private static boolean _billingAvailable = true;
	private static Instrumentation.ActivityResult _purchaseResult = null;

	private final Context _context;

	public StandInBillingService(Context context) {
		_context = context;
	}

	public static Intent bindIntent() {
		return new Intent(ACTION_BIND).setPackage(STORE_PACKAGE);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only apiVersion 3 gives OK here; the Play service also answers OK for its later billing
		// API versions.
		return _billingAvailable && apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		synchronized (StandInBillingService.class) {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				JSONObject product = _catalogue.get(sku);
				if (product != null && type.equals(product.optString("type"))) {
					details.add(product.toString());
				}
			}
		}
		Bundle result = response(OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		synchronized (StandInBillingService.class) {
			JSONObject product = _catalogue.get(sku);
			if (!_billingAvailable) {
				return response(BILLING_UNAVAILABLE);
			}
			if (product == null || !type.equals(product.optString("type"))) {
				return response(ITEM_UNAVAILABLE);
			}
			if (_purchases.containsKey(sku)) {
				return response(ITEM_ALREADY_OWNED);
			}
			Intent data = new Intent();
			if (_nextPurchaseSucceeds) {
				_nextPurchaseSucceeds = false;
				Map<String, Object> purchase = new LinkedHashMap<String, Object>();
				purchase.put("orderId", "order-" + (_purchases.size() + 1));
				purchase.put("packageName", packageName);
				purchase.put("productId", sku);
				purchase.put("purchaseTime", System.currentTimeMillis());
				purchase.put("purchaseState", 0);
				purchase.put("developerPayload", developerPayload);
				purchase.put("purchaseToken", UUID.randomUUID().toString());
				String purchaseData = new JSONObject(purchase).toString();
				String signature = digest(purchaseData);
				// The product counts as owned from here, when the buy intent is made, so
				// getPurchases lists it and another getBuyIntent gives ITEM_ALREADY_OWNED even if
				// the purchase screen never runs; the Play service records a purchase only once
				// the user completes that screen.
				_purchases.put(sku, new Purchase(type, purchaseData, signature));
				data.putExtra("RESPONSE_CODE", OK);
				data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
				data.putExtra("INAPP_DATA_SIGNATURE", signature);
				_purchaseResult = new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
			} else {
				data.putExtra("RESPONSE_CODE", USER_CANCELLED);
				_purchaseResult = new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
			}
		}
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage(STORE_PACKAGE).putExtra("sku", sku);
		Bundle result = response(OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, purchaseScreen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Every owned item of the type comes in one answer and no INAPP_CONTINUATION_TOKEN is put,
		// so continuationToken is ignored; the Play service may split a long list and return that
		// token for the next call.
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		synchronized (StandInBillingService.class) {
			for (Map.Entry<String, Purchase> purchase : _purchases.entrySet()) {
				if (type.equals(purchase.getValue().type)) {
					skus.add(purchase.getKey());
					data.add(purchase.getValue().data);
					signatures.add(purchase.getValue().signature);
				}
			}
		}
		Bundle result = response(OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	/** For tests: the store sells this product (type "inapp" or "subs"). */
	public static synchronized void putProductForTests(String productId, String type, String title, String description,
			long priceAmountMicros, String priceCurrencyCode) {
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
		format.setCurrency(Currency.getInstance(priceCurrencyCode));
		Map<String, Object> product = new LinkedHashMap<String, Object>();
		product.put("productId", productId);
		product.put("type", type);
		product.put("price", format.format(priceAmountMicros / 1000000.0));
		product.put("price_amount_micros", priceAmountMicros);
		product.put("price_currency_code", priceCurrencyCode);
		product.put("title", title);
		product.put("description", description);
		_catalogue.put(productId, new JSONObject(product));
	}

	/** For tests: the next buy intent for a product that is sold and not owned is paid and succeeds. */
	public static synchronized void completeNextPurchaseForTests() {
		_nextPurchaseSucceeds = true;
	}

	/** For tests: the store's billing is unavailable on the device (or available again). */
	public static synchronized void setBillingAvailableForTests(boolean available) {
		_billingAvailable = available;
	}

	/** For tests: what the store's purchase screen returns for the last buy intent, to hand to onActivityResult. */
	public static synchronized Instrumentation.ActivityResult purchaseResultForTests() {
		return _purchaseResult;
	}

	/** For tests: the store sells and owns nothing again. */
	public static synchronized void resetForTests() {
		_catalogue.clear();
		_purchases.clear();
		_nextPurchaseSucceeds = false;
		_purchaseResult = null;
		_billingAvailable = true;
	}

	private static Bundle response(int responseCode) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", responseCode);
		return bundle;
	}

	// The stand-in holds no signing key: the signature is the data's SHA-256 digest, Base64 encoded
	private static String digest(String data) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
