/*
 * Brings the library model in line with the distribution service and the purchasing store in one
 * cancelable pass. doWork first copies the current folios into _pendingRemovals and fetches the
 * folio list. It then either reconciles that list against the copy, or, when no usable list
 * arrived, queues every folio that has a product ID. Descriptors queued in _pendingFolioUpdates,
 * keyed by product ID, are enriched with receipt, entitlement and store-price data and then
 * written back onto the matching folios. The model is persisted if any stage reported a change.
 * The two working maps exist only during doWork and are set to null at the end of a completed
 * pass.
 */
package com.brironix.subaru.drive.android.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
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
import com.brironix.subaru.drive.android.entitlement.exceptions.EntitlementException;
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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/*
 * LibraryUpdate
 *
 * * operation that updates library model from the Distribution Service
 */

public class LibraryUpdate extends Operation<Void> {
    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    RenditionUtils _renditionUtils;

    @Inject
    DistributionService _distributionService;

    @Inject
    FolioFactory _folioFactory;

    @Inject
    SettingsService _settingsService;

    // local folios not yet matched by the DS response; leftovers get removed or marked for deletion
    Map<String, Folio> _pendingRemovals = null;
    // folio descriptors awaiting entitlement/price updates, keyed by product ID
    Multimap<String, FolioDescriptor> _pendingFolioUpdates = null;

    private LibraryModel _libraryModel;

    /**
     * Passes true to Operation's constructor and marks the operation cancelable; the model is kept
     * so postConstruct can make it the owner.
     */
    public LibraryUpdate(LibraryModel libraryModel) {
        super(true);
        _libraryModel = libraryModel;
        _isCancelable = true;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        // Runs after the base post-construction step, which the model registration depends on
        // being complete.
        setOwner(_libraryModel);
    }

