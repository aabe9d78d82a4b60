package com.brironix.subaru.drive.android.purchasing;

import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.library.model.Marketplace;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase receipt from the Google, Amazon or Samsung marketplace
 */
public class Receipt
{
    /**
     * The marketplace (GOOGLE, AMAZON or SAMSUNG)
     */
    public final Marketplace marketplace;

    /**
     * The userId - only set for Amazon and Samsung purchases
     */
    public final String userId ;

    /**
     * The purchaseToken of the purchase
     */
    public final String purchaseToken;

    /**
     * A productId - contains the Google, Amazon or Samsung (Adobe) productId
     */
    public final String productId;

    /**
     * The subscription start date - only set for Amazon subscriptions
     */
    public final Date subscriptionStartDate;

    /**
     * The subscription end date - only set for Amazon subscriptions
     */
    public final Date subscriptionEndDate;

    /**
     * The type of product - either single or subscription
     */
    public final Product.Type type;

    /**
     * The Google signature - only set for Google purchases
     */
    public final String googleSignature;

    /**
     * The json object - only set for Google purchases
     */
    public final String googleOriginalJson;

    /**
     * Google order id
     */
    public final String googleOrderId;

    /*
     * Google package name
     */
    public final String googlePackageName;

    /*
     * Google purchase time
     */
    public final Date googlePurchaseTime;

    /**
     * An enum representing different purchase states received from Google
     */
    public enum State {
        /**
         * The int values are the purchase states read from the Google JSON; fromInt and toInt must
         * stay in step with them.
         */
        PURCHASED(0),
        CANCELLED(1),
        REFUNDED(2);

        private State(int state) {
            _state = state;
        }

        public int toInt() {
            return _state;
        }

        /**
         * Any value outside 0..2 throws, which makes the Google constructor throw as well.
         */
        public static State fromInt(int state) {
            switch (state){
                case 0:
                    return PURCHASED;
                case 1:
                    return CANCELLED;
                case 2:
                    return REFUNDED;
                default:
                    throw new IllegalArgumentException("Unknown purchase state");
            }
        }

        private final int _state;
    }

    /*
     * Google purchase state
     */
    public final State googlePurchaseState;

    /*
     * Google developer payload
     */
    public final String googlePayload;

    /*
     * Samsung
     */
    public final String samsungDeviceId;
    public final String samsungPublisherId;
    public final String samsungProductId;
    public final boolean samsungIsTest;

    /**
     * The constructor for Google
     */
    public Receipt(String signedData, String signature) throws JSONException
    {
        this.marketplace = Marketplace.GOOGLE;
        this.googleOriginalJson = signedData;
        this.googleSignature = signature;

        // optString/optLong/optInt never throw for a missing key. They return "" or 0, so a
        // missing purchaseTime becomes the epoch and a missing purchaseState becomes PURCHASED.
        JSONObject json = new JSONObject(googleOriginalJson);
        this.productId = json.optString("productId");
        this.purchaseToken = json.optString("purchaseToken");
        this.googleOrderId = json.optString("orderId");

        this.googlePackageName = json.optString("packageName");
        this.googlePurchaseTime = new Date(json.optLong("purchaseTime"));
        this.googlePurchaseState = State.fromInt(json.optInt("purchaseState"));
        this.googlePayload = json.optString("developerPayload");

        // Initialize optional values for Amazon
        this.userId = null;
        // Google receipts are always treated as SINGLE here, even for subscriptions.
        this.type = Product.Type.SINGLE;
        this.subscriptionStartDate = null;
        this.subscriptionEndDate = null;

        // Samsung
        this.samsungDeviceId = null;
        this.samsungPublisherId = null;
        this.samsungProductId = null;
        this.samsungIsTest = false;
    }

