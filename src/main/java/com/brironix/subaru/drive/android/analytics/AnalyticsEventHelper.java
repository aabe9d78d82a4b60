package com.brironix.subaru.drive.android.analytics;

import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.SupportedOrientations;
import com.brironix.subaru.drive.android.model.Article;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Utility class that provides convenience methods for analytics events and helper methods.
 *
 */
public class AnalyticsEventHelper {
    /**
     * Return the products string expected by Omniture. Only relevant for product-related track events.
     *
     * @param event A TrackEvent that was dispatched
     * @return the products string for event
     */
    public static String getProductsString(TrackEvent event) {
        // 'products' is in the format: <category>;<product>;<units>;<price>
        String products = null;
        if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START) ||
                event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
            // Result before the optional parts is "<purchaseType>;<productId>"; null fields are
            // formatted as the text "null".
            products = String.format(Locale.US, "%s;%s", event.purchaseType, event.productId);
            if (event.marketplace != null && !Strings.isNullOrEmpty(event.marketplace.toString())) {
                // The marketplace is appended to the product with a dot, e.g.
                // "single;id123.androidStore".
                products = String.format(Locale.US, "%s.%s", products, event.marketplace.toString());
            }
            if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
                // Units and price are only added on completion, e.g. "single;id123;1;2.99"; a null
                // price becomes an empty last field.
                products = String.format(Locale.US, "%s;%d;%s", products, event.units, Strings.nullToEmpty(event.price));
            }
        }

        return products;
    }

    /**
     * Convert a price_amount_micros to the expected value for omniture.
     * Sample: Input price_amount_micros of 2000000 results in 2.
     *
     * @param priceAmountMicros The incoming price value as string
     * @return the price value as expected by Omniture
     */
    public static String getPriceFromPriceAmountMicros(String priceAmountMicros) {
        // priceAmountMicros is 1000000th's of the Money currency.
        double priceValue = Double.parseDouble(priceAmountMicros) / 1000000;
        // At most six fraction digits are kept, which covers micros exactly: 2990000 gives "2.99".
        // DecimalFormat uses US symbols, so the separator is always a dot. A non-numeric
        // input throws NumberFormatException.
        return new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US)).format(priceValue);
    }

    /**
     * Determine the locale of a formatted price string.
     * @param formattedPrice  The combination string that contains a formatted price.
     * @return                The matching locale, or the locale of the current configuration as a fallback if
     *                        detection was not possible.
     */
    private static Locale getLocaleOfFormattedPrice(String formattedPrice) {
        // The configuration locale is both the fallback and the result for null input; a null
        // input logs nothing.
        Locale locale = MainApplication.getAppContext().getResources()
                .getConfiguration().locale;
        boolean found = false;

        if (formattedPrice != null) {
            // remove digits, separators and whitespace, leaving the currency symbol
            String currencySymbol = formattedPrice.replaceAll("[0-9.,\\s+]", "");
            // try to match the currency symbol of an available locale
            for (Locale availableLocale : NumberFormat.getAvailableLocales()) {
                // The first available locale whose symbol matches wins, so a symbol shared by
                // several currencies, like "$", maps to whichever locale comes first.
                NumberFormat nf = NumberFormat.getCurrencyInstance(availableLocale);
                // compare against both the localized and the default currency symbol
                if (nf.getCurrency().getSymbol(availableLocale).equals(currencySymbol)
                        || nf.getCurrency().getSymbol().equals(currencySymbol)) {
                    locale = availableLocale;
                    found = true;
                    break;
                }
            }
            if (!found) {
                DpsLog.e(DpsLogCategory.ANALYTICS, "Could not detect locale of formatted price: %s; "
                        + "The following fallback locale will be used: %s.", formattedPrice, locale.toString());
            }
        }

        return locale;
    }

    /**
     * Determine the 3-letter currency code from a formatted price string.
     * @param formattedPrice  The combination string that contains a formatted price.
     * @return                The 3-letter currency code like USD, EUR...
     */
    public static String getCurrencyCodeFromFormattedPrice(String formattedPrice) {
        Locale desiredLocale = AnalyticsEventHelper.getLocaleOfFormattedPrice(formattedPrice);
        Currency currency = NumberFormat.getCurrencyInstance(desiredLocale).getCurrency();
        return currency.getCurrencyCode();
    }

    /**
     * Determine the price from a formatted price.
     *
     * Sample: "$ 1.5" is formatted for USA and results in the return value '1.5'.
     *
     * @param formattedPrice  The incoming price string as formatted input value.
     * @return The numeric price value as non-localized string.
     */
    public static String getPriceFromFormattedPrice(String formattedPrice) {
        String numericPriceValue = null;
        if (formattedPrice != null) {
            // ensure that your formattedPrice is trimmed:
            formattedPrice = formattedPrice.trim();

            // remove digits, separators and whitespace, leaving the currency symbol
            String currencySymbol = formattedPrice.replaceAll("[0-9.,\\s+]", "");
            // An empty symbol (digits only) gives index 0 and an empty cut, so the whole trimmed
            // string is kept.
            int currencyIndex = formattedPrice.indexOf(currencySymbol);
            // handle the case that the first letter is a currency symbol, not tested for multiple currency symbols
            if (currencyIndex == 0) {
                // cut off currency symbol (several letters possible) and trim resulting string:
                numericPriceValue = formattedPrice.substring(currencySymbol.length()).trim();
            } else {
                // cut the input at the currency index and trim resulting string:
                numericPriceValue = formattedPrice.substring(0, currencyIndex).trim();
            }

            // replace eventual French "," to "."
            numericPriceValue = numericPriceValue.replaceAll(",", ".");
        }

        return numericPriceValue;
    }

    /**
     * Get the orientation value for the dimensions of a folio.
     *
     * @param supportedOrientations The orientation the folio supports
     * @param currentOrientation The current orientation of the device
     * @return the correct orientation for the folio
     */
    public static AnalyticsOrientation getOrientationForFolio(SupportedOrientations supportedOrientations,
                                                              AnalyticsOrientation currentOrientation) {
        // If the Folio supports only landscape then we should always send landscape or landscape_flipped
        // irrespective of what the current orientation is, keeping the flipped state.
        if (supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
            // currentOrientation must not be null here; isFlipped() is called on it for
            // single-orientation folios.
            currentOrientation = (currentOrientation.isFlipped() ?
                    AnalyticsOrientation.LANDSCAPE_FLIPPED : AnalyticsOrientation.LANDSCAPE);
        } else if (supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
            currentOrientation = (currentOrientation.isFlipped() ?
                    AnalyticsOrientation.PORTRAIT_FLIPPED : AnalyticsOrientation.PORTRAIT);
        }
        return currentOrientation;
    }

    /**
     * Utility method for updating the network and orientation status of a cached event.
     * @param currentTrackEvent - the current event being dispatched
     * @param cachedTrackEvent - a cached event
     */
    public static void updateNetworkAndOrientationForCachedEvent(TrackEvent currentTrackEvent,
            TrackEvent cachedTrackEvent) {
        currentTrackEvent.networkStatus = cachedTrackEvent.networkStatus;
        // Folio related events use the orientation supported by the folio.
        if (TrackEventType.isFolioRelatedEvent(currentTrackEvent.eventTypes.get(0))) {
            currentTrackEvent.orientation = AnalyticsEventHelper.getOrientationForFolio(
                    currentTrackEvent.folioSupportedOrientations, cachedTrackEvent.orientation);

        } else {
            currentTrackEvent.orientation = cachedTrackEvent.orientation;
        }
    }

    /**
     * Get the page name expected by Omniture.
     *
     * @param event A TrackEvent that was dispatched
     * @return the page name to use as the value for the pageName key
     */
    public static String getOmniturePageName(TrackEvent event) {
        // Default to the name, and then append the folio and article information as necessary
        String pageName = event.getName();

        // Stack title or id is only added when a folio name exists; a null folio name keeps just
        // the event name.
        if (!Strings.isNullOrEmpty(event.folioName)) {
            pageName += " | " + event.folioName;
            if (!Strings.isNullOrEmpty(event.stackTitle)) {
                pageName += " | " + event.stackTitle;
            } else if (!Strings.isNullOrEmpty(event.stackId)) {
                pageName += " | " + event.stackId;
            }
        }
        return pageName;
    }

    /**
     * Get the context key expected by Omniture.
     *
     * @param event A TrackEvent that was dispatched
     * @return the context key to use as the value for the Context key
     */
    public static String getEventContext(TrackEvent event) {

        // Equivalent to pageName, but the parts are truncated.
        // <EVENT_NAME> | <TRIMMED_FOLIO_NAME> | <TRIMMED_ARTICLE_NAME or ArticleId> |
        // <TRIMMER_SCREEN_NAME> | <TRIMMED_OVERLAY_NAME>

        final int ANALYTICS_EVENT_NAME_LENGTH = 10;
        // These limits count UTF-8 bytes, not characters, because trim() measures in bytes.
        final int ANALYTICS_FOLIO_NAME_LENGTH = 27;
        final int ANALYTICS_ARTICLE_NAME_LENGTH = 25;
        final int ANALYTICS_ARTICLE_ID_LENGTH = 25;
        final int ANALYTICS_SCREEN_NAME_LENGTH = 3;
        final int ANALYTICS_OVERLAY_NAME_LENGTH = 25;

        String eventName = event.eventTypes.get(0).getShortEventName();
        String contextName = null;
        // A null or empty short name makes the whole context null, even when folio data is
        // present.
        if (eventName != null && eventName.length() > 0) {
            eventName = trim(eventName, ANALYTICS_EVENT_NAME_LENGTH);
            contextName = eventName;
            if (!Strings.isNullOrEmpty(event.folioName)) {
                boolean valid = true;
                String folioName = trim(event.folioName, ANALYTICS_FOLIO_NAME_LENGTH);
                contextName += " | " + folioName;
                if (!Strings.isNullOrEmpty(event.stackTitle)) {
                    String stackTitle = trim(event.stackTitle, ANALYTICS_ARTICLE_NAME_LENGTH);
                    contextName += " | " + stackTitle;
                } else if (!Strings.isNullOrEmpty(event.stackId)) {
                    String stackId = trim(event.stackId, ANALYTICS_ARTICLE_ID_LENGTH);
                    contextName += " | " + stackId;
                } else {
                    // Without a stack title or id, the screen and overlay parts are left off so
                    // the fields keep their positions.
                    valid = false;
                }
                if (valid) {
                    if (!Strings.isNullOrEmpty(event.screenId)) {
                        String screenId = trim(event.screenId, ANALYTICS_SCREEN_NAME_LENGTH);
                        contextName += " | " + screenId;
                    }
                    if (!Strings.isNullOrEmpty(event.overlayName)) {
                        String overlayName = trim(event.overlayName, ANALYTICS_OVERLAY_NAME_LENGTH);
                        contextName += " | " + overlayName;
                    }
                }
            }
        }

        return contextName;
    }

    /**
     * Returns the string trimmed to occupy no more than maxLength bytes of UTF-8.
     */
    private static String trim(String str, int maxLength) {
        try {
            byte[] utf8Bytes = str.getBytes("UTF-8");

            // Strings within the limit come back unchanged; longer ones are cut at a character
            // boundary so no multi-byte sequence is split.
            if (utf8Bytes.length > maxLength) {
                int i = 0;
                int chars = 0;  // number of characters
                do {
                    if ((utf8Bytes[i] & 0x80) == 0) {
                        i += 1; // UTF8-1 = %x00-7F
                    } else if ((utf8Bytes[i] & 0xE0) == 0xC0) {
                        i += 2; // UTF8-2 = %xC2-DF UTF8-tail

                    } else if ((utf8Bytes[i] & 0xF0) == 0xE0) {
                        i += 3; // UTF8-3 = %xE0 %xA0-BF UTF8-tail / %xE1-EC 2( UTF8-tail ) / %xED %x80-9F UTF8-tail
                                // / %xEE-EF 2( UTF8-tail )

                    } else {
                        i += 4; // UTF8-4 = %xF0 %x90-BF 2( UTF8-tail ) / %xF1-F3 3( UTF8-tail ) / %xF4 %x80-8F 2(
                                // UTF8-tail )
                    }
                    // A character counts only if its last byte fits, e.g. "aé" with limit 2 is 3
                    // bytes, so "a" is kept. 4-byte sequences are surrogate pairs, so chars can
                    // land between two Java chars.
                    if (i <= maxLength) chars++;
                } while (i <= maxLength);

                str = str.substring(0, chars);
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch is not reached in practice; it would empty
            // the field.
            str = "";
        }

        return str;
    }

    /**
     * Check whether the assigned event type id is of legacy format from the persisted data.
     *
     * @param analyticsEventTypeId The assigned int value of the event type from persisted data.
     * @return boolean Flag indicating whether the analyticsEventTypeId is of legacy type or not.
     */
    public static boolean isPersistedData(int analyticsEventTypeId) {
        // These ids are matched exactly; changing an event type's numbering would change which
        // stored records count as legacy.
        return ((analyticsEventTypeId == 2)
                || (analyticsEventTypeId == 30)
                || (analyticsEventTypeId == 18)
                || (analyticsEventTypeId == 3)
                || (analyticsEventTypeId == 33)
                || (analyticsEventTypeId == 42)
                || (analyticsEventTypeId == 25));
    }

    /**
     * This method computes the screen index of a split folio article depending on the binding.
     *
     * @param screenIndex The screen index of this article before adjustment
     * @return             the screen index adjusted for right binding
     */
    public static int adjustScreenIndexForRightBinding(int screenIndex, Article article, boolean isPortraitArticle) {
        // For right binding we need to adjust the screen index; it stays unchanged if there are no tiles
        if (isPortraitArticle) {
            if (article.getPortraitTiles() != null) {
                // Mirrors the index, e.g. 5 tiles and index 1 give 3. Null tiles leave it
                // unchanged.
                screenIndex = (article.getPortraitTiles().size() - 1) - screenIndex;
            }
        } else if (article.getLandscapeTiles() != null) {
            screenIndex = (article.getLandscapeTiles().size() - 1) - screenIndex;
        }

        return screenIndex;
    }
}
