/*
 * Adds video helpers on top of the cached start events of the stop monitor. updateEventFromStart
 * copies the engagement type of a cached video start onto a later event. getMilestoneVideoEvent
 * reuses the cached start event itself as a milestone event of the given type. Both need the start
 * to be still cached, so they must run before the overlay's stop removes it.
 */
package com.brironix.subaru.drive.android.analytics.overlays.monitors;

import com.brironix.subaru.drive.android.analytics.AnalyticsEventHelper;
import com.brironix.subaru.drive.android.analytics.TrackEvent;
import com.brironix.subaru.drive.android.analytics.TrackEventType;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.parser.OverlayType;
import com.brironix.subaru.drive.android.signal.Signal;

public class VideoOverlayMonitor extends OverlayStopMonitor {

    public VideoOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }

    /**
     * @description: For video overlays with a cached start event, copies the engagement type of the start event into the given event.
     * @param stopEvent
     * @return the given event
     */
    public TrackEvent updateEventFromStart(TrackEvent stopEvent) {
        if(stopEvent.overlayType == OverlayType.VIDEO && _overlayStartEvents.containsKey(stopEvent.overlayName)) {
            stopEvent.engagementType = _overlayStartEvents.get(stopEvent.overlayName).engagementType;
        }
        return stopEvent;
    }

    public TrackEvent getMilestoneVideoEvent(String overlayName, TrackEventType type) {
        TrackEvent result = null;
        // When no start is cached, an error is logged and null is returned, so callers must handle
        // null.
        if(!_overlayStartEvents.containsKey(overlayName)) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", overlayName);
        } else {
            // The cached start object is changed in place rather than copied, so it keeps the
            // milestone type until a later stop dispatch clears its types and sets the overlay
            // stop type.
            result = _overlayStartEvents.get(overlayName);
            result.eventTypes.clear();
            result.eventTypes.add(type);
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(result, result);
        }
        return result;
    }
}
