/*
 * Implements PurchasingService for the Amazon store by handing each call to
 * AmazonPurchasingManager, which blocks until the store answers or the wait times out, and logging
 * the outcome. A null from the manager is passed on as null, so callers see a failed or timed-out
 * request as null rather than an exception.
 */
package com.brironix.subaru.drive.android.purchasing;

import com.amazon.inapp.purchasing.Item;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.List;

public class AmazonPurchasingService extends PurchasingService {

    private final AmazonPurchasingManager _manager;

    public AmazonPurchasingService(AmazonPurchasingManager manager) {
        _manager = manager;
    }

    @Override
    public List<Product> getProducts(List<String> productIds) throws InterruptedException {
        // Null means no item list came back in time, or the store sent none.
        List<Item> items = _manager.getItems(productIds);
        if (items == null) {
            DpsLog.e(DpsLogCategory.PURCHASING, "Amazon item data request failed");
            return null;
        }

        List<Product> result = new ArrayList<Product>();
        for (Item item : items) {
            try {
                Product p = new Product(item);
                DpsLog.d(DpsLogCategory.PURCHASING, "Got item data: %s", p);
                result.add(p);
            } catch (IllegalArgumentException e) {
                DpsLog.e(DpsLogCategory.PURCHASING, e, "Skipping item %s", item.getSku());
            }
        }
        return result;
    }

    /**
     * The Amazon store shows its own purchase screen and takes no developer payload.
     */
    @Override
    public PurchaseResponse purchase(PurchasingActivity activity,
                                     String productId,
                                     String developerPayload) throws InterruptedException {
        // activity and developerPayload are not used; null means no answer came within the
        // purchase timeout.
        PurchaseResponse result = _manager.purchase(productId);
        if (result == null)
            DpsLog.e(DpsLogCategory.PURCHASING, "No Amazon purchase response for %s", productId);
        else
            DpsLog.d(DpsLogCategory.PURCHASING, "Amazon purchase response for %s: %s", productId, result.response);
        return result;
    }

    @Override
    public List<Receipt> getReceipts() throws InterruptedException {
        List<Receipt> result = _manager.getReceipts();
        if (result == null)
            DpsLog.e(DpsLogCategory.PURCHASING, "Amazon receipts request failed");
        return result;
    }
}