    /**
     * The constructor for Amazon
     */
    public Receipt(com.amazon.inapp.purchasing.Receipt r, String userId) throws IllegalArgumentException
    {
        if (r == null) {
            throw new IllegalArgumentException("receipt should not be null");
        }

        this.marketplace = Marketplace.AMAZON;
        this.userId = userId;

        this.purchaseToken = r.getPurchaseToken();
        this.productId = r.getSku();

        // Initialize optional values for Amazon
        if (r.getItemType() == Item.ItemType.SUBSCRIPTION) {
            this.type = Product.Type.SUBSCRIPTION;
            this.subscriptionStartDate = r.getSubscriptionPeriod().getStartDate();
            this.subscriptionEndDate = r.getSubscriptionPeriod().getEndDate();
        } else {
            this.type = Product.Type.SINGLE;
            this.subscriptionStartDate = null;
            this.subscriptionEndDate = null;
        }

        // Initialize optional values for Google
        this.googleOrderId = null;
        this.googleSignature = null;
        this.googlePackageName = null;
        this.googlePurchaseTime = null;
        this.googlePurchaseState = null;
        this.googlePayload = null;
        this.googleOriginalJson = null;

        // Samsung
        this.samsungDeviceId = null;
        this.samsungPublisherId = null;
        this.samsungProductId = null;
        this.samsungIsTest = false;
    }

    /**
     * The constructor for Samsung
     */
    public Receipt(Bundle r) {
        if (r == null) {
            throw new IllegalArgumentException("receipt should not be null");
        }

        marketplace = Marketplace.SAMSUNG;
        productId = r.getString("adobeProductId");
        purchaseToken = r.getString("purchaseId");
        userId = r.getString("userId");
        samsungDeviceId = r.getString("deviceId");
        samsungIsTest = r.getBoolean("isTest");
        samsungPublisherId = r.getString("publisherId");
        samsungProductId = r.getString("samsungProductId");
        // Only orderType 4 counts as a subscription; any other value, including a missing one (0),
        // counts as SINGLE.
        if (r.getInt("orderType") == 4)
            type = Product.Type.SUBSCRIPTION;
        else
            type = Product.Type.SINGLE;

        // Initialize optional values for Amazon
        subscriptionStartDate = null;
        subscriptionEndDate = null;

        // Initialize optional values for Google
        this.googleOrderId = null;
        this.googleSignature = null;
        this.googlePackageName = null;
        this.googlePurchaseTime = null;
        this.googlePurchaseState = null;
        this.googlePayload = null;
        this.googleOriginalJson = null;
    }

    /**
     * Serializes the receipt in the format of its marketplace; Samsung receipts are Base64 encoded
     */
    public String toString()
    {
        JSONObject receipt = new JSONObject();
        try
        {
            if(marketplace == Marketplace.GOOGLE)
            {
                receipt.put("signedData", googleOriginalJson);
                receipt.put("signature", googleSignature);
                return receipt.toString();
            }
            else if(marketplace == Marketplace.AMAZON)
            {
                receipt.put("purchaseToken", purchaseToken);
                receipt.put("userId", userId);
                return receipt.toString();
            }
            else if(marketplace == Marketplace.SAMSUNG)
            {
                receipt.put("adobeProductId", productId);
                receipt.put("purchaseId", purchaseToken);
                receipt.put("userId", userId);
                // The orderType is rebuilt from type, so a Samsung order type other than 4 is
                // written back as 1.
                receipt.put("orderType", type == Product.Type.SUBSCRIPTION ? 4 : 1);
                receipt.put("deviceId", samsungDeviceId);
                receipt.put("publisherId", samsungPublisherId);
                receipt.put("samsungProductId", samsungProductId);
                receipt.put("isTest", samsungIsTest);
                // Base64.DEFAULT inserts line breaks into longer output, so consumers must accept
                // wrapped text.
                return Base64.encodeToString(receipt.toString().getBytes("UTF-8"), Base64.DEFAULT);
            }
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt", e);
        }
        catch (UnsupportedEncodingException e)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to Base64 encode Receipt", e);
        }

        return "";
    }
}
