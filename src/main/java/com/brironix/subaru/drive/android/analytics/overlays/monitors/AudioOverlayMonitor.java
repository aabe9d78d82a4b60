/*
 * Adds audio started and audio stopped events, built from the cached overlay start event with a
 * new type, to the base stop monitor. An audio start goes out only for an overlay not yet
 * monitored, and an audio stop only when a cached start existed, so each audio stop pairs with one
 * audio start.
 */
package com.brironix.subaru.drive.android.analytics.overlays.monitors;

import com.brironix.subaru.drive.android.analytics.TrackEvent;
import com.brironix.subaru.drive.android.analytics.TrackEventType;
import com.brironix.subaru.drive.android.signal.Signal;

public class AudioOverlayMonitor extends OverlayStopMonitor {

    public AudioOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }

    @Override
    public void monitorOverlayStarted(TrackEvent event) {
        // Checked before the base call, which caches the event and would make the overlay look
        // monitored already.
        boolean shouldSendAudioStart = !isOverlayMonitored(event.overlayName);

        super.monitorOverlayStarted(event);

        //check if audio_started event (as an addition to the Overlay start event) should be triggered
        if(shouldSendAudioStart) {
            TrackEvent audioStartEvent = TrackEvent.duplicateEventWithAllProperties(event, TrackEventType.AUDIO_STARTED);
            _handler.onDispatch(audioStartEvent);
        }
    }

    @Override
    public void dispatchOverlayStoppedEvent(String overlayName, TrackEvent event) {
        // Read before the base call removes the cached entry; by the time the audio stop is built,
        // the base call has already retyped this event.
        TrackEvent overlayStartEvent = _overlayStartEvents.get(overlayName);

        super.dispatchOverlayStoppedEvent(overlayName, event);

        if(overlayStartEvent != null) {
            TrackEvent audioStopEvent = TrackEvent.duplicateEventWithAllProperties(overlayStartEvent, TrackEventType.AUDIO_STOPPED);
            _handler.onDispatch(audioStopEvent);
        }
    }
}
