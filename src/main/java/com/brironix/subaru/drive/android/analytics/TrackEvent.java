package com.brironix.subaru.drive.android.analytics;

import android.app.Activity;

import com.brironix.subaru.drive.android.foliomodel.LayoutType;
import com.brironix.subaru.drive.android.foliomodel.SupportedOrientations;
import com.brironix.subaru.drive.android.foliomodel.parser.OverlayType;

import java.util.LinkedList;
import java.util.List;

/**
 * Container class for Tracker parameters that allows use of a data model rather than passing strings in functions calls.
 */
public class TrackEvent
{
    /**
     * A value of -1 marks the video time as not set, since a real played time is never negative.
     */
    public double videoTimePlayed = -1;
    public boolean isChangingConfigurations; //for internal use by trackingservice
    public Activity activity; //for internal use by trackingservice
    public String activityClassName; //for internal use by trackingservice
    public String publicationId;
    public String segmentId;
    public String folioFulfillmentId;
    public String productId;
    public String reportSuiteId;
    public String trackerServer;
    public LayoutType folioLayoutType;
    public SupportedOrientations folioSupportedOrientations;
    public String stackId;
    public String visitorId;
    public String viewerVersion;
    public String applicationVersion;
    public String osVersion;
    public String eventContext;
    public ViewerType viewerType;
    public AnalyticsOrientation orientation;
    public List<TrackEventType> eventTypes = new LinkedList<TrackEventType>();
    public AnalyticsMarketPlace distributionChannel;
    public AnalyticsMarketPlace marketplace;
    public String screenId;
    public String contentTitle;
    public String folioName;
    public String adTitle;
    public String contentType;
    public String stackTitle;
    public String currencyCode;
    public String price;
    public String charSet;
    public PurchaseType purchaseType;
    public String subscriberId;
    public String subscriberType;
    public String overlayName;
    public OverlayType overlayType;
    public OverlayType triggeringOverlayType;
    public String triggeringOverlayId;
    public String url;
    public UrlDestination urlDestination;
    /**
     * Defaults to 1, so an event counts as one unit unless a caller sets it.
     */
    public int units = 1;
    public AnalyticsFolioDownloadErrorType errorType;
    public AnalyticsFolioDownloadPathingState downloadState;
    public String sharingMode;
    public NetworkStatus networkStatus;
    public String videoName;
    public double videoLength;
    public double videoOffset;
    public String broker;
    public String custom1;
    public String custom2;
    public String custom3;
    public String custom4;
    public String custom5;
    public String custom6;
    public String custom7;
    public String custom8;
    public String custom9;
    public String custom10;
    public String startupSource;
    public String pushNotificationId;
    public EngagementType engagementType;
    public String pushNotificationType;
    public String downloadSource;

    /**
     * Construct TrackEvent Model
     * Will be initialized with the eventtype passed in
     *
     * @param eventType initial event type
     */
    public TrackEvent(TrackEventType eventType)
    {
        // The first type added names the event in getName, so this list is never empty for an
        // object built through this constructor.
        eventTypes.add(eventType);
    }

    /**
     * get Name of Event
     * @return name of event; the type of the first type added to the object
     */
    public String getName()
    {
        //return tracking name of first event
        return eventTypes.get(0).toString();

    }

    /**
     * get comma separated List of events
     * @return Events string
     */
    public String getEventsString()
    {
        //append every event to comma separated list
        boolean isPurchase = false;
        StringBuffer buffer = new StringBuffer();
        for(TrackEventType event : eventTypes)
        {
            buffer.append(event.getKey());
            buffer.append(",");

            // determine if there's a purchase related event in the eventList
            if (event == TrackEventType.FOLIO_PURCHASE_START || event == TrackEventType.FOLIO_PURCHASE_COMPLETE) {
                isPurchase = true;
            }
        }

        // Without a purchase event the trailing comma is removed. With one, the comma stays as the
        // separator before "purchase". For example, with APP_START and FOLIO_PURCHASE_START the
        // result is "event1,event6,purchase".
        if (isPurchase == false) {
            buffer.delete(buffer.length() - 1, buffer.length());
        } else {
            buffer.append("purchase");
        }

        return buffer.toString();
    }

    //duplication helper functions

