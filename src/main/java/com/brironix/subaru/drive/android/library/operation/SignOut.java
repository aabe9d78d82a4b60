/*
 * Signs the user out, then brings the library's folios into line with what the account still
 * grants. In the viewer mode reported by the settings service, doWork() cancels downloads and
 * drops folios that are not installed. Otherwise it groups folios by product id and cancels paid
 * downloads. When online, it rewrites each folio's entitlement from the service's list and clears
 * folios the list does not mention. When offline, or when fetching entitlements fails, only
 * "integrator" entitlements are cleared. Every change goes through updateWith() with _key, and the
 * model is persisted only when some update reports a change.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.brironix.subaru.drive.android.auth.AuthenticationProvider;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.entitlement.Entitlement;
import com.brironix.subaru.drive.android.entitlement.EntitlementService;
import com.brironix.subaru.drive.android.entitlement.exceptions.EntitlementException;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.vo.FolioDescriptor;
import com.brironix.subaru.drive.android.persistence.PersistenceManager;
import com.brironix.subaru.drive.android.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignOut extends Operation<Void>
{
    @Inject
    AuthenticationProvider _authenticationProvider;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    SettingsService _settingsService;

    protected SignOut()
    {
        super(true);
    }
    
    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // Uses the injected library model as this operation's owner, so _libraryModel must already
        // be set when postConstruct() runs.
        this.setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable
    {
        boolean updated = false;
        // Logout runs before any folio work, so it takes effect on both paths even if a later step
        // throws.
        _authenticationProvider.logout();

        /* check the operating mode.  If running ACV, use the dedicated sign-out path */
        Boolean isAdobeContentViewer = _settingsService.isAdobeContentViewer();
        if(isAdobeContentViewer) {
            this.doWorkForAdobeContentViewer();
            return;
        }

        // Maps product id to folios. Ids are removed as entitlements match them, so whatever
        // remains afterwards is the set of folios the account no longer covers.
        Multimap<String, Folio> pendingFolios = HashMultimap.create();

        // Index folios by product id. Cancel in-progress downloads of paid, entitled folios.
        for (Folio folio : _libraryModel.getFolios().values()) {
            // A folio without a product id is never indexed, so no entitlement update or clearing
            // ever reaches it.
            if (Strings.isNullOrEmpty(folio.getProductId())) {
                continue;
            }
            pendingFolios.put(folio.getProductId(), folio);
            // A download is cancelled only when the folio is paid, is downloading and already
            // carries an entitlement type.
            if (folio.isFree() || !folio.isDownloading() || folio.getEntitlementType() == null) {
                continue;
            }

            Operation currentOperation = folio.getCurrentStateChangingOperation();
            if (currentOperation != null && (currentOperation instanceof BaseFolioDownload)) {
                currentOperation.cancel();
            }
        }

        // If we are online, try to get the current entitlements.
        if (_networkUtils.isOnline())
        {
            boolean entitlementsUpdated = false;
            try {
                List<Entitlement> entitlements = _entitlementService.getEntitlements();
                // A null list ends the operation here, skipping both the leftover clearing and the
                // persist.
                if (entitlements == null) {
                    // No entitlement data; leave the folios untouched.
                    return;
                }

                for (Entitlement entitlement : entitlements) {
                    Collection<Folio> folios = pendingFolios.get(entitlement.productId);
                    // An entitlement finds an empty collection when no folio has its product id,
                    // or when an earlier entitlement with the same id already removed them; either
                    // case is only logged. For example, the list [A, A] updates A's folios once
                    // and logs the second A.
                    if (folios.isEmpty()) {
                        DpsLog.e(DpsLogCategory.AUTHENTICATION, "A pending update for folio with product id %s" +
                                "could not complete because the folio could not be found.", entitlement.productId);
                        continue;
                    }

                    for (Folio folio : folios) {
                        FolioDescriptor folioDescriptor = new FolioDescriptor();
                        folioDescriptor.id = folio.getId();
                        // Null entitlement fields become empty strings in the descriptor.
                        folioDescriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                        folioDescriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                        folioDescriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                        // updateWith() is evaluated before the ||, so every folio is still updated
                        // after the flag turns true.
                        entitlementsUpdated = folio.updateWith(_key, folioDescriptor) || entitlementsUpdated;
                    }

                    // Removing the id marks these folios as covered, so the leftover loop below
                    // skips them.
                    pendingFolios.removeAll(entitlement.productId);
                }

                for (Folio folio : pendingFolios.values()) {
                    // Remove the entitlement from the folios we've not seen anywhere in the entitlement list.
                    FolioDescriptor folioDescriptor = new FolioDescriptor();
                    folioDescriptor.id = folio.getId();
                    // An empty entitlement type removes whatever entitlement the folio held, of
                    // any kind.
                    folioDescriptor.entitlementType = "";
                    entitlementsUpdated = folio.updateWith(_key, folioDescriptor) || entitlementsUpdated;
                }
                if (entitlementsUpdated) {
                    _libraryModel.persist();
                }
            } catch (EntitlementException e) {
                DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "exception while trying to get entitlements.");
                // Clear the integrator entitlements; persisting happens at the end.
                if (clearIntegratorEntitlements(pendingFolios.values()) || entitlementsUpdated) {
                    updated = true;
                }
            }
        }
        else {
            // Offline: clear the integrator entitlements.
            if (clearIntegratorEntitlements(pendingFolios.values())) {
                updated = true;
            }
        }

        // Reached only by the failure and offline paths; the successful online path persists
        // inside the try.
        if (updated) {
            _libraryModel.persist();
        }
    }

    private void doWorkForAdobeContentViewer() throws Throwable
    {
        // Folios are collected first so the model's collection is not changed while the loop
        // iterates over it.
        List<Folio> foliosToRemove=new ArrayList<Folio>();
        for(Folio folio: _libraryModel.getFolios().values())
        {
            //  Get rid of all folios that are not installed
            /* cancel in-progress downloads */
            Operation current=folio.getCurrentStateChangingOperation();
            // Downloads are cancelled on every folio, installed or not.
            if(current instanceof BaseFolioDownload)
            {
                current.cancel();
            }
            if(folio.isInstalled())
            {
                continue;
            }
            foliosToRemove.add(folio);
        }

        if (foliosToRemove.size()>0)
        {
            // The model is updated and saved before each removed folio's own stored data is
            // dropped.
            _libraryModel.removeFolios(_key, foliosToRemove);
            _libraryModel.persist();
            for(Folio folio: foliosToRemove)
            {
                folio.unpersist();
            }
        }
    }

    /**
     * Returns true if at least one folio reported a change. An empty collection, or one with no
     * "integrator" folios, returns false; the type match is exact and case-sensitive.
     */
    private boolean clearIntegratorEntitlements(Collection<Folio> folios) {
        boolean updated = false;
        for (Folio folio : folios) {
            // Only folios entitled through the integrator are cleared.
            if (!"integrator".equals(folio.getEntitlementType())) {
                continue;
            }

            FolioDescriptor folioDescriptor = new FolioDescriptor();
            folioDescriptor.id = folio.getId();
            folioDescriptor.entitlementType = "";
            updated = folio.updateWith(_key, folioDescriptor) || updated;
        }
        return updated;
    }
}
