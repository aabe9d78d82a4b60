package com.brironix.subaru.drive.android.analytics;

import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.library.model.Marketplace;

/**
 * This enum provides the current distribution channel / market place of the app.
 *
 */
public enum AnalyticsMarketPlace {
    AMAZON_STORE("amazonStore"),
    ANDROID_STORE("androidStore"),
    SAMSUNG_STORE("samsungStore"),
    OTHER_STORE("otherStore"),
    /**
     * The empty label lets getProductsString skip appending a marketplace for NONE.
     */
    NONE("");                      //fallback if no market place was found

    String _marketPlace;

    AnalyticsMarketPlace(String marketplace) {
        this._marketPlace = marketplace;
    }

    @Override
    public String toString() {
        return _marketPlace;
    }

    /**
     * Determine the distribution channel of installation source.
     *
     * @param installer the package name that installed our application
     * @return the {@link AnalyticsMarketPlace} of our application if it was installed by one of the market places,
     * {@link AnalyticsMarketPlace#OTHER_STORE} for any other installer,
     * {@link AnalyticsMarketPlace#NONE} if the installer is unknown
     */
    public static AnalyticsMarketPlace getDistributionChannel(String installer) {
        AnalyticsMarketPlace marketplace = NONE;

        if (!Strings.isNullOrEmpty(installer)) {
            // Prefix matching so installer names that extend these package names still map to the
            // same store.
            if (installer.startsWith("com.android.vending")) {              // public Android Google Market Place
                marketplace = ANDROID_STORE;

            } else if (installer.startsWith("com.amazon.venezia")) {        // public Amazon Market Place
                marketplace = AMAZON_STORE;

            } else if (installer.startsWith("com.sec.android.app.samsungapps")) { // public Samsung App Store
                marketplace = SAMSUNG_STORE;
            } else {
                // Any other non-empty installer counts as another store; only null or empty gives
                // NONE.
                marketplace = OTHER_STORE;
            }
        }
        return marketplace;
    }

    /**
     * Returns the analytics marketplace of the specified {@link Marketplace} that is used for the Omniture reporting
     * for the different market places.
     *
     * @param marketplace the toolkit marketplace that is used to determine the analytics marketplace enum
     * @return Analytics marketplace of the specified marketplace
     */
    public static AnalyticsMarketPlace getAnalyticsMarketplace(Marketplace marketplace) {
        // Any marketplace other than the three listed, including null, maps to NONE rather than
        // OTHER_STORE.
        return marketplace == Marketplace.GOOGLE ? AnalyticsMarketPlace.ANDROID_STORE
                : marketplace == Marketplace.AMAZON ? AnalyticsMarketPlace.AMAZON_STORE
                        : marketplace == Marketplace.SAMSUNG ? AnalyticsMarketPlace.SAMSUNG_STORE :
                                AnalyticsMarketPlace.NONE;
    }
}
