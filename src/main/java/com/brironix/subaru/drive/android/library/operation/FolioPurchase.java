/*
 * Buys a single folio through the store's purchasing service and records the resulting entitlement
 * on the folio. doWork tracks a start event, asks the service to purchase the product and branches
 * on the response. OK tracks completion; ITEM_ALREADY_OWNED searches getReceipts for a receipt
 * matching the product. Either way the receipt goes to the entitlement service and the folio is
 * marked entitled and persisted, while certain validation error codes alert and fail instead. Any
 * other response throws PurchasingException, with an alert when billing is unavailable.
 */
package com.brironix.subaru.drive.android.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.brironix.subaru.drive.android.LibraryActivity;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.ViewerException;
import com.brironix.subaru.drive.android.analytics.PurchaseType;
import com.brironix.subaru.drive.android.analytics.TrackEventType;
import com.brironix.subaru.drive.android.analytics.TrackerService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.entitlement.EntitlementService;
import com.brironix.subaru.drive.android.library.operation.exceptions.PurchasingException;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.vo.FolioDescriptor;
import com.brironix.subaru.drive.android.persistence.PersistenceManager;
import com.brironix.subaru.drive.android.purchasing.PurchasingActivity;
import com.brironix.subaru.drive.android.purchasing.PurchasingService;
import com.brironix.subaru.drive.android.purchasing.PurchasingServiceFactory;
import com.brironix.subaru.drive.android.purchasing.Receipt;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

public class FolioPurchase extends Operation<Void>
{
    @Inject EntitlementService _entitlementService;
    @Inject TrackerService _trackerService;
    @Inject PurchasingServiceFactory _purchasingServiceFactory;
    @Inject PersistenceManager _persistenceManager;

    private Folio _folio;
    private PurchasingActivity _activity;
    
    protected FolioPurchase(Folio folio, PurchasingActivity activity)
    {
        super(true);
        _folio = folio;
        _activity = activity;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // Makes the folio this operation's owner once construction has finished.
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable
    {
        final String productId = _folio.getProductId();
        _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, productId, _folio.getId(), _folio.getIssueId(), _folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());
        // Fails with a null-message PurchasingException when no service is available, after the
        // start event has already been tracked.
        if (_purchasingServiceFactory.getPurchasingService() == null)
            throw new PurchasingException(null);

        // Open the store purchase flow
        PurchasingService.PurchaseResponse response = _purchasingServiceFactory.getPurchasingService().purchase(_activity, productId, "");
        if(response == null)
        {
            throw new PurchasingException(null);
        }
        else if(response.response == PurchasingService.Response.ITEM_ALREADY_OWNED || response.response == PurchasingService.Response.OK)
        {
            // if response was OK, track a purchase complete event
            // if ITEM_ALREADY_OWNED, try to find the receipt so we can validate it (fail if none is found)
            if(response.response == PurchasingService.Response.OK)
            {
                _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE, productId, _folio.getId(), _folio.getIssueId(), _folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());
            }
            else if(response.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
            {
                DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Marking entitled and calling getReceipts()...");
                // If the call is interrupted, receipts stays null and the interruption is only
                // logged. It then counts as "no receipt found" and fails below.
                List<Receipt> receipts = null;
                try
                {
                    receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
                }
                catch(InterruptedException ex)
                {
                    DpsLog.e(DpsLogCategory.PURCHASING, ex, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
                }

                if(receipts != null)
                {
                    for(Receipt receipt : receipts)
                    {
                        // The first receipt whose productId matches is used, and the search stops
                        // there.
                        if(productId.equals(receipt.productId))
                        {
                            response.receipt = receipt;
                            DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", productId);
                            break;
                        }
                    }
                }

                // Without a matching receipt the user is alerted and the purchase fails, without
                // any entitlement being set.
                if(response.receipt == null)
                {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", productId);
                    alert(MainApplication.getResourceString(2131296359));
                    throw new PurchasingException("Response: " + response.response);
                }
            }

            try
            {
                // On the OK path the receipt is the one returned with the purchase response. The
                // folio is marked "receipt" only if registration throws nothing.
                _entitlementService.registerReceipt(_folio.getId(), response.receipt);
                setEntitled("receipt");
            }
            catch(Exception ex)
            {
                // Unless the error rules out entitlement, mark the folio "UNSYNCED"

                if (ex instanceof ViewerException)
                {
                    ViewerException viewerException = (ViewerException)ex;
                    // Only these three error codes stop the purchase. Any other code, or any
                    // exception that is not a ViewerException, falls through to the UNSYNCED
                    // marking.
                    switch(viewerException.getErrorCode())
                    {
                        case INVALID_PURCHASE:
                        case PUBLICATION_CONFIGURATION:
                            DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Receipt validation reported %s. Folio not entitled.", viewerException.getErrorCode());
                            alert(viewerException.getUserFacingErrorMessage());
                            throw new PurchasingException(null);
                        case NOT_FOUND:
                            DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Receipt validation reported %s. Folio not entitled.", viewerException.getErrorCode());
                            alert(MainApplication.getResourceString(2131296358));
                            throw new PurchasingException(null);
                            
                        default: // NOOP (keep processing)
                    }
                }
                
                // The folio is marked entitled even though validation failed.
                setEntitled("UNSYNCED");
                DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Receipt validation failed. Folio marked entitled anyway.");
            }
        }
        else if(response.response == PurchasingService.Response.BILLING_UNAVAILABLE)
        {
            
            // Billing unavailable is the only non-success response that alerts before failing.
            alert(MainApplication.getResourceString(2131296356));
            throw new PurchasingException("Response: " + response.response);
        }
        else
        {
            // Error
            throw new PurchasingException("Response: " + response.response);
        }
    }

    /**
     * Builds a descriptor holding only id and entitlementType, applies it through updateWith with
     * the inherited _key, then persists. An SQLException is only logged, so the in-memory update
     * stands even if the write fails.
     */
    private void setEntitled(String entitlementType)
    {
        FolioDescriptor folioDescriptor = new FolioDescriptor();
        folioDescriptor.id = _folio.getId();
        folioDescriptor.entitlementType = entitlementType;
        _folio.updateWith(_key, folioDescriptor);

        try{_folio.persist();}
        catch(SQLException ex)
        {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "Error when trying to persist folio to database");
        }
    }

    private void alert(final String message)
    {
        // If there is no message or the message should be ignored
        // then return - don't show the alert

        final Activity currentActivity = MainApplication.getCurrentActivity();
        // Returns without showing anything when the message is null, the current activity is not a
        // LibraryActivity, or that activity disables native alerts.
        if (message == null || !(currentActivity instanceof LibraryActivity) || ((LibraryActivity)currentActivity).shouldDisableNativeAlert())
            return;

        // The dialog is built and shown through the purchasing activity's runOnUiThread, not on
        // the thread running doWork.
        _activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Display the error message with an OK button
                new AlertDialog.Builder(_activity).
                        setMessage(message).
                        setPositiveButton(2131296355, null).
                        show();
            }
        });
    }
}