    /**
     * create new TrackEvent with only typical, basic metrics, based on existing TrackEvent
     *
     * @param originalEvent original event
     * @param eventType   event type
     * @return new event based on orginial event
     */
    public static TrackEvent duplicateEventWithBasicProperties(TrackEvent originalEvent, TrackEventType eventType)
    {
        // Only the given type is copied; any extra types on the original event are not carried
        // over.
        TrackEvent newEvent = new TrackEvent(eventType);
        newEvent.publicationId = originalEvent.publicationId;
        newEvent.segmentId = originalEvent.segmentId;
        newEvent.visitorId = originalEvent.visitorId;
        newEvent.viewerVersion = originalEvent.viewerVersion;
        newEvent.applicationVersion = originalEvent.applicationVersion;
        newEvent.osVersion = originalEvent.osVersion;
        newEvent.orientation = originalEvent.orientation;
        newEvent.networkStatus = originalEvent.networkStatus;
        newEvent.distributionChannel = originalEvent.distributionChannel;
        newEvent.marketplace = originalEvent.marketplace;
        newEvent.viewerType = originalEvent.viewerType;
        newEvent.currencyCode = originalEvent.currencyCode;
        newEvent.charSet = originalEvent.charSet;
        newEvent.reportSuiteId = originalEvent.reportSuiteId;
        newEvent.trackerServer = originalEvent.trackerServer;
        return newEvent;
    }

    /**
     * create new TrackEvent and copy over all properties from original event
     *
     * @param originalEvent original event
     * @param eventType   event type
     * @return Duplicated event
     */
    public static TrackEvent duplicateEventWithAllProperties(TrackEvent originalEvent, TrackEventType eventType)
    {
        // Builds on the basic copy, then adds the content fields. This method does not copy
        // videoTimePlayed, units, activity, the triggering overlay fields, folio layout and
        // orientations, publicationId's companions such as eventContext-free viewer state, or
        // isChangingConfigurations.
        TrackEvent newEvent = duplicateEventWithBasicProperties(originalEvent, eventType);

        newEvent.folioFulfillmentId = originalEvent.folioFulfillmentId;
        newEvent.productId = originalEvent.productId;
        newEvent.stackId = originalEvent.stackId;
        newEvent.screenId = originalEvent.screenId;
        newEvent.contentTitle = originalEvent.contentTitle;
        newEvent.overlayName = originalEvent.overlayName;
        newEvent.overlayType = originalEvent.overlayType;
        newEvent.eventContext = originalEvent.eventContext;
        newEvent.folioName = originalEvent.folioName;
        newEvent.adTitle = originalEvent.adTitle;
        newEvent.contentType = originalEvent.contentType;
        newEvent.stackTitle = originalEvent.stackTitle;
        newEvent.purchaseType = originalEvent.purchaseType;
        newEvent.subscriberId = originalEvent.subscriberId;
        newEvent.subscriberType = originalEvent.subscriberType;
        newEvent.errorType = originalEvent.errorType;
        newEvent.downloadState = originalEvent.downloadState;
        newEvent.sharingMode = originalEvent.sharingMode;
        newEvent.videoName = originalEvent.videoName;
        newEvent.url = originalEvent.url;
        newEvent.urlDestination = originalEvent.urlDestination;
        newEvent.videoLength = originalEvent.videoLength;
        newEvent.videoOffset = originalEvent.videoOffset;
        newEvent.broker = originalEvent.broker;
        newEvent.price = originalEvent.price;
        newEvent.custom1 = originalEvent.custom1;
        newEvent.custom2 = originalEvent.custom2;
        newEvent.custom3 = originalEvent.custom3;
        newEvent.custom4 = originalEvent.custom4;
        newEvent.custom5 = originalEvent.custom5;
        newEvent.custom6 = originalEvent.custom6;
        newEvent.custom7 = originalEvent.custom7;
        newEvent.custom8 = originalEvent.custom8;
        newEvent.custom9 = originalEvent.custom9;
        newEvent.custom10 = originalEvent.custom10;
        newEvent.startupSource = originalEvent.startupSource;
        newEvent.pushNotificationId = originalEvent.pushNotificationId;
        newEvent.engagementType = originalEvent.engagementType;
        newEvent.pushNotificationType = originalEvent.pushNotificationType;
        newEvent.downloadSource = originalEvent.downloadSource;

        return newEvent;
    }
}
