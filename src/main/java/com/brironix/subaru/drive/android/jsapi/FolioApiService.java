/*
 * Mirrors Folio model changes to JavaScript for the bridge services that extend it. init creates
 * two signal handlers, and addFolioSignals and removeFolioSignals attach and detach them on a
 * folio's changed signal and on the add and remove signals of its current operations. On a change,
 * property names are translated through FOLIO_PROP_NAME_MAP, values come from getFolioJsonValue,
 * and the result goes to the subclass's sendFolioUpdate. getFolioJson builds a full snapshot the
 * same way, so partial updates and snapshots share keys and value rules.
 */
package com.brironix.subaru.drive.android.jsapi;

import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.library.operation.BaseFolioDownload;
import com.brironix.subaru.drive.android.library.operation.FolioArchive;
import com.brironix.subaru.drive.android.library.operation.FolioPurchase;
import com.brironix.subaru.drive.android.library.operation.Operation;
import com.brironix.subaru.drive.android.library.operation.OperationOwner;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.PropertyChange;
import com.brironix.subaru.drive.android.signal.Signal;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FolioApiService extends JsApiService {

    /**
     * Both handler fields stay null until init runs, so init must come before addFolioSignals. A
     * later init replaces them, and removeFolioSignals then detaches only the new objects.
     */
    private Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = null;
    private Signal.Handler<List<Operation<?>>> _folioCurrentOperationsChanged = null;

    /**
     * Native property names whose change alters the derived state value, so onFolioChanged
     * recomputes "state" when any of them appears. The first two are absent from
     * FOLIO_PROP_NAME_MAP and only trigger that recomputation.
     */
    protected static final List<String> FOLIO_STATE_PROPERTIES = Arrays.asList(new String[]{
            "currentStateChangingOperation",
            "isInstalled",
            "canDownload",
            "canPurchase",
    });

    /**
     * Maps native property names, as used by getFolioJsonValue and PropertyChange, to the keys
     * sent to JavaScript; for example, magazineTitle is sent as title and isFree as broker.
     * onFolioChanged never forwards a property name that is not listed here.
     */
    protected static final Map<String, String> FOLIO_PROP_NAME_MAP = new HashMap<String, String>(){{
        put("id", "id");
        put("downloadSize", "downloadSize");
        put("magazineTitle", "title");
        put("canDownload", "isDownloadable");
        put("isViewable", "isViewable");
        put("canArchive", "isArchivable");
        put("canUpdate", "isUpdatable");
        put("productId", "productId");
        put("folioNumber", "folioNumber");
        put("date", "publicationDate");
        put("description", "folioDescription");
        put("price", "price");
        put("filter", "filter");
        put("targetDimensions", "targetDimensions");
        put("canPurchase", "isPurchasable");
        put("entitlementType", "entitlementType");
        put("hasSections", "hasSections");
        put("isFree", "broker");
        put("isCompatible", "isCompatible");
        put("state", "state"); // method call
        put("currentTransactions", "currentTransactions"); // special
        put("isThirdPartyEntitled", "isThirdPartyEntitled");
        put("storeDescription", "description");
    }};

    protected void init() {
        _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> propertyChanges) {
                onFolioChanged(propertyChanges);
            }
        };
        _folioCurrentOperationsChanged = new Signal.Handler<List<Operation<?>>>() {
            @Override
            public void onDispatch(List<Operation<?>> operations) {
                onFolioCurrentOperationsChanged(operations);
            }
        };
    }

    /**
     * Builds one partial update from a batch of property changes, taking the folio from the first
     * change. For example, a lone currentStateChangingOperation change has no mapped key, so the
     * update holds only the recomputed state.
     */
    protected void onFolioChanged(List<PropertyChange<Folio>> propertyChanges) {
        Folio folio;

        try {
            JSONObject obj = new JSONObject();
            boolean stateChanged = false;
            folio = null;

            for (PropertyChange<Folio> propChange : propertyChanges) {
                if(folio == null) {
                    folio = propChange.getChangedObject();
                }

                String mappedKey = FOLIO_PROP_NAME_MAP.get(propChange.getPropertyName());
                // The change's new value is preferred for plain properties; derived ones such as
                // price or state ignore it and are read from the folio.
                Object folioJsonValue = getFolioJsonValue(folio, propChange.getPropertyName(), propChange.getNewValue());
                // Unmapped names are skipped, and so is a change whose value resolves to null, so
                // no key is sent for that property.
                if(mappedKey != null && folioJsonValue != null) {
                    obj.put(mappedKey, folioJsonValue);
                }

                if (FOLIO_STATE_PROPERTIES.contains(propChange.getPropertyName())) {
                    stateChanged = true;
                }

                // If entitlementType changes, we also change the associated isThirdPartyEntitled property
                if("entitlementType".equals(propChange.getPropertyName())) {
                    obj.put("isThirdPartyEntitled", getFolioJsonValue(folio, "isThirdPartyEntitled",  null));
                }

                // If isFree changes, we also change the associated price and entitlementType properties
                if("isFree".equals(propChange.getPropertyName())) {
                    obj.put("price", getFolioJsonValue(folio, "price", null));
                    obj.put("entitlementType", getFolioJsonValue(folio, "entitlementType", null));
                }
            }

            if (stateChanged) {
                // Computed once after the loop from the folio's current flags and operation, so
                // several state properties in one batch still yield a single state key.
                obj.put("state", getFolioState(folio));
            }

            // An empty batch leaves folio null and nothing is sent; the same happens when no
            // change in the batch produced a key.
            if (folio != null && obj.length() > 0) {
                sendFolioUpdate(obj, folio);
            }

        } catch(JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    /**
     * One handler serves both the add and remove signals. It resends the folio's full set of
     * current operation keys, not just the one that changed. An empty list is ignored, and so is
     * an owner that is not a Folio.
     */
    protected void onFolioCurrentOperationsChanged(List<Operation<?>> operations) {
        if(operations.size() > 0) {
            OperationOwner owner = operations.get(0).getOwner();
            if(owner instanceof Folio) {
                Folio folio = (Folio)owner;

                JSONArray currentTransactions = new JSONArray();

                for (String operationKey : folio.getCurrentOperations().keySet()) {
                    currentTransactions.put(operationKey);
                }

                JSONObject obj = new JSONObject();
                try {
                    obj.put("currentTransactions", currentTransactions);
                    sendFolioUpdate(obj, folio);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        }
    }

    /**
     * Null folios are ignored. The same handler objects are registered on every folio, and the
     * handlers take the folio from each event's data.
     */
    protected void addFolioSignals(Folio folio) {
        if(folio != null) {
            folio.getChangedSignal().add(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().add(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().add(_folioCurrentOperationsChanged);
        }
    }

    protected void removeFolioSignals(Folio folio) {
        if(folio != null) {
            folio.getChangedSignal().remove(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().remove(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().remove(_folioCurrentOperationsChanged);
        }
    }

    /**
     * Full snapshot of one folio: a "type" of "Folio" plus every mapped property read with no new
     * value, so each key holds the folio's current value. Null values leave their key absent,
     * because org.json's put removes the key for null.
     */
    protected JSONObject getFolioJson(Folio folio) throws JSONException {
        JSONObject folioObj = new JSONObject();

        folioObj.put("type", "Folio");
        for(Map.Entry<String, String> entry : FOLIO_PROP_NAME_MAP.entrySet()) {
            Object value = getFolioJsonValue(folio, entry.getKey(), null);
            folioObj.put(entry.getValue(), value);
        }

        return folioObj;
    }

    /**
     * Subclasses decide how an update for the given folio reaches JavaScript.
     */
    protected abstract void sendFolioUpdate(JSONObject data, Folio folio) throws JSONException;

    protected String getFolioBroker(Folio folio) {
        return folio.isFree() ? "noChargeStore" : "appleStore";
    }

    /**
     * Gives 201 while a download runs, 101 while a purchase runs, and null while an archive runs,
     * which keeps the key out of the JSON. Any other operation, or none, falls through to the flag
     * checks.
     */
    protected Integer getFolioState(Folio folio) {
        Integer state = 0;

        Operation currentOperation = folio.getCurrentStateChangingOperation();
        if(currentOperation != null) {
            if(currentOperation instanceof BaseFolioDownload) {
                state = 201;
            } else if(currentOperation instanceof FolioPurchase) {
                state = 101;
            } else if(currentOperation instanceof FolioArchive) {
                return null;
            }
        }

        // No state from a running operation, derive it from the folio's flags
        if(state.intValue() == 0) {
            // Flags are checked in priority order; for example, an installed folio that is still
            // downloadable gives 1000, and a folio with no flags set gives 50.
            if(folio.isInstalled()) {
                state = 1000;
            } else if(folio.canDownload()) {
                state = 200;
            } else if(folio.canPurchase()) {
                state = 100;
            } else {
                state = 50;
            }
        }

        return state;
    }

    /**
     * Maps the entitlement string to a number from 1 to 5. A non-empty but unrecognised string
     * gives 0 even for a free folio, because the isFree fallback only runs when the string is null
     * or empty.
     */
    protected int getFolioEntitlementType(Folio folio) {
        String folioEntitlementType = folio.getEntitlementType();
        if(!Strings.isNullOrEmpty(folioEntitlementType)) {
            if(folioEntitlementType.equals("free")) {
                return 1;
            } else if(folioEntitlementType.equals("receipt")) {
                return 2;
            } else if(folioEntitlementType.equals("subscription")) {
                return 3;
            } else if(folioEntitlementType.equals("integrator")) {
                return 4;
            } else if(folioEntitlementType.equals("promotion")) {
                return 5;
            }
        } else {
            // Somehow an entitlementType was not set, try to determine it through the isFree property:
            if(folio.isFree()) {
                return 1;
            }
        }

        // We were unable to determine the entitlementType, return 0 (UNKNOWN) as a fallback:
        return 0;
    }

    protected String getFolioPrice(Folio folio) {
        if(folio.isFree()){
            // Free folios show a string resource from the app context instead of their own price.
            return MainApplication.getAppContext().getResources().getString(2131296276);
        } else {
            return folio.getPrice();
        }
    }

    /**
     * Resolves one property to its JSON value by its native name. For plain properties a non-null
     * newValue wins; otherwise the folio getter is used. Derived properties (isFree, price,
     * entitlementType, state, currentTransactions, isThirdPartyEntitled) are always recomputed
     * from the folio, hasSections is always false, and unknown names give null.
     */
    protected Object getFolioJsonValue(Folio folio, String propName, Object newValue) {
        Object value = null;
        if (propName.equals("id")) {
            value = newValue == null? folio.getId() : newValue;
        } else if (propName.equals("downloadSize")) {
            value = newValue == null? folio.getDownloadSize() : newValue;
        } else if (propName.equals("magazineTitle")) {
            value = newValue == null? folio.getMagazineTitle() : newValue;
        } else if (propName.equals("canDownload")) {
            value = newValue == null? folio.canDownload() : newValue;
        } else if (propName.equals("isViewable")) {
            value = newValue == null? folio.isViewable() : newValue;
        } else if (propName.equals("canArchive")) {
            value = newValue == null? folio.canArchive() : newValue;
        } else if (propName.equals("canUpdate")) {
            value = newValue == null? folio.canUpdate() : newValue;
        } else if (propName.equals("canPurchase")) {
            value = newValue == null? folio.canPurchase() : newValue;
        } else if (propName.equals("productId")) {
            value = newValue == null? folio.getProductId() : newValue;
        } else if (propName.equals("folioNumber")) {
            value = newValue == null? folio.getFolioNumber() : newValue;
        } else if (propName.equals("date")) {
            // Dates are sent as epoch milliseconds. A non-Date newValue is ignored in favour of
            // the folio's own date, and a missing date gives null.
            Long timestamp;
            if(newValue != null && newValue instanceof Date) {
                timestamp = ((Date)newValue).getTime();
            } else {
                timestamp = folio.getDate() != null? folio.getDate().getTime() : null;
            }
            value = timestamp;
        } else if (propName.equals("description")) {
            value = newValue == null? folio.getDescription() : newValue;
        } else if (propName.equals("filter")) {
            value = newValue == null? folio.getFilter() : newValue;
        } else if (propName.equals("targetDimensions")) {
            if(newValue != null) {
                value = newValue;
            } else {
                value = folio.getTargetDimensions() == null? null: folio.getTargetDimensions().toString();
            }
        } else if (propName.equals("isCompatible")) {
            value = newValue == null? folio.isCompatible() : newValue;
        } else if(propName.equals("hasSections")) {
            value = false;
        } else if(propName.equals("isFree")) {
            value = getFolioBroker(folio);
        } else if(propName.equals("price")) {
            value = getFolioPrice(folio);
        } else if(propName.equals("entitlementType")) {
            value = getFolioEntitlementType(folio);
        } else if(propName.equals("state")) {
            value = getFolioState(folio);
        } else if (propName.equals("currentTransactions")) {
            JSONArray currentTransactions = new JSONArray();
            for (String operationKey : folio.getCurrentOperations().keySet()) {
                currentTransactions.put(operationKey);
            }
            value = currentTransactions;
        } else if (propName.equals("isThirdPartyEntitled")) {
            // True only when the entitlement string is exactly integrator; null gives false.
            value = "integrator".equals(folio.getEntitlementType());
        } else if (propName.equals("storeDescription")) {
            value = newValue == null? folio.getStoreDescription() : newValue;
        }

        return value;
    }


}
