/*
 * Implements purchasing on top of Google Play's in-app billing v3 service, which it reaches
 * through a lazily bound binder. Each request (SKU details, buy intent, owned purchases) takes
 * `_bindLock`, binds through `bindIfNotBound` (which waits for `onServiceConnected` to notify it),
 * then reads `RESPONSE_CODE` with `getResponseCodeFromIntentOrBundle`. `purchase` launches the buy
 * flow and blocks its thread on `_purchaseLock`. The hosting `PurchasingActivity` must forward its
 * activity result to `handleActivityResult`, which stores the result code and data in shared
 * fields and wakes that thread. So `purchase` must run off the thread that delivers activity
 * results, or the wake-up can never arrive.
 */
package com.brironix.subaru.drive.android.purchasing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.logging.LoggingService;
import com.brironix.subaru.drive.android.logging.LoggingServiceParameterBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class GooglePurchasingService extends PurchasingService {

    /**
     * Shared by all instances and used only to draw request codes for the buy flow.
     */
    private static final Random _random = new Random();

    /**
     * Application context, used for the package name sent with each billing call and for binding
     * the service.
     */
    Context _appContext = MainApplication.getAppContext();
    LoggingService _loggingService;
    private final Object _bindLock = new Object();
    private final Object _purchaseLock = new Object();
    /**
     * Null until `onServiceConnected` runs, and null again after a disconnect. Every read and
     * write happens under `_bindLock`.
     */
    private IInAppBillingService _billingService = null;
    /**
     * Set by `purchase` through compareAndSet and cleared in its finally block, so at most one
     * purchase runs at a time.
     */
    private AtomicBoolean _purchasing = new AtomicBoolean(false);

    /**
     * -1 until the first buy flow starts. After that it holds the code of the latest flow, which
     * `handleActivityResult` matches against.
     */
    private int _pendingRequestCode = -1;
    /**
     * Holds the Activity result code delivered to `handleActivityResult`: -1 is `RESULT_OK` and 0
     * is `RESULT_CANCELED`, as `purchase` interprets them.
     */
    private int _activityResultCode = -1;
    private Intent _activityData = null;

    private final ServiceConnection _serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service disconnected.");
            // Clearing the reference under the lock makes the next `bindIfNotBound` bind again.
            synchronized (_bindLock) {
                _billingService = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service connected.");

            synchronized (_bindLock) {
                // Assigned under `_bindLock` so that the thread waiting in `bindIfNotBound` sees
                // it once the notify below releases it.
                _billingService = getInAppBillingService(service);

                // Test the service.
                try {
                    // The support checks only log their outcome. `_billingService` stays set even
                    // when a type is unsupported.
                    Response response = Response.fromInt(_billingService.isBillingSupported(3,
                            _appContext.getPackageName(),
                            Product.Type.SINGLE.toString()));
                    if (response != Response.OK) {
                        DpsLog.e(DpsLogCategory.PURCHASING,
                                "v3 in-app billing not supported. Response: %s",
                                response);
                    } else {
                        DpsLog.d(DpsLogCategory.PURCHASING, "v3 in-app billing supported.");
                    }

                    response = Response.fromInt(_billingService.isBillingSupported(3,
                            _appContext.getPackageName(),
                            Product.Type.SUBSCRIPTION.toString()));
                    if (response != Response.OK) {
                        DpsLog.e(DpsLogCategory.PURCHASING,
                                "v3 subscriptions not supported. Response: %s",
                                response);
                    } else {
                        DpsLog.d(DpsLogCategory.PURCHASING, "v3 subscriptions supported.");
                    }
                } catch (RemoteException e) {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Error while checking for billing support.");
                }
                // Runs even when a support check threw, so `bindIfNotBound`'s timed wait ends as
                // soon as the binder is set.
                _bindLock.notifyAll();
            }
        }
    };

    public GooglePurchasingService(LoggingService loggingService)
    {
        _loggingService = loggingService;
    }

    /**
     * Kept package-visible and separate so that a subclass can supply its own interface for the
     * binder.
     */
    IInAppBillingService getInAppBillingService(IBinder service) {
        return IInAppBillingService.Stub.asInterface(service);
    }

    /**
     * Queries SKU details for single products in batches and returns the parsed products. Empty
     * input gives an empty list. Any failed batch, an invalid response, or a `RemoteException`
     * (including a bind timeout) gives null.
     */
    @Override
    public List<Product> getProducts(List<String> productIds) throws InterruptedException {
        List<Product> result = null;
        try {
            int batchSize = 20;
            // Ceiling division. For example, 45 ids give 45/20 = 2 plus 1 for the remainder 5, so
            // 3 queries covering [0,20), [20,40) and [40,45).
            int queryCount = (productIds.size() / batchSize) +
                    (productIds.size() % batchSize > 0 ? 1 : 0);
            result = new ArrayList<Product>();

            for (int n = 0; n < queryCount; n++) {
                Bundle querySkus = new Bundle();
                int startIndex = n * 20;
                int endIndex = Math.min(startIndex + 20, productIds.size());
                // Copied into a new ArrayList because `subList` is only a view and
                // `putStringArrayList` needs an ArrayList.
                querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(productIds.subList(startIndex, endIndex)));

                Bundle skuDetails = null;
                // Binding and the call share one lock hold, so `onServiceDisconnected` cannot null
                // the service between the two.
                synchronized (_bindLock) {
                    bindIfNotBound();
                    skuDetails = _billingService.getSkuDetails(3,
                            _appContext.getPackageName(),
                            Product.Type.SINGLE.toString(),
                            querySkus);
                }

                Response response = getResponseCodeFromIntentOrBundle(skuDetails);

                // A failure in any batch discards the products already gathered from earlier
                // batches.
                if (response != Response.OK) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getSkuDetails() failed with response %s", response);
                    result = null;
                    break;
                } else if (skuDetails.containsKey("DETAILS_LIST")) {
                    ArrayList<String> products = skuDetails.getStringArrayList("DETAILS_LIST");

                    if (products.isEmpty()) {
                        DpsLog.d(DpsLogCategory.PURCHASING, "getSkuDetails() returned empty list.");
                    }

                    // Entries that fail JSON parsing are logged and skipped, and the rest of the
                    // batch is still added.
                    for (String product : products) {
                        try {
                            Product p = new Product(product);
                            DpsLog.d(DpsLogCategory.PURCHASING, "Got sku details: %s", p);
                            result.add(p);
                        } catch (JSONException e) {
                            DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing product from getSkuDetails JSON: %s", product);
                        }
                    }
                } else {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Invalid getSkuDetails() response");
                    result = null;
                    break;
                }
            }

        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
            result = null;
        }

        return result;
    }

    /**
     * Returns null on a binder or intent-sender error, on null activity data, on missing or
     * unparsable purchase data. Otherwise it returns a `PurchaseResponse` whose receipt is set
     * only for a successful purchase.
     */
    @Override
    public PurchaseResponse purchase(PurchasingActivity activity,
                                     String productId,
                                     String developerPayload) throws InterruptedException {
        // Thrown before the try block, so the finally block does not clear the flag still owned by
        // the purchase already running.
        if(!_purchasing.compareAndSet(false, true))
            throw new IllegalStateException("Can't start purchase because another purchase is in progress");

        PurchaseResponse result = new PurchaseResponse();
        Bundle buyIntent = null;
        try {
            synchronized (_bindLock) {
                bindIfNotBound();
                DpsLog.d(DpsLogCategory.PURCHASING, "Constructing buy intent for %s", productId);
                buyIntent = _billingService.getBuyIntent(
                        3,
                        _appContext.getPackageName(),
                        productId,
                        Product.Type.SINGLE.toString(),
                        developerPayload);
            }

            result.response = getResponseCodeFromIntentOrBundle(buyIntent);

            // A failed buy-intent request returns the response with no receipt and never launches
            // the activity.
            if (result.response != Response.OK) {
                DpsLog.e(DpsLogCategory.PURCHASING, "getBuyIntent() for %s failed with response %s", productId, result.response);
                return result;
            }
            PendingIntent pendingIntent = (PendingIntent) buyIntent.getParcelable("BUY_INTENT");

            // `nextInt(Integer.MAX_VALUE)` yields 0 to MAX_VALUE-1. It is never negative, so it
            // can't equal the -1 "no purchase" value.
            _pendingRequestCode = _random.nextInt(Integer.MAX_VALUE);

            // `handleActivityResult` needs this same lock to notify. Its notify therefore cannot
            // land between launching the activity and `wait()` releasing the lock.
            synchronized (_purchaseLock) {
                DpsLog.d(DpsLogCategory.PURCHASING, "Starting buy intent for %s. Request code: %s", productId, _pendingRequestCode);

                activity.startIntentSenderForResult(
                        pendingIntent.getIntentSender(),
                        _pendingRequestCode,
                        new Intent(),
                        0, 0, 0);

                // Waits with no timeout, and only `handleActivityResult` wakes it. If the thread
                // is interrupted, `InterruptedException` propagates and the finally block still
                // clears `_purchasing`.
                _purchaseLock.wait(); // Wait for activity result
            }

            // Null result data is reported to the logging service and makes the method return null
            // instead of a `PurchaseResponse`.
            if (_activityData == null) {
                _loggingService.createLogBuilder().setClientEvent(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.BILLING_SERVICE_FAILURE)
                        .send();
                DpsLog.e(DpsLogCategory.PURCHASING, "Null data in purchase activity result for %s", productId);
                return null;
            }

            result.response = getResponseCodeFromIntentOrBundle(_activityData);

            String purchaseData = _activityData.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = _activityData.getStringExtra("INAPP_DATA_SIGNATURE");

            // The purchase counts as successful only when the Activity result is `RESULT_OK` and
            // the billing response is OK.
            if (_activityResultCode == -1 && result.response == Response.OK) {
                DpsLog.d(DpsLogCategory.PURCHASING, "Got successful purchase response for %s", productId);
                DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data: %s", purchaseData);
                DpsLog.d(DpsLogCategory.PURCHASING, "Signature: %s", dataSignature);

                if (purchaseData == null || dataSignature == null) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Null purchase data or signature for %s", productId);
                    return null;
                }
                try {
                    // `Receipt` keeps the raw purchase JSON together with its signature. A parse
                    // failure returns null rather than a response without a receipt.
                    result.receipt = new Receipt(purchaseData, dataSignature);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing purchase data JSON: %s", purchaseData);
                    return null;
                }
            } else {
                if (_activityResultCode == -1) { // Result was OK, but response wasn't OK
                    DpsLog.e(DpsLogCategory.PURCHASING, "Purchase result not OK. Response: %s", result.response);
                } else if (_activityResultCode == 0) {
                    DpsLog.d(DpsLogCategory.PURCHASING, "Purchase cancelled. Response: %s", result.response);
                    LoggingServiceParameterBuilder loggingBuilder = _loggingService.createLogBuilder();
                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.message = productId;

                    if(result.response == Response.ITEM_UNAVAILABLE)
                        loggingBuilder.setClientEvent(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.UNAVAILABLE)
                            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.PURCHASE_FAILED)
                            .setPayload(payload)
                            .send();
                    else if(result.response == Response.ERROR)
                        loggingBuilder.setClientEvent(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
                            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.PURCHASE_FAILED)
                            .setPayload(payload)
                            .send();
                    else if(result.response == Response.BILLING_UNAVAILABLE)
                        loggingBuilder.setClientEvent(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
                            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.BILLING_SERVICE_FAILURE)
                            .setPayload(payload)
                            .send();

                } else {
                    // Any other result code is sent in the payload's `httpStatusCode` field, with
                    // the billing response as its message.
                    DpsLog.e(DpsLogCategory.PURCHASING, "Unknown purchase activity result: %s, response: %s", _activityResultCode, result.response);
                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.httpStatusCode = Integer.toString(_activityResultCode);
                    payload.message = result.response.toString();
                    _loggingService.createLogBuilder().setClientEvent(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.UNCATELOGED)
                            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.PURCHASE_FAILED)
                            .setPayload(payload)
                            .send();
                }
                return result; // Receipt not saved
            }

        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
            return null;
        } catch (IntentSender.SendIntentException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service intent error");
            return null;
        } finally {
            // Runs on every exit past the compareAndSet, including early returns and exceptions,
            // so the next purchase can start.
            _purchasing.set(false);
        }
        return result;
    }

    /**
     * Wakes the waiting `purchase` only when the request code matches its pending one, and returns
     * false otherwise. The code and data are written before `_purchaseLock` is taken, so the woken
     * thread sees them once it reacquires the lock.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        if (requestCode == _pendingRequestCode) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Waking pending purchase with result %s", requestCode);
            _activityResultCode = resultCode;
            _activityData = data;
            synchronized (_purchaseLock) {
                _purchaseLock.notifyAll();
            }
            handled = true;
        } else {
            // -1 means no buy flow has started yet, so there is no expected code to report.
            if (_pendingRequestCode != -1)
                DpsLog.d(DpsLogCategory.PURCHASING, "Disregarding activity result %s: expected %s", requestCode, _pendingRequestCode);
            // else we're not in the middle of a purchase
        }

        return handled;

    }

    /**
     * Collects receipts for all owned single products, following continuation tokens across pages.
     * Returns null if any page fails or lacks the three lists, or on a `RemoteException`.
     */
    @Override
    public List<Receipt> getReceipts() throws InterruptedException {
        List<Receipt> result = new ArrayList<Receipt>();
        try {
            String continuationToken = null;
            // The do-while makes the first request with a null token. Looping stops once a page
            // returns a null or empty token.
            do {
                Bundle ownedItems = null;
                synchronized (_bindLock) {
                    bindIfNotBound();
                    ownedItems = _billingService.getPurchases(
                            3,
                            _appContext.getPackageName(),
                            Product.Type.SINGLE.toString(),
                            continuationToken);
                }

                Response response = getResponseCodeFromIntentOrBundle(ownedItems);

                if (response != Response.OK) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getPurchases() failed with response %s", response);
                    result = null;
                    break;
                } else if (ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") &&
                        ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") &&
                        ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                    ArrayList<String> productIds = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                    // The token is read only from a valid page. A failed page breaks out before
                    // the loop condition uses it.
                    continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                    DpsLog.d(DpsLogCategory.PURCHASING, "Got purchases with ids: %s", productIds);
                    DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data list: %s", purchaseDataList);
                    DpsLog.d(DpsLogCategory.PURCHASING, "Signature list: %s", signatureList);
                    DpsLog.d(DpsLogCategory.PURCHASING, "Continuation token: %s", continuationToken);

                    // Receipts pair purchase data and signature by index. `productIds` is only
                    // logged.
                    for (int i = 0; i < purchaseDataList.size(); i++) {
                        String purchaseData = purchaseDataList.get(i);
                        String dataSignature = signatureList.get(i);

                        // A receipt with bad JSON is skipped and reported, and the remaining
                        // receipts are still returned.
                        try {
                            result.add(new Receipt(purchaseData, dataSignature));
                        } catch (JSONException e) {
                            DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing purchase data JSON: %s", purchaseData);
                            _loggingService.createLogBuilder().setClientEvent(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR)
                                    .setClientEventErrorType(LoggingService.ClientEventErrorType.JSON_PARSE)
                                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
                                    .send();
                        }
                    }
                } else {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getPurchases() response doesn't contain required fields.");
                    result = null;
                    break;
                }

            }
            while (!Strings.isNullOrEmpty(continuationToken));
        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
            _loggingService.createLogBuilder().setClientEvent(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                    .send();
            result = null;
        }
        return result;
    }

    /*
    Binds to the billing service if it isn't bound yet and waits up to 5 seconds for the connection.
    Call this before each billing service request.
     */
    private void bindIfNotBound() throws RemoteException, InterruptedException {
        // Re-entrant for callers that already hold `_bindLock`. `wait()` releases every hold,
        // which lets `onServiceConnected` take the lock and set `_billingService`.
        synchronized (_bindLock) {
            if (_billingService == null) {
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                _appContext.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);

                // Returns early on `onServiceConnected`'s notifyAll, or after 5000 ms. The null
                // check below tells a connection apart from a timeout.
                _bindLock.wait(5000);

                if (_billingService == null) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "_billingService init timed out");
                    // A timeout is reported as `RemoteException`, so each caller's existing
                    // `RemoteException` handling covers it.
                    throw new RemoteException("_billingService not initialized");
                }
            }
        }
    }

    /**
     * Accepts an Intent (reading its extras) or a Bundle, and throws `IllegalArgumentException`
     * for anything else.
     */
    private Response getResponseCodeFromIntentOrBundle(Object data) {
        Response result = null;
        Object responseCode = null;
        String dataType = "Error";

        if (data instanceof Intent) {
            responseCode = ((Intent) data).getExtras().get("RESPONSE_CODE");
            dataType = "Intent";
        } else if (data instanceof Bundle) {
            responseCode = ((Bundle) data).get("RESPONSE_CODE");
            dataType = "Bundle";
        } else {
            throw new IllegalArgumentException("data must be an Intent or a Bundle.");
        }

        // A missing code is treated as OK.
        if (responseCode == null) {
            DpsLog.w(DpsLogCategory.PURCHASING, "%s with no response code, assuming OK (known issue)", dataType);
            result = Response.OK;
        } else if (responseCode instanceof Integer) {
            result = Response.fromInt((Integer) responseCode);
        } else if (responseCode instanceof Long) {
            // A Long code is narrowed to int. `fromInt` throws `IllegalArgumentException` for
            // values with no enum constant, such as 2.
            result = Response.fromInt((int) (long) (Long) responseCode);
        } else {
            DpsLog.e(DpsLogCategory.PURCHASING, "Unexpected type for %s response code: %s", dataType, responseCode.getClass().getName());
            throw new RuntimeException("Unexpected type for " + dataType + " response code: " + responseCode.getClass().getName());
        }

        return result;
    }


}
