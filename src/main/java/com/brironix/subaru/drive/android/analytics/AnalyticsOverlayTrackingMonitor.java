/*
 * Tracks which overlays are active on the current screen and sends stop events for them when the
 * reader leaves. Start and stop events are routed by overlay type to per-type monitors that share
 * one dispatch handler, while hyperlink starts are kept in a list here because
 * monitorOverlayStopped ignores hyperlinks. A FolioPosition holds the folio, stack and screen of
 * the pending overlays; monitorContentView, monitorAppClose and monitorFolioActivityIsFinishing
 * flush pending stops when that position changes or the app ends. initWithHandler must run before
 * any other method, since the monitors and the list are created there.
 */
package com.brironix.subaru.drive.android.analytics;

import com.brironix.subaru.drive.android.analytics.overlays.monitors.AudioOverlayMonitor;
import com.brironix.subaru.drive.android.analytics.overlays.monitors.OverlayStopMonitor;
import com.brironix.subaru.drive.android.analytics.overlays.monitors.VideoOverlayMonitor;
import com.brironix.subaru.drive.android.foliomodel.LayoutType;
import com.brironix.subaru.drive.android.signal.Signal;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marked singleton for injection, so every holder shares the same cached hyperlink starts and
 * position.
 */
@Singleton
public class AnalyticsOverlayTrackingMonitor {
    /**
     * The video monitor is the only one exposed by a getter and the only one left out of
     * dispatchOverlayStoppedEvents.
     */
    private VideoOverlayMonitor _videoMonitor;
    private OverlayStopMonitor _slideshowMonitor;
    private OverlayStopMonitor _scrollableFrameMonitor;
    private OverlayStopMonitor _webMonitor;
    private OverlayStopMonitor _imageSequenceMonitor;
    /**
     * Holds an AudioOverlayMonitor, a subtype of OverlayStopMonitor, through the base type.
     */
    private OverlayStopMonitor _audioMonitor;

    /**
     * Hyperlink start events waiting to become stop events; emptied on every flush.
     */
    private List<TrackEvent> _startOnlyOverlayEvents;
    /**
     * Stays null until initWithHandler, and its non-null value stops the monitors from being
     * rebuilt.
     */
    private Signal.Handler<TrackEvent> _handler = null;

    /**
     * All three ids are null until the first start event or a content view sets them.
     */
    private FolioPosition _currentPosition = new FolioPosition();

    @Inject
    public AnalyticsOverlayTrackingMonitor(){
    }

    /**
     * Only the first call takes effect; later calls keep the first handler and monitors.
     */
    public void initWithHandler(Signal.Handler<TrackEvent> handler){
        if (_handler == null) {
            _handler = handler;

            _startOnlyOverlayEvents = new LinkedList<TrackEvent>();
            _slideshowMonitor = new OverlayStopMonitor(_handler);
            _videoMonitor = new VideoOverlayMonitor(_handler);
            _scrollableFrameMonitor = new OverlayStopMonitor(_handler);
            _webMonitor = new OverlayStopMonitor(_handler);
            _imageSequenceMonitor = new OverlayStopMonitor(_handler);
            _audioMonitor = new AudioOverlayMonitor(_handler);
        }
    }

    public VideoOverlayMonitor getVideoOverlayMonitor() {
        return _videoMonitor;
    }

    /**
     * The position is set only when unset, so the first overlay after a reset fixes the screen;
     * hyperlinks are cached, other listed types go to their monitor, and unlisted types are
     * dropped.
     */
    public void monitorOverlayStarted(TrackEvent event) {
        _currentPosition.setPositionIfNeeded(event);

        switch (event.overlayType) {
            case HYPERLINK:
                _startOnlyOverlayEvents.add(event);
                break;
            case VIDEO:
                _videoMonitor.monitorOverlayStarted(event);
                break;
            case SLIDESHOW:
                _slideshowMonitor.monitorOverlayStarted(event);
                break;
            case SCROLLABLE_FRAME:
                _scrollableFrameMonitor.monitorOverlayStarted(event);
                break;
            case WEBVIEW:
                _webMonitor.monitorOverlayStarted(event);
                break;
            case IMAGE_SEQUENCE:
                _imageSequenceMonitor.monitorOverlayStarted(event);
                break;
            case AUDIO:
                _audioMonitor.monitorOverlayStarted(event);
                break;
        }
    }

    /**
     * HYPERLINK has no case, so its stop is ignored; the cached start is sent as a stop during a
     * flush instead.
     */
    public void monitorOverlayStopped(TrackEvent event) {
        switch (event.overlayType) {
            case VIDEO:
                _videoMonitor.monitorOverlayStopped(event);
                break;
            case SLIDESHOW:
                _slideshowMonitor.monitorOverlayStopped(event);
                break;
            case SCROLLABLE_FRAME:
                _scrollableFrameMonitor.monitorOverlayStopped(event);
                break;
            case WEBVIEW:
                _webMonitor.monitorOverlayStopped(event);
                break;
            case IMAGE_SEQUENCE:
                _imageSequenceMonitor.monitorOverlayStopped(event);
                break;
            case AUDIO:
                _audioMonitor.monitorOverlayStopped(event);
        }
    }

    /**
     * Flushes when folio or stack differs, and for horizontal layouts also when only the screen
     * differs. Example: same folio and stack, screen A to screen B in a non-horizontal layout
     * gives no flush and the position is kept.
     */
    public void monitorContentView(TrackEvent event) {
        if (!_currentPosition.isSameStackAs(event) ||
            ((event.folioLayoutType == LayoutType.HORIZONTAL) && !_currentPosition.isSameScreenAs(event))) {

            // The user has navigated to a different folio or stack or screen.
            dispatchOverlayStoppedEvents(event);

            // Updated after the flush so the next comparison uses the new screen.
            _currentPosition.setPositionFrom(event);
        }
    }