    @Override
    public void doWork() throws Throwable {
        DistributionService.GetFoliosResponse response = null;
        DistributionException distributionException = null;
        boolean modelChanged = false;

        // Entries are removed from this clone as server descriptors match them; whatever is left
        // afterwards counts as no longer listed by the server.
        _pendingRemovals = _libraryModel.getFolios().clone();
        _pendingFolioUpdates = HashMultimap.create();

        // call DS to get an array of folios since ticket, PNV and if-modified-since
        // only if Adobe is being used, check to see if authentication has been done
        // otherwise go get data from DS.
        if (!_settingsService.isAdobeContentViewer() || _distributionService.isAuthenticated()) {
            // Sends the model's stored server last-modified date, so an unchanged library can come
            // back as 304 instead of a full list.
            response = _distributionService.getFolios(_libraryModel.getServerLastModifiedDate(), _settingsService.getSupportedRenditionsAsServerString());

            try {
                checkResponse(response);
            } catch (DistributionException exception) {
                // The failure is stored and thrown only at the very end, so the receipt,
                // entitlement and price stages still run against local data.
                handleException(exception, response);
                distributionException = exception;
            }
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] LibraryUpdate: checkForInterruption()");
        checkForInterruption();

        // Reconciliation runs only for a non-null response that HttpUtils counts as successful and
        // that carries descriptors. A null response, a 304 or an error code goes to the else
        // branch.
        if (response != null && response.descriptors != null && HttpUtils.isHttpSuccessful(response.responseCode)) {
            // process latest folio list to update/remove folios and
            // add new changed folios to a pending list for updates
            if (processLatestFolioList(response)) {
                modelChanged = true;
            }
        } else {
            // a 304 means the folios are in synch
            if (response != null && response.responseCode == 304) {
                if(removeUnavailableFolios()) {
                    modelChanged = true;
                }
            }

            // add the pending folio updates to a pending list so that items will be updated
            for (Folio folio : _libraryModel.getFolios().values()) {
                if(!Strings.isNullOrEmpty(folio.getProductId())) {
                    FolioDescriptor fd = new FolioDescriptor();
                    fd.id = folio.getId();
                    _pendingFolioUpdates.put(folio.getProductId(), fd);
                }
                checkForInterruption();
            }
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1B] LibraryUpdate: checkForInterruption()");
        checkForInterruption();

        // The receipt, entitlement and store-price stages run only when the content-viewer flag is
        // false. Otherwise the queued descriptors go straight to the final loop unchanged.
        if (!_settingsService.isAdobeContentViewer()) {
            // Receipts are processed before entitlements, so an entitlementType set here can still
            // be overwritten by the entitlement stage.
            if (updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() || modelChanged) {
                modelChanged = true;
            }

            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption()");
            checkForInterruption();

            // Stage 2 of Library Update -- get latest entitlement and prices as needed and update the folio detials
            if (_pendingFolioUpdates.size() > 0) {
                updatePendingFolioDescriptorsWithEntitlements();

                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()");
                checkForInterruption();

                List<com.brironix.subaru.drive.android.purchasing.Product> products = getProducts();

                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()");
                checkForInterruption();

                // If the store is missing or interrupted, products is null and every descriptor
                // stays queued. The final loop then applies them without store prices.
                if (products != null) {
                    for (com.brironix.subaru.drive.android.purchasing.Product product : products) {
                        String productId = product.id;
                        // Multimap.get returns an empty collection, not null, for a product ID
                        // that was never queued, so the inner loop simply does nothing for it.
                        Collection<FolioDescriptor> folios = _pendingFolioUpdates.get(productId);
                        Iterator<FolioDescriptor> folioIt = folios.iterator();
                        FolioDescriptor fd;

                        // applying prices/descriptions to folios that have product IDs
                        while (folioIt.hasNext()) {
                            fd = folioIt.next();
                            updatePrice(fd, product.price, product.priceAmountMicros, product.priceCurrencyCode);
                            updateStoreDescription(fd, product.description);
                            applyDescriptorForFolio(fd);
                        }
                        // Removing applied entries leaves only descriptors whose product ID the
                        // store did not return.
                        _pendingFolioUpdates.removeAll(productId);
                    }

                    // Example: IDs A and B are queued and the store returns only A. A's
                    // descriptors got the store price and description above; B's get empty price
                    // fields here and are applied.
                    Iterator<FolioDescriptor> folioIt = _pendingFolioUpdates.values().iterator();
                    FolioDescriptor fd;

                    // applying empty prices to folios whose product IDs the store did not return
                    while (folioIt.hasNext()) {
                        fd = folioIt.next();
                        updatePrice(fd, null, null, null);

                        applyDescriptorForFolio(fd);
                        // Removing through the values() view removes the entry from the multimap
                        // itself, so the loop after this block finds nothing left from this path.
                        folioIt.remove();
                    }
                }
                // Set whenever anything was queued, even if products was null.
                modelChanged = true;
            }
        }

        // Applies whatever is still queued: every descriptor when the content-viewer flag is set,
        // or all of them when the store returned null. A descriptor whose folio is missing stays
        // in the map, which is discarded right after.
        if (_pendingFolioUpdates.size() > 0) {
            Iterator<FolioDescriptor> folioIt = _pendingFolioUpdates.values().iterator();
            FolioDescriptor fd;

            while (folioIt.hasNext()) {
                fd = folioIt.next();
                if (applyDescriptorForFolio(fd)) {
                    folioIt.remove();
                }
            }
            modelChanged = true;
        }

        if (modelChanged) {
            // persist runs at most once per pass, and only if some stage reported a change.
            _libraryModel.persist();
        }

        _pendingRemovals = null;
        _pendingFolioUpdates = null;

        if (distributionException != null) {
            // Thrown only after local changes are persisted, so the caller still sees the
            // distribution failure.
            throw distributionException;
        }
    }

    // remove folio from library model and inventory
    private boolean removeUnavailableFolios() throws SQLException {
        // Called only on a 304, when _pendingRemovals was never reduced. A viewable folio is
        // always kept; a non-viewable one is removed only if its server version is -1.
        List<Folio> foliosToRemove = new ArrayList<Folio>();
        for (Folio folio : _pendingRemovals.values()) {
            if (!folio.isViewable() && folio.getCurrentServerVersion() == -1) {
                foliosToRemove.add(folio);
            }
        }

        boolean modelChanged = false;
        if (foliosToRemove.size() > 0) {
            // Each folio is taken out of the model before its own unpersist call.
            _libraryModel.removeFolios(_key, foliosToRemove);
            for (Folio folio : foliosToRemove) {
                folio.unpersist();
            }
            modelChanged = true;
        }

        return modelChanged;
    }

