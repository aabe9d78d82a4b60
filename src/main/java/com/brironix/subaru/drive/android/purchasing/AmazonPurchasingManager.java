/*
 * Turns the Amazon store's callback SDK into blocking calls. Each public request sends its call to
 * PurchasingStore and then waits on _lock until the matching observer callback stores an answer
 * under that request id, or until its timeout passes. The callbacks turn Amazon types into the
 * app's Receipt and PurchaseResponse before handing them over. _waiting and _answers are shared by
 * the requesting threads and the callback thread, and are only touched while holding _lock.
 */
package com.brironix.subaru.drive.android.purchasing;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingStore;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Joins the Amazon store's asynchronous SDK to the blocking calls of PurchasingService: each request waits, up to a
 * timeout, for the answer the store sends to this observer on another thread. A timeout gives null.
 */
public class AmazonPurchasingManager implements PurchasingStore.Observer {

    /**
     * Item and receipt queries get 30 seconds; a purchase gets 600000 ms, ten minutes.
     */
    private static final long REQUEST_TIMEOUT_MILLIS = 30000;
    // The store shows its own purchase screen, so a purchase takes as long as the user does
    private static final long PURCHASE_TIMEOUT_MILLIS = 600000;

    /**
     * Guards _waiting and _answers and is the monitor that requests sleep on; wait releases it, so
     * several requests can be outstanding at once.
     */
    private final Object _lock = new Object();
    /**
     * Ids of requests still being waited for; an answer whose id is absent, such as one arriving
     * after its request timed out, is dropped rather than left in _answers.
     */
    private final Set<String> _waiting = new HashSet<String>();
    private final Map<String, Object> _answers = new HashMap<String, Object>();

    public AmazonPurchasingManager() {
        // Registering in the constructor routes every store response to this instance.
        PurchasingStore.registerObserver(this);
    }

    public List<Item> getItems(Collection<String> skus) throws InterruptedException {
        synchronized (_lock) {
            // The SKUs are copied into a set, so a duplicate is asked for once.
            return await(PurchasingStore.requestItems(new HashSet<String>(skus)), REQUEST_TIMEOUT_MILLIS);
        }
    }

    public PurchasingService.PurchaseResponse purchase(String sku) throws InterruptedException {
        synchronized (_lock) {
            return await(PurchasingStore.requestPurchase(sku), PURCHASE_TIMEOUT_MILLIS);
        }
    }

    public List<Receipt> getReceipts() throws InterruptedException {
        synchronized (_lock) {
            return await(PurchasingStore.requestReceipts(), REQUEST_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void onItemsResponse(String requestId, List<Item> items) {
        answer(requestId, items);
    }

    @Override
    public void onPurchaseResponse(String requestId, String userId, PurchasingStore.PurchaseStatus status,
                                   com.amazon.inapp.purchasing.Receipt receipt) {
        PurchasingService.PurchaseResponse response = new PurchasingService.PurchaseResponse();
        switch (status) {
            case SUCCESSFUL:
                response.response = PurchasingService.Response.OK;
                // Only a successful purchase carries a receipt; the other cases set just the
                // response code.
                response.receipt = new Receipt(receipt, userId);
                break;
            case ALREADY_ENTITLED:
                response.response = PurchasingService.Response.ITEM_ALREADY_OWNED;
                break;
            case INVALID_SKU:
                response.response = PurchasingService.Response.ITEM_UNAVAILABLE;
                break;
            default: // cancelled or failed
                response.response = PurchasingService.Response.ERROR;
        }
        answer(requestId, response);
    }

    @Override
    public void onReceiptsResponse(String requestId, String userId, List<com.amazon.inapp.purchasing.Receipt> receipts) {
        List<Receipt> result = null;
        // A null list from the store stays null, which the caller sees the same way as a timeout.
        if (receipts != null) {
            result = new ArrayList<Receipt>();
            for (com.amazon.inapp.purchasing.Receipt receipt : receipts)
                result.add(new Receipt(receipt, userId));
        }
        answer(requestId, result);
    }

    // Called holding _lock right after the request is sent, so its answer cannot come before the wait
    @SuppressWarnings("unchecked")
    private <T> T await(String requestId, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        _waiting.add(requestId);
        try {
            // containsKey rather than a null check lets a null answer, such as a null receipt
            // list, end the wait.
            while (!_answers.containsKey(requestId)) {
                // The remaining time is recomputed on each pass because notifyAll wakes every
                // waiter, also for other requests' answers: a 30 s request woken after 12 s by
                // another id waits again for 18000 ms.
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Amazon store request %s timed out", requestId);
                    return null;
                }
                _lock.wait(left);
            }
            return (T) _answers.remove(requestId);
        } finally {
            // The id is removed on every exit, whether answered, timed out or interrupted, so any
            // later answer for it is ignored.
            _waiting.remove(requestId);
        }
    }

    private void answer(String requestId, Object answer) {
        synchronized (_lock) {
            if (_waiting.contains(requestId)) {
                _answers.put(requestId, answer);
                _lock.notifyAll();
            }
        }
    }
}
