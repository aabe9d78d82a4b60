// Stand-in for the Amazon in-app purchasing SDK's entry point, a billing service: each request returns an id at once and
// is answered on another thread through the registered observer. It sells and owns nothing until a test sets it up.
package com.amazon.inapp.purchasing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class PurchasingStore {

	public enum PurchaseStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	public interface Observer {
		/** items: the requested items the store sells, or null if the request failed */
		void onItemsResponse(String requestId, List<Item> items);

		/** receipt: only for SUCCESSFUL */
		void onPurchaseResponse(String requestId, String userId, PurchaseStatus status, Receipt receipt);

		/** receipts: the user's owned items, or null if the request failed */
		void onReceiptsResponse(String requestId, String userId, List<Receipt> receipts);
	}

	private interface Answer {
		void send(Observer observer, String requestId);
	}

	/** The one user signed in to the stand-in store */
	public static final String USER_ID = "local-user";

	private static final ExecutorService _executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "PurchasingStore");
			thread.setDaemon(true);
			return thread;
		}
	});

	private static final Map<String, Item> _catalogue = new LinkedHashMap<String, Item>();
	private static final List<Receipt> _receipts = new ArrayList<Receipt>();
	private static boolean _nextPurchaseSucceeds = false;
	private static volatile Observer _observer;

	private PurchasingStore() {
	}

	public static void registerObserver(Observer observer) {
		_observer = observer;
	}

	public static String requestItems(final Collection<String> skus) {
		return request(new Answer() {
			@Override
			public void send(Observer observer, String requestId) {
				List<Item> items = new ArrayList<Item>();
				synchronized (PurchasingStore.class) {
					for (String sku : skus) {
						if (_catalogue.containsKey(sku)) {
							items.add(_catalogue.get(sku));
						}
					}
				}
				observer.onItemsResponse(requestId, items);
			}
		});
	}

	public static String requestPurchase(final String sku) {
		return request(new Answer() {
			@Override
			public void send(Observer observer, String requestId) {
				// A sold, unowned item is FAILED unless a test called
				// completeNextPurchaseForTests; the Amazon store asks the user to buy instead.
				PurchaseStatus status;
				Receipt receipt = null;
				synchronized (PurchasingStore.class) {
					Item item = _catalogue.get(sku);
					if (item == null) {
						status = PurchaseStatus.INVALID_SKU;
					} else if (owns(sku)) {
						status = PurchaseStatus.ALREADY_ENTITLED;
					} else if (!_nextPurchaseSucceeds) {
						status = PurchaseStatus.FAILED;
					} else {
						_nextPurchaseSucceeds = false;
						Item.ItemType type = item.getItemType();
						receipt = new Receipt(sku, type, purchaseToken(sku),
								type == Item.ItemType.SUBSCRIPTION ? new SubscriptionPeriod(new Date(), null) : null);
						if (type != Item.ItemType.CONSUMABLE) {
							_receipts.add(receipt);
						}
						status = PurchaseStatus.SUCCESSFUL;
					}
				}
				observer.onPurchaseResponse(requestId, USER_ID, status, receipt);
			}
		});
	}

	public static String requestReceipts() {
		return request(new Answer() {
			@Override
			public void send(Observer observer, String requestId) {
				List<Receipt> receipts;
				synchronized (PurchasingStore.class) {
					receipts = new ArrayList<Receipt>(_receipts);
				}
				observer.onReceiptsResponse(requestId, USER_ID, receipts);
			}
		});
	}

	/** For tests: the store sells this item. */
	public static synchronized void putItemForTests(String sku, Item.ItemType itemType, String title, String description, String price) {
		_catalogue.put(sku, new Item(sku, itemType, price, title, description));
	}

	/** For tests: the next purchase of an item that is sold and not owned is paid and succeeds. */
	public static synchronized void completeNextPurchaseForTests() {
		_nextPurchaseSucceeds = true;
	}

	/** For tests: the store sells and owns nothing again. */
	public static synchronized void resetForTests() {
		_catalogue.clear();
		_receipts.clear();
		_nextPurchaseSucceeds = false;
	}

	private static boolean owns(String sku) {
		for (Receipt receipt : _receipts) {
			if (receipt.getSku().equals(sku)) {
				return true;
			}
		}
		return false;
	}

	// The stand-in holds no signing key: the token is "sku:id:" and the Base64 SHA-256 digest of "sku:id:userId"
	private static String purchaseToken(String sku) {
		String id = sku + ":" + UUID.randomUUID();
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((id + ":" + USER_ID).getBytes(StandardCharsets.UTF_8));
			return id + ":" + Base64.getEncoder().encodeToString(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String request(final Answer answer) {
		final Observer observer = _observer;
		final String requestId = UUID.randomUUID().toString();
		if (observer != null) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					answer.send(observer, requestId);
				}
			});
		}
		return requestId;
	}
}