    // sort the array of full response/differences and add to pending folio updates
    protected boolean processLatestFolioList(DistributionService.GetFoliosResponse response) throws SQLException {
        List<Folio> foliosToAdd = new ArrayList<Folio>();
        List<Folio> foliosToRemove = new ArrayList<Folio>();
        boolean modelChanged = false;

        // Only descriptors kept by the rendition filter are reconciled; a descriptor it drops is
        // handled like one the server no longer lists.
        List<FolioDescriptor> descriptors = _renditionUtils.filterFolioByRenditions(response.descriptors);

        // Loop through all remote folios and determine which are updates and which are new
        for (FolioDescriptor descriptor : descriptors) {
            Folio localFolio = _pendingRemovals.get(descriptor.id);
            if (localFolio != null) {
                // A matched folio that was set not to persist is switched back, and that counts as
                // a model change.
                if (!localFolio.shouldPersist()) {
                    localFolio.setShouldPersist(_key, true);
                    modelChanged = true;
                }
                if (processUpdatedFolioDetails(descriptor, localFolio)) {
                    modelChanged = true;
                }
            } else {
                // New folios with a product ID have their descriptor queued.
                // applyDescriptorForFolio later finds the folio by id because addFolios below runs
                // before any queued update is applied.
                Folio createdFolio = _folioFactory.createFolio(descriptor);
                foliosToAdd.add(createdFolio);

                if (!Strings.isNullOrEmpty(descriptor.productId)) {
                    _pendingFolioUpdates.put(descriptor.productId, descriptor);
                }
            }
        }

        // Loop through leftover local folios and mark for deletion or remove them
        for (Folio folio : _pendingRemovals.values()) {
            if (folio.isViewable()) {
                // Marking for deletion does not set modelChanged by itself.
                folio.markForDeletion(_key);
            } else {
                foliosToRemove.add(folio);
            }
        }

        // Add new folios
        if (foliosToAdd.size() > 0) {
            _libraryModel.addFolios(_key, foliosToAdd);
            modelChanged = true;
        }

        if (foliosToRemove.size() > 0) {
            _libraryModel.removeFolios(_key, foliosToRemove);
            for (Folio folio : foliosToRemove) {
                folio.unpersist();
            }
            modelChanged = true;
        }

        // Stored even when nothing else changed, so the next fetch sends the newer date.
        _libraryModel.setServerLastModifiedDate(_key, response.lastModified);

        return modelChanged;
    }

    // add detials to pending folios that needs updating and sync up PNV
    private boolean processUpdatedFolioDetails(FolioDescriptor descriptor, Folio localFolio) {
        boolean modelChanged = false;

        // When a paid folio turns free, its stale price fields are blanked. Example: the local
        // folio is not free and descriptor.isFree is true, so price, micros and currency all
        // become empty strings before the descriptor is applied or queued.
        if (!localFolio.isFree() && descriptor.isFree) {
            descriptor.price = "";
            descriptor.priceAmountMicros = "";
            descriptor.priceCurrencyCode = "";
        }

        // if this folio is found in differences response from the DS, we do not remove,
        // wether it is an add or update
        _pendingRemovals.remove(descriptor.id);

        // The descriptor is queued only when both the local folio and the descriptor have a
        // product ID; it is then applied later with entitlement and price data, and this call
        // returns false. Otherwise it is applied at once and the result of updateWith decides the
        // return value.
        if (!Strings.isNullOrEmpty(localFolio.getProductId()) && !Strings.isNullOrEmpty(descriptor.productId)) {
            _pendingFolioUpdates.put(descriptor.productId, descriptor);
        } else if (localFolio.updateWith(_key, descriptor)) {
            modelChanged = true;
        }

        return modelChanged;
    }

    // gets the list of prices from the purchasing store
    private List<com.brironix.subaru.drive.android.purchasing.Product> getProducts() {
        List<com.brironix.subaru.drive.android.purchasing.Product> products = null;

        try {
            if (_purchasingServiceFactory.getPurchasingService() != null) {
                products = _purchasingServiceFactory.getPurchasingService().getProducts(new ArrayList<String>(_pendingFolioUpdates.keySet()));
            }
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
        }
        return products;
    }

    // marks folios as entitled with updates in folio detials
    private void updatePendingFolioDescriptorsWithEntitlements() {
        // Loop through entitlements and update all descriptor's "entitlements" values as necessary
        Multimap<String, FolioDescriptor> updatesWithoutLiveEntitlements = HashMultimap.create(_pendingFolioUpdates);
        // updatesWithoutLiveEntitlements starts as a copy of every queued pair and loses each pair
        // matched by an entitlement. If fetching entitlements fails, entitlements stays null and
        // no descriptor is touched.
        List<Entitlement> entitlements = null;

        try {
            entitlements = _entitlementService.getEntitlements();
        } catch (EntitlementException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "exception while trying to get entitlements.");
        }

