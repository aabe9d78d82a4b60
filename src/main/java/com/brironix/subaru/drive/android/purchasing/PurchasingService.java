package com.brironix.subaru.drive.android.purchasing;

import android.content.Intent;

import java.util.List;

public abstract class PurchasingService {
    /**
     * The numbers are the billing API response codes. 2 has no constant, so fromInt(2) throws
     * IllegalArgumentException.
     */
    public enum Response {
        OK(0),
        USER_CANCELLED(1),
        BILLING_UNAVAILABLE(3),
        ITEM_UNAVAILABLE(4),
        DEVELOPER_ERROR(5),
        ERROR(6),
        ITEM_ALREADY_OWNED(7),
        ITEM_NOT_OWNED(8);

        private final int _response;
        Response(int response) {
            _response = response;
        }

        /**
         * Inverse of fromInt for every listed constant.
         */
        public int toInt() {return _response;}

        public static Response fromInt(int responseCode) {
            for (Response r : Response.values()) {
                if (r.toInt() == responseCode)
                    return r;
            }

            throw new IllegalArgumentException("Unknown response");
        }
    }

    public abstract List<Product> getProducts(List<String> productIds)
            throws InterruptedException;

    /**
     * receipt is set only for a successful purchase. response is null until the service answers.
     */
    public static class PurchaseResponse {
        public Receipt receipt = null;
        public Response response = null;
    }

    /**
     * @param activity The activity that's asking for the purchase
     * @param productId The product to buy
     * @param developerPayload Payload passed along with the purchase request
     */
    public abstract PurchaseResponse purchase(PurchasingActivity activity,
                                              String productId,
                                              String developerPayload)
            throws InterruptedException;

    /*
    The activity that's using this service needs to forward the purchase-activity response back to it
    by calling this function
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // No-op, classes can override
        return true;
    }

    // Returns the receipts of the user's owned purchases
    public abstract List<Receipt> getReceipts() throws InterruptedException;
}
