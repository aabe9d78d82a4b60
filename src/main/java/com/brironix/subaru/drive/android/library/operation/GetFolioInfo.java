package com.brironix.subaru.drive.android.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.brironix.subaru.drive.android.LibraryActivity;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.ViewerException;
import com.brironix.subaru.drive.android.ViewerExceptionCode;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.distribution.DistributionService;
import com.brironix.subaru.drive.android.entitlement.Entitlement;
import com.brironix.subaru.drive.android.entitlement.EntitlementService;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.library.operation.exceptions.DistributionException;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.FolioFactory;
import com.brironix.subaru.drive.android.model.Subscription;
import com.brironix.subaru.drive.android.model.vo.FolioDescriptor;
import com.brironix.subaru.drive.android.persistence.PersistenceManager;
import com.brironix.subaru.drive.android.purchasing.Product;
import com.brironix.subaru.drive.android.purchasing.PurchasingServiceFactory;
import com.brironix.subaru.drive.android.purchasing.Receipt;
import com.brironix.subaru.drive.android.utils.HttpUtils;
import com.brironix.subaru.drive.android.utils.RenditionUtils;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class GetFolioInfo extends Operation<java.lang.Void> {

    protected Folio _existingFolio = null;
    private final String _productId;
    private LibraryModel _libraryModel;

    @Inject PersistenceManager _persistenceManager;
    @Inject PurchasingServiceFactory _purchasingServiceFactory;
    @Inject EntitlementService _entitlementService;
    @Inject RenditionUtils _renditionUtils;
    @Inject DistributionService _distributionService;

    @Inject FolioFactory _folioFactory;
    @Inject SettingsService _settingsService;

    public GetFolioInfo(LibraryModel libraryModel, final String productId) {
        super(true);
        _libraryModel = libraryModel;
        this._isCancelable = true;
        _productId = productId;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_libraryModel);
    }

    /**
     * Retrieves the folio object downloaded by the Operation.
     * @return Folio
     */
    public Folio getFolio() {
        return _existingFolio;
    }

    /**
     * Initiate doing this thing
     *
     * @throws InterruptedException
     * @throws ViewerException
     */
    @Override
    public void doWork() throws Throwable {

        // prep for the folio info from distribution service
        FolioDescriptor folioDescriptor = null;

        // first try to get the folio from the model (could be null if it doesn't exist)
        if (_existingFolio == null) {
            try {
                // Only the first row is used when several folios share this product id. A database
                // failure is logged and swallowed, so the operation goes on as if no local folio
                // existed.
                List<Folio> list = Folio.getDao().queryForEq("productId", _productId);
                if (list != null && list.size() > 0) {
                    _existingFolio = list.get(0);
                } else {
                    _existingFolio = null;
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failure reading from Folio table");
            }
        }

        // query the distribution service to get the updated folio data
        DistributionService.GetFoliosResponse getFoliosResponse = _distributionService.getFolio(_productId);

        try {
            // checkResponse throws for an expired ticket, a null response, a success code with no
            // descriptors, or any failure code other than 304. A 304 passes with descriptors
            // possibly null, which skips the descriptor block below.
            checkResponse(getFoliosResponse);
        }  catch (DistributionException de) {
            // The error is reported to the user, when allowed, before being rethrown so the
            // operation still ends as failed.
            handleException(de, getFoliosResponse);
            throw de;
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1] GetfolioInfo: checkForInterruption()");
        checkForInterruption();

        // Get the one and only folio from the response
        if (getFoliosResponse != null && getFoliosResponse.descriptors != null && HttpUtils.isHttpSuccessful(getFoliosResponse.responseCode)) {
            if (getFoliosResponse.descriptors.size() > 0) {
                // Only the first descriptor surviving the rendition filter is used. If the filter
                // returns an empty list, the descriptor is left null.
                List<FolioDescriptor> list = _renditionUtils.filterFolioByRenditions(getFoliosResponse.descriptors);
                if (!list.isEmpty()) {
                    folioDescriptor = list.get(0);
                }
            }
            // The server answered successfully with no matching folio, so the local copy is
            // dropped from the model and from storage, and nothing else runs.
            if (folioDescriptor == null && _existingFolio != null) {
                ArrayList<Folio> folios = Lists.newArrayList(_existingFolio);
                _libraryModel.removeFolios(_key, folios);
                _existingFolio.unpersist();
                return;
            }
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] GetfolioInfo: checkForInterruption()");
        checkForInterruption();

        // whether or not to persist the model
        boolean needToPersistModel = false;

        // Everything in this block only edits the descriptor and the subscription list. The folio
        // itself is created or updated further down, and the model is persisted only when this
        // block ran.
        if (folioDescriptor != null && !Strings.isNullOrEmpty(folioDescriptor.productId)) {

            needToPersistModel = true;

            //If we already had an existing folio, whether from the server or from local subscription data,
            if (_existingFolio != null) {
                //then if the existing folio has a price indicating it's not free, check the incoming folio's
                //free flag and if it's free then set the price to empty. The product info query used to obtain
                //updated pricing is unable to detect these folios in the case where they were previously
                //availableFromLocalSubscription. This hack should be ok, because any folio which is not
                //actually free would be properly updated by the product info query.
                if (!_existingFolio.isFree() && folioDescriptor.isFree) {
                    folioDescriptor.price = "";
                }
            }

            // Get the list of current subscriptions in the library model
            Map<Subscription.SubscriptionHashKey, Subscription> subscriptionMap = _libraryModel.getSubscriptions().clone();

            // Check all the the purchasing receipts and if one of them is for this folio
            // then register it.
            List<Receipt> receipts = null;

            // An interrupt while reading receipts is logged and treated as "no receipts". That
            // also skips the subscription cleanup below.
            try {
                if (_purchasingServiceFactory.getPurchasingService() != null) {
                    receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
                }
            } catch (InterruptedException ex) {
                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ex, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
                receipts = null;
            }

            if (receipts != null) {
                boolean subscriptionChanged = false;
                for (Receipt receipt : receipts) {
                    if (receipt.type == Product.Type.SINGLE) {
                        if (receipt.productId.equals(folioDescriptor.productId)) {

                            String currentEntitlement = null;
                            if (_existingFolio != null) {
                                currentEntitlement = _existingFolio.getEntitlementType();
                            }
                            // if we dont have an entitlement from the server, register the receipt
                            if(Strings.isNullOrEmpty(currentEntitlement) || currentEntitlement.equals("UNSYNCED")){
                                try {
                                    _entitlementService.registerReceipt(folioDescriptor.id, receipt);
                                    folioDescriptor.entitlementType = "receipt";
                                } catch (Exception e) {
                                    // Validation failures that retrying cannot fix (invalid
                                    // purchase, configuration, not found) leave the entitlement
                                    // unchanged. Any other failure marks the folio "UNSYNCED" so a
                                    // later run registers the receipt again.
                                    if(e instanceof ViewerException &&
                                         (   ((ViewerException)e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE
                                                  || ((ViewerException)e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION
                                                  || ((ViewerException)e).getErrorCode() == ViewerExceptionCode.NOT_FOUND  )
                                        ){
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", folioDescriptor.productId);
                                    } else {
                                        folioDescriptor.entitlementType = "UNSYNCED";
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", folioDescriptor.productId);
                                    }
                                }
                            }
                        }
                    } else if(receipt.type == Product.Type.SUBSCRIPTION){
                        Subscription local = _folioFactory.createSubscription(receipt);

                        // if we didnt find the matching receipt in the list of models
                        // we know this subscription is active
                        if(!_libraryModel.getSubscriptions().containsKey(local.getHashKey())){
                            try {
                                _entitlementService.registerSubscriptionReceipt(receipt);
                                // add the new active subscription to the model
                                _libraryModel.addSubscriptions(_key, Arrays.asList(local));
                                subscriptionChanged = true;
                            } catch (Exception e) {
                                // If registration fails, the subscription is still removed from
                                // the working set below, so it is not invalidated during this run
                                // either.
                                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);
                            }
                        } else {
                            // otherwise the subscription already exist in the library so
                            // make sure the expiration date is updated
                            Subscription subscription = _libraryModel.getSubscriptions().get(local.getHashKey());
                            // The |= keeps subscriptionChanged true once any receipt has changed a
                            // subscription.
                            subscriptionChanged |= subscription.updateWith(_key, receipt);
                        }
                        // remove this subscription from the set of subscriptions left to invalidate
                        subscriptionMap.remove(local.getHashKey());
                    }
                }

                // NOTE: we should never see an active subscription
                // returned from the library endpoint that isn't active
                // on the device, but for completeness we remove subscriptions
                // still in this set because they are now considered invalid.
                if(subscriptionMap.size() > 0){
                    ArrayList<Subscription> toRemove = new ArrayList<Subscription>(subscriptionMap.values());

                    _libraryModel.removeSubscriptions(_key, toRemove);

                    for (Subscription invalidSubscription : toRemove){
                        invalidSubscription.unpersist();
                    }
                }

                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] GetFolioInfo: checkForInterruption()");
                checkForInterruption();
            }

            // get the entitlement info for the folio
            List<Entitlement> entitlements = _entitlementService.getEntitlements(Arrays.asList(folioDescriptor.productId));

            // A null list leaves the descriptor entitlement as it was, including a "receipt" or
            // "UNSYNCED" value set above. An empty list clears it to "".
            if (entitlements != null) {

                Entitlement entitlement = null;
                if (entitlements.size() > 0) {
                    entitlement = entitlements.get(0);
                }

                if (null != entitlement) {
                    // Null fields become "" so later equality and emptiness checks on the folio
                    // never meet null.
                    folioDescriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                    folioDescriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                    folioDescriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                } else {
                    folioDescriptor.entitlementType = "";
                }
            }

           DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] GetFolioInfo: checkForInterruption()");
           checkForInterruption();


            // Inherit the products price and store description even if we are updating an existing libraryModel.

            // Get new product info
            List<Product> productInfoList = getProductInfo(_productId);

            // Debug - Start
            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] GetFolioInfo: checkForInterruption()");
            checkForInterruption();
            // Debug - End

            if(productInfoList != null) {
                // Several products for one id are only logged, and the descriptor keeps its server
                // price. An empty list clears the price. A null list, from a missing store or an
                // interrupt, changes nothing.
                if (productInfoList.size() > 1) {
                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "More then one productInfo returned for a single productId");
                } else if (productInfoList.size() == 1) {
                    Product product = productInfoList.get(0);
                    updatePrice(folioDescriptor, product.price);
                    updateStoreDescription(folioDescriptor, product.description);
                } else {
                    updatePrice(folioDescriptor, null);
                }
            }
        }

        if (folioDescriptor == null) {
            // Reached when the response carried no descriptors, for example after a 304, and no
            // local folio was removed above.
            throw new IllegalArgumentException("No folio found with the provided productId");
        }

        // convert the folio to a FolioModel
        if (_existingFolio != null) {
            // When the ids match, the descriptor's values are merged into the existing folio in
            // place.
            if (_existingFolio.getId().equals(folioDescriptor.id)) {
                _existingFolio.updateWith(_key, folioDescriptor);
            }
            else {
                // remove the old folio if it isn't installed and isn't downloading
                if (!_existingFolio.isInstalled() && !_existingFolio.isDownloading()) {
                    _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                    _existingFolio.unpersist();

                    Folio folio = _folioFactory.createFolio(folioDescriptor);
                    _libraryModel.addFolios(_key, Lists.newArrayList(folio));
                    _existingFolio = folio;
                }
            }
        } else {
                // create a new FolioModel from updated folio object
                Folio folio = _folioFactory.createFolio(folioDescriptor);

                // create a folioModel that does not persist to the disk
                folio.setShouldPersist(_key, false); //don't persist until we've finalized it

                // commit it to the library model
                _libraryModel.addFolios(_key, Lists.newArrayList(folio));
                _existingFolio = folio;
        }

        // Persist the model if there was a change
        if (needToPersistModel) {
            _libraryModel.persist();
        }
    }//-doWork

    /**
     * Small helper method to prevent leaking the PS exception past here
     * @param productId the product id to get the purchasing store info for
     * @return the List of products returned by the purchasing store.
     */
    private List<Product> getProductInfo(String productId){
        List<Product> productList = null;

        try{
            if(_purchasingServiceFactory.getPurchasingService() != null) {
                productList = _purchasingServiceFactory.getPurchasingService().getProducts(Lists.newArrayList(productId));
            }
        } catch(InterruptedException ex){
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ex, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
            productList = null;
        }

        return productList;
    }

    /**
     * Helper to check the response for errors and throw if detected
     * @param response
     * @throws DistributionException On failed response
     */
    private void checkResponse(DistributionService.GetFoliosResponse response) throws DistributionException {
        if (response != null && response.ticketIsExpired) {
            throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
        }

        if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null)) {
            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);
        } else if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
        }
    }

    /**
     * Helper to check the various exit points from the doWork method and do any error handling
     * @param exception The exception that the working encountered
     * @param response The response that distribution returned
     */
    private void handleException(final DistributionException exception, DistributionService.GetFoliosResponse response) {

        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, exception, "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);

        // A dialog is shown only while the library is still empty, or for an expired ticket so the
        // user can reauthorise. Other failures are only logged.
        if (_libraryModel.getFolios().isEmpty() || exception.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
            // we couldn't get the content list from Distribution. This implies we're potentially
            // offline or something else blocked us from updating the library.  We'd like to show an
            // error here to let the user know that we've not been able to update the 
            // library, rather than just silently failing. We only do this while the
            // library is still empty though. Any later failures won't raise the message.
            //
            // UNLESS the error was a bad ticket, in which case we WANT to present the message to the
            // user to reauthorize the app immediately.
            final Activity currentActivity = MainApplication.getCurrentActivity();
            if(currentActivity != null && currentActivity instanceof LibraryActivity
                    && !((LibraryActivity)currentActivity).shouldDisableNativeAlert()){
                // The AlertDialog has to be built and shown on the UI thread, while doWork may run
                // on another thread.
                currentActivity.runOnUiThread(new Runnable(){
                    public void run() {
                        String message = exception.getUserFacingErrorMessage();
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setMessage(message);
                        builder.setNegativeButton(R.string.ok, null);
                        builder.create().show();
                    }
                });
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }

    /**
     * Helper method for updating the price of a Folio.
     * @param folioDescriptor the folio descriptor object to update the price.
     * @param price the price to set on the folio descriptor object.
     */
    private void updatePrice(FolioDescriptor folioDescriptor, String price) {
        // Both null and empty input are stored as "", so the descriptor price is never null after
        // this call.
        if (!Strings.isNullOrEmpty(price)) {
            folioDescriptor.price = price;
        } else {
            folioDescriptor.price = "";
        }
    }

    /**
     * Helper method for updating the store description of a Folio.
     * @param folioDescriptor the folio descriptor object to update the store description.
     * @param storeDescription the store description to set on the folio descriptor object.
     */
    private void updateStoreDescription(FolioDescriptor folioDescriptor, String storeDescription) {
        // Both null and empty input are stored as "", so the store description is never null after
        // this call.
        if (!Strings.isNullOrEmpty(storeDescription)) {
            folioDescriptor.storeDescription = storeDescription;
       } else {
            folioDescriptor.storeDescription = "";
        }
    }
}