        if (entitlements != null) {
            for (Entitlement entitlement : entitlements) {
                // Several descriptors can share a product ID; each one receives this entitlement's
                // fields.
                Collection<FolioDescriptor> updateCollection = _pendingFolioUpdates.get(entitlement.productId);
                for (FolioDescriptor folio : updateCollection) {
                    // store empty strings instead of null
                    folio.entitlementType = Strings.nullToEmpty(entitlement.type);
                    folio.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                    folio.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                    // Removes by both key and value, so only this exact pair leaves the leftover
                    // set.
                    updatesWithoutLiveEntitlements.remove(entitlement.productId, folio);
                }
                // An entitlement whose product ID was never queued only logs a warning.
                if (updateCollection.isEmpty())
                    DpsLog.w(DpsLogCategory.ENTITLEMENT, "productID: [%s] is entitled, but unavailable in our non-free list.", entitlement.productId);
            }

            // there are leftover pending folios that wasnt apart of the entitlements list from the DS
            for (FolioDescriptor pendingFolio : updatesWithoutLiveEntitlements.values()) {
                // A leftover gets an empty entitlement type, unless its stored folio is
                // "UNSYNCED"; in that case it keeps whatever type its descriptor already carries.
                Folio folio = _libraryModel.getFolios().get(pendingFolio.id);
                if (!"UNSYNCED".equals(folio.getEntitlementType())) {
                    pendingFolio.entitlementType = "";
                }
            }
        }
    }

    // loop through the receipts and add it to pending updates if valid
    // also loops through subscription folios to add/ remove new and do updates to already existing
    @SuppressWarnings("unchecked")
    private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() throws SQLException {
        // Returns true only when a subscription is added or updated. Single-purchase receipts
        // change descriptors rather than the model, and removing stale subscriptions does not set
        // the flag.
        List<Receipt> receipts = null;
        boolean modelChanged = false;

        // subscriptions left in this copy after processing receipts are stale
        Map<Subscription.SubscriptionHashKey, Subscription> updatesWithoutSubscriptions = _libraryModel.getSubscriptions().clone();

        // fetch receipts from the purchasing store
        try {
            if (_purchasingServiceFactory.getPurchasingService() != null) {
                receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
            }
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
        }

        if (receipts != null) {
            for (Receipt receipt : receipts) {
                if (receipt.type == Product.Type.SINGLE) {
                    // Only the first descriptor queued for the product is used, so a receipt is
                    // registered for one folio even when several folios share its product ID.
                    FolioDescriptor fd = Iterables.getFirst(_pendingFolioUpdates.get(receipt.productId), null);

                    if (fd != null) {  // will be null if the receipt is not registered as non-free folio
                        Folio folio = _libraryModel.getFolios().get(fd.id);
                        String oldEntitlementType = folio.getEntitlementType();

                        // Only attempt to validate receipts if the folio has not yet been synced
                        if (Strings.isNullOrEmpty(oldEntitlementType) || oldEntitlementType.equals("UNSYNCED")) {
                            try {
                                _entitlementService.registerReceipt(fd.id, receipt);
                                // Set only after registerReceipt returns without throwing.
                                fd.entitlementType = "receipt";
                            } catch (Exception e) {
                                // INVALID_PURCHASE, PUBLICATION_CONFIGURATION and NOT_FOUND only
                                // log and leave the descriptor's type as it was. Any other
                                // exception sets "UNSYNCED", which the check above accepts, so a
                                // later pass validates the receipt again.
                                if (e instanceof ViewerException &&
                                        (((ViewerException)e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE ||
                                        ((ViewerException)e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION ||
                                        ((ViewerException)e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)) {
                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", fd.productId);
                                } else {
                                    // any other failure leaves the folio marked as unsynced
                                    fd.entitlementType = "UNSYNCED";
                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", fd.productId);
                                }
                            }
                        }
                    } else {
                        DpsLog.w(DpsLogCategory.LIBRARY_UPDATE, "productID: [%s] has a receipt, but unavailable in our non-free list.", receipt.productId);
                    }
                } else if (receipt.type == Product.Type.SUBSCRIPTION) {
                    // The hash key of the built subscription decides whether this receipt is new
                    // or updates an entry already in the model.
                    Subscription subscription = _folioFactory.createSubscription(receipt);

                    // attempt to register/archive all subscription folios
                    if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {

                        // this the first occurance of this subscription
                        try {
                            // The subscription is added only after its receipt registers; a failed
                            // registration is logged and the subscription is left out.
                            _entitlementService.registerSubscriptionReceipt(receipt);
                            _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
                            modelChanged = true;
                        } catch (Exception e) {
                            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. " +
                                    "Not added to subscription list", receipt.productId);
                        }
                    } else {
                        // update subscription
                        if (_libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, receipt)) {
                            modelChanged = true;
                        }
                    }
                    // drop known subscriptions so only stale ones are left to be removed
                    updatesWithoutSubscriptions.remove(subscription.getHashKey());
                }
            }
        }

        // remove stale subscriptions.
        if (updatesWithoutSubscriptions.size() > 0) {
            ArrayList<Subscription> subscriptionsToRemove = new ArrayList<Subscription>(updatesWithoutSubscriptions.values());
            _libraryModel.removeSubscriptions(_key, subscriptionsToRemove);
            for (Subscription subscription : subscriptionsToRemove) {
                subscription.unpersist();
            }
        }

        return modelChanged;
    }

    // update model with the folio detials
    private boolean applyDescriptorForFolio(FolioDescriptor fd) {
        // Returns true whenever the folio exists, whether or not updateWith changed anything. A
        // false result keeps the descriptor queued in doWork's last loop.
        boolean done = false;
        Folio folio = _libraryModel.getFolios().get(fd.id);
        if (folio != null) {
            folio.updateWith(_key, fd);
            done = true;
        } else {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "A pending update for folio with ID %s cannot complete because the folio cannot be found.", fd.id);
        }
        return done;
    }

    // check the validiy of the DS response
    private void checkResponse(DistributionService.GetFoliosResponse response) throws DistributionException {
        // The checks run in order. An expired ticket throws first, even on an otherwise good
        // response. Next comes a null response, or a successful code with no descriptors. Last is
        // any rejected code other than 304.
        if (response != null && response.ticketIsExpired) {
            throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
        }

        // Example: a successful code with null descriptors throws UNKNOWN_ERROR here rather than
        // BAD_RESPONSE.
        if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null)) {
            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);
        }

        // A 304 passes so doWork can treat it as in sync. Any other code HttpUtils rejects throws
        // BAD_RESPONSE carrying that code.
        if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != 304) {
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
        }
    }

    // lets the user know of any exceptions
    private void handleException(final DistributionException e, DistributionService.GetFoliosResponse response) {
        // Always logs. A dialog is shown only when the library is empty or the ticket expired, so
        // a failed refresh with folios already present stays silent.
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);
        //If this has to force you to re-authenticate, popup an error dialog. otherwise do not stomp on the first issue.
        if (_libraryModel.getFolios().isEmpty() || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
            // Shown only over a LibraryActivity that has not disabled native alerts. The dialog is
            // posted through runOnUiThread because Android views must be built on the UI thread.
            final Activity currentActivity = MainApplication.getCurrentActivity();
            if (currentActivity != null && currentActivity instanceof LibraryActivity && !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
                currentActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String message = e.getUserFacingErrorMessage();
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setMessage(message);
                        builder.setNegativeButton(R.string.authenticate_button_ok, null);
                        builder.create().show();
                    }

                });
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }

    // update the price of the folio
    private void updatePrice(FolioDescriptor folioDescriptor, String price, String priceAmountMicros, String priceCurrencyCode) {
        // Null or empty inputs become empty strings. Passing all nulls, as doWork does for
        // products the store did not return, therefore clears every price field instead of keeping
        // old values.
        if (!Strings.isNullOrEmpty(price)) {
            folioDescriptor.price = price;
        } else {
            folioDescriptor.price = "";
        }

        if (!Strings.isNullOrEmpty(priceAmountMicros)) {
            folioDescriptor.priceAmountMicros = priceAmountMicros;
        } else {
            folioDescriptor.priceAmountMicros = "";
        }

        if (!Strings.isNullOrEmpty(priceCurrencyCode)) {
            folioDescriptor.priceCurrencyCode = priceCurrencyCode;
        } else {
            folioDescriptor.priceCurrencyCode = "";
        }
    }

    // update the description of the folio
    private void updateStoreDescription(FolioDescriptor folioDescriptor, String description) {
        // Follows the same null-to-empty rule as updatePrice, so a missing store description
        // blanks the field.
        if (!Strings.isNullOrEmpty(description)) {
            folioDescriptor.storeDescription = description;
        } else {
            folioDescriptor.storeDescription = "";
        }
    }
}
