/*
 * Holds one product's details, parsed either from a Google Play SKU-details JSON string or from an
 * Amazon in-app purchasing `Item`, with the type mapped onto `Type`. `toString` returns the
 * original JSON for parsed products. For `Item`-built ones it builds JSON from the fields once and
 * caches it.
 */
package com.brironix.subaru.drive.android.purchasing;

import com.amazon.inapp.purchasing.Item;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    public final String id;
    public final Type type;
    public final String price;
    public final String priceAmountMicros;
    public final String priceCurrencyCode;
    public final String title;
    public final String description;
    private String _json;

    /**
     * Each constant's string is the billing item-type value it matches, "inapp" or "subs".
     * `fromString` throws for null or unmatched input.
     */
    public enum Type {
        SINGLE("inapp"),
        SUBSCRIPTION("subs");

        private String _type;

        Type(String type) {
            _type = type;
        }

        @Override
        public String toString() {return _type;}

        public static Type fromString(CharSequence productType) {
            if (productType != null) {
                for (Type b : Type.values()) {
                    if (b.toString().contentEquals(productType)) {
                        return b;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown product type");
        }

    }

    /**
     * `optString` yields "" for missing keys, so absent fields become empty strings. A missing or
     * unknown type makes `fromString` throw `IllegalArgumentException`, while malformed JSON
     * throws `JSONException`.
     */
    public Product(String skuDetails) throws JSONException {
        _json = skuDetails;

        JSONObject json = new JSONObject(_json);
        id = json.optString("productId");
        type = Type.fromString(json.optString("type"));
        price = json.optString("price");
        priceAmountMicros = json.optString("price_amount_micros");
        priceCurrencyCode = json.optString("price_currency_code");
        title = json.optString("title");
        description = json.optString("description");
    }

    /**
     * Micros and currency code are left null here. Item types other than `ENTITLED` and
     * `SUBSCRIPTION` are rejected.
     */
    public Product(Item skuDetails) throws IllegalArgumentException{
        id = skuDetails.getSku();
        price = skuDetails.getPrice();
        priceAmountMicros = null;
        priceCurrencyCode = null;
        title = skuDetails.getTitle();
        description = skuDetails.getDescription();
        if (skuDetails.getItemType() == Item.ItemType.ENTITLED) {
            type = Type.SINGLE;
        } else if (skuDetails.getItemType() == Item.ItemType.SUBSCRIPTION) {
            type = Type.SUBSCRIPTION;
        } else {
            throw new IllegalArgumentException("We don't support such item type: " +
                    skuDetails.getItemType());
        }
    }

    @Override
    public String toString() {
        // `_json` is null only for `Item`-built products until the first call builds and caches
        // it.
        if (_json == null) {
            JSONObject json = new JSONObject();

            try {
                String[] keys = new String[] {
                        "productId",
                        "type",
                        "price",
                        "title",
                        "description",
                        "price_amount_micros",
                        "price_currency_code"
                };

                String[] values = new String[] {
                        id,
                        type.toString(),
                        price,
                        title,
                        description,
                        priceAmountMicros,
                        priceCurrencyCode
                };

                // putOpt skips entries whose value is null
                for (int n = 0; n < keys.length; n++)
                    json.putOpt(keys[n], values[n]);

                _json = json.toString();
            } catch (JSONException e) {
                // On an encoding failure, `_json` stays null, this call returns null, and the next
                // call tries again.
                DpsLog.e(DpsLogCategory.PURCHASING, e, "unable to encode json");
            }
        }

        return _json;
    }
}
