package com.brironix.subaru.drive.android.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.Hashtable;

/**
 * Thin wrapper over the Adobe measurement library; every method forwards its arguments unchanged
 * to one tracker.
 */
public class CustomAppMeasurement {
    private final ADMS_Measurement _tracker;

    public CustomAppMeasurement(Context context) {
        // Uses the library's shared instance rather than creating a tracker, so each wrapper holds
        // that same object.
        _tracker = ADMS_Measurement.sharedInstance(context);
    }

    /**
     * Tells analytics that the given Activity was opened.
     */
    public void startActivity(Activity activity) {
        // Pair with stopActivity, which takes no argument and so refers to the activity passed
        // here.
        _tracker.startActivity(activity);
    }

    /**
     * Tells analytics that the Activity passed to startActivity is closing.
     */
    public void stopActivity() {
        _tracker.stopActivity();
    }

    /**
     * Sets the products to be sent with tracking calls.
     *
     * @param products the products string.
     */
    public void setProducts(String products) {
        _tracker.setProducts(products);
    }

    /**
     * Sets the application state information.
     */
    public void setAppState(String appState) {
        _tracker.setAppState(appState);
    }

    /**
     * Sets the events to be sent with tracking calls.
     * @param events  the events string.
     */
    public void setEvents(String events) {
        _tracker.setEvents(events);
    }

    /**
     * Sets an eVar to the given value.
     * @param index the EVar's number (eVar21 would be index 21).
     */
    public void setEvar(int index, String value) {
        // The index is passed through without any range check.
        _tracker.setEvar(index, value);
    }

    /**
     * Sets a prop to the given value.
     * @param index the prop's number (prop21 would be index 21).
     */
    public void setProp(int index, String value) {
        _tracker.setProp(index, value);
    }

    /**
     * Sets the visitor ID to be sent in the hit.
     * @param visitorId the visitor ID value.
     */
    public void setVisitorId(String visitorId) {
        // The library method's spelling is setVisitorID; only the case differs.
        _tracker.setVisitorID(visitorId);
    }

    /**
     * Set the report suite IDs as well as the Tracking Server URL.
     *
     * @param reportSuiteIds The report suite IDs for tracking data.
     * @param trackingServer The URL of the tracking server.
     */
    public void configureMeasurement(String reportSuiteIds, String trackingServer) {
        _tracker.configureMeasurement(reportSuiteIds, trackingServer);
    }

    /**
     * Sets the character set used when formatting the URL sent to the server.
     * @param charSet the character set name.
     */
    public void setCharSet(String charSet) {
        _tracker.setCharSet(charSet);
    }

    /**
     * Sets the currency code used to generate the report.
     * @param currencyCode A currency code, for example "USD" or "EUR".
     */
    public void setCurrencyCode(String currencyCode) {
        _tracker.setCurrencyCode(currencyCode);
    }

    /**
     * Set whether the user wishes to store data locally.
     *
     * @param isEnabled Whether or not we should store data locally.
     */
    public void setOfflineTrackingEnabled(boolean isEnabled) {
        _tracker.setOfflineTrackingEnabled(isEnabled);
    }

    /**
     * Creates a tracking request on the tracking server.
     */
    public void track() {
        // Sends a hit using whatever products, events, eVars and props were set beforehand through
        // the setters.
        _tracker.track();
    }

    /**
     * Performs a custom track link using context data.
     *
     * @param linkUrl      A link to track.
     * @param linkName     An arbitrary link name.
     * @param linkType     The link type.
     * @param variables    A Hashtable of variables (eVars, props, etc) that will be included in the hit.
     * @param contextData  A Hashtable of context data.
     */
    public void trackLink(String linkUrl, String linkName, String linkType, Hashtable <String, Object> variables, Hashtable <String, Object> contextData) {
        // Unlike track, the variables for this hit come in as arguments rather than from earlier
        // setter calls.
        _tracker.trackLink(linkUrl, linkName, linkType, variables, contextData);
    }
}
