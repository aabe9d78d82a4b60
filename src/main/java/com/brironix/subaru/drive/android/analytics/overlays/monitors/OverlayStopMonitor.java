package com.brironix.subaru.drive.android.analytics.overlays.monitors;

import com.brironix.subaru.drive.android.analytics.AnalyticsEventHelper;
import com.brironix.subaru.drive.android.analytics.EngagementType;
import com.brironix.subaru.drive.android.analytics.TrackEvent;
import com.brironix.subaru.drive.android.analytics.TrackEventType;
import com.brironix.subaru.drive.android.signal.Signal;

import java.util.HashMap;
import java.util.Map;

/**
 * @description: This monitor caches overlay start events, and dispatches an overlay stop event built from the cached
 * start event as soon as the overlay is stopped. This way the original overlay start properties are included in the stop event.
 */
public class OverlayStopMonitor {

    /**
     * Start events are kept per overlay name; only the first start for a name is kept until its
     * stop is dispatched.
     */
    protected Signal.Handler<TrackEvent> _handler;
    protected Map<String, TrackEvent> _overlayStartEvents;

    private String _currentOverlayBeingStopped;

    public OverlayStopMonitor(Signal.Handler<TrackEvent> handler) {
        _handler = handler;
        _overlayStartEvents = new HashMap<>();
    }

    public boolean isOverlayMonitored(String overlayName) {
        return _overlayStartEvents.containsKey(overlayName);
    }

    public boolean shouldSendOverlayStop(String overlayName) {
        //only the overlay whose stop event is currently being dispatched may be stopped
        return _currentOverlayBeingStopped != null && _currentOverlayBeingStopped.equals(overlayName);
    }

    public void dispatchOverlayStoppedEvents(TrackEvent stopEvent) {
        // Keys are copied to an array because dispatching removes entries from the map during the
        // loop.
        String[] overlayNames = _overlayStartEvents.keySet().toArray(new String[]{});
        for(String overlayName : overlayNames) {
            dispatchOverlayStoppedEvent(overlayName, stopEvent);
        }
    }

    public void monitorOverlayStarted(TrackEvent event) {
        if(!isOverlayMonitored(event.overlayName)) {
            _overlayStartEvents.put(event.overlayName, event);
        }
    }

    public void monitorOverlayStopped(TrackEvent event) {
        if(isOverlayMonitored(event.overlayName)) {
            dispatchOverlayStoppedEvent(event.overlayName, event);
        }
    }

    /**
     * Reuses and changes the cached start object in place, so any other holder of that event sees
     * its types replaced.
     */
    protected void dispatchOverlayStoppedEvent(String overlayName, TrackEvent stopEvent) {
        TrackEvent overlayStartEvent = _overlayStartEvents.get(overlayName);
        if(overlayStartEvent != null) {
            overlayStartEvent.eventTypes.clear();
            overlayStartEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(overlayStartEvent, stopEvent); //update cached event with network/orientation values of stop event

            // Removed before dispatch so a handler that re-enters through monitorOverlayStopped
            // finds the overlay no longer monitored and does not stop it twice.
            _overlayStartEvents.remove(overlayName);
            // This is set only while the handler runs, so shouldSendOverlayStop is true only
            // during this dispatch. If onDispatch throws, it stays set.
            _currentOverlayBeingStopped = overlayName;
            _handler.onDispatch(overlayStartEvent);
            _currentOverlayBeingStopped = null;
        }
    }

    /**
     * Returns null when the triggering overlay has no cached start.
     */
    public EngagementType getEngagementTypeOfTriggeringOverlay(String triggeringOverlayName) {
        EngagementType result = null;
        TrackEvent overlayStartEvent = _overlayStartEvents.get(triggeringOverlayName);
        if(overlayStartEvent != null) {
            result = overlayStartEvent.engagementType;
        }
        return result;
    }
}