    /**
     * Flushes, then resets the position so the next start event sets it afresh.
     */
    public void monitorAppClose(TrackEvent event) {
        dispatchOverlayStoppedEvents(event);
        _currentPosition = new FolioPosition();
    }

    /**
     * Same steps as monitorAppClose: flush, then clear the position.
     */
    public void monitorFolioActivityIsFinishing(TrackEvent event) {
        dispatchOverlayStoppedEvents(event);
        _currentPosition = new FolioPosition();
    }

    /**
     * The passed event supplies only network and orientation, copied onto each cached hyperlink
     * event.
     */
    private void dispatchOverlayStoppedEvents(TrackEvent event) {
        // turn each cached hyperlink start event into a stop event and dispatch it
        for(TrackEvent hyperlinkStartEvent: _startOnlyOverlayEvents) {
            // Reuses the cached event object, so the stop keeps the start's overlay details but
            // carries only FOLIO_OVERLAY_STOP as its type.
            hyperlinkStartEvent.eventTypes.clear();
            hyperlinkStartEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(hyperlinkStartEvent, event);
            _handler.onDispatch(hyperlinkStartEvent);
        }
        // Cleared after the loop rather than inside it, so iteration is undisturbed and each
        // hyperlink stop is sent once.
        _startOnlyOverlayEvents.clear();

        _slideshowMonitor.dispatchOverlayStoppedEvents(event);
        _scrollableFrameMonitor.dispatchOverlayStoppedEvents(event);
        _webMonitor.dispatchOverlayStoppedEvents(event);
        _imageSequenceMonitor.dispatchOverlayStoppedEvents(event);
        _audioMonitor.dispatchOverlayStoppedEvents(event);
    }

    /**
     * Asks the type's monitor by overlay name; hyperlinks and unlisted types return false.
     */
    public boolean isOverlayMonitored(TrackEvent event) {
        boolean result = false;
        switch (event.overlayType) {
            case VIDEO:
                result = _videoMonitor.isOverlayMonitored(event.overlayName);
                break;
            case SLIDESHOW:
                result = _slideshowMonitor.isOverlayMonitored(event.overlayName);
                break;
            case SCROLLABLE_FRAME:
                result = _scrollableFrameMonitor.isOverlayMonitored(event.overlayName);
                break;
            case WEBVIEW:
                result = _webMonitor.isOverlayMonitored(event.overlayName);
                break;
            case IMAGE_SEQUENCE:
                result = _imageSequenceMonitor.isOverlayMonitored(event.overlayName);
                break;
            case AUDIO:
                result = _audioMonitor.isOverlayMonitored(event.overlayName);
                break;
        }
        return result;
    }

    /**
     * Defaults to true, so hyperlinks and unlisted types always allow a stop.
     */
    public boolean shouldSendOverlayStop(TrackEvent event) {
        boolean result = true;
        switch (event.overlayType) {
            case VIDEO:
                result = _videoMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            case SLIDESHOW:
                result = _slideshowMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            case SCROLLABLE_FRAME:
                result = _scrollableFrameMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            case WEBVIEW:
                result = _webMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            case IMAGE_SEQUENCE:
                result = _imageSequenceMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            case AUDIO:
                result = _audioMonitor.shouldSendOverlayStop(event.overlayName);
                break;
        }
        return result;
    }

    /**
     * Looks up by the triggering overlay's type and id; returns null when the type has no case or
     * nothing matches.
     */
    public EngagementType getEngagementTypeOfTriggeringOverlay(TrackEvent event) {
        EngagementType engagementType = null;
        switch (event.triggeringOverlayType) {
            case VIDEO:
                engagementType = _videoMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
                break;
            case SLIDESHOW:
                engagementType = _slideshowMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
                break;
            case SCROLLABLE_FRAME:
                engagementType = _scrollableFrameMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
                break;
            case WEBVIEW:
                engagementType = _webMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
                break;
            case IMAGE_SEQUENCE:
                engagementType = _imageSequenceMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
                break;
            case AUDIO:
                engagementType = _audioMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
                break;
            case HYPERLINK:
                // A hyperlink counts as user initiated when a cached start has the triggering id
                // as its name.
                for (TrackEvent cachedEvent : _startOnlyOverlayEvents) {
                    if (cachedEvent.overlayName != null && cachedEvent.overlayName.equals(event.triggeringOverlayId)) {
                        engagementType = EngagementType.USER_INITIATED;
                        break;
                    }
                }
                break;
        }
        return engagementType;
    }

    /**
     * equals is called on the event's ids, so events must carry non-null folio, stack and screen
     * ids, while the stored ones may be null.
     */
    private class FolioPosition {
        private String folioFulfillmentId;
        private String stackId;
        private String screenId;

        public boolean isSameStackAs(TrackEvent event) {
            // An unset position never matches, because a non-null event id never equals null.
            return event.folioFulfillmentId.equals(folioFulfillmentId) &&
                    event.stackId.equals(stackId);
        }

        public boolean isSameScreenAs(TrackEvent event) {
            // A screen match also requires the folio and stack to match.
            return event.screenId.equals(screenId) &&
                    isSameStackAs(event);
        }

        public void setPositionFrom(TrackEvent event) {
            this.folioFulfillmentId = event.folioFulfillmentId;
            this.stackId = event.stackId;
            this.screenId = event.screenId;
        }

        /**
         * A null folio id marks an unset position, so after a reset the next start event fills all
         * three ids.
         */
        public void setPositionIfNeeded(TrackEvent event) {
            if (folioFulfillmentId == null) {
                setPositionFrom(event);
            }
        }
    }
}
