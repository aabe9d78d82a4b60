package com.brironix.subaru.drive.android.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.SharedPreferencesFactory;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class is responsible for monitoring the events that start and close the application, and it automatically
 * dispatches TrackEvents with the appropriate event types.
 *
 */
@Singleton
public class AnalyticsAppStartCloseMonitor {
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    private List<String> _startedActivitiesList;
    private boolean _shouldDispatchStartupEvent;
    private Signal.Handler<TrackEvent> _handler = null;

    /**
     * Constructor.
     */
    @Inject
    public AnalyticsAppStartCloseMonitor() {
    }

    /**
     * Save the applications handler through which the service dispatches tracked events.
     *
     * @param handler The handler that the tracker service dispatches events through
     */
    public void initWithHandler(Signal.Handler<TrackEvent> handler) {
        // Only the first handler is kept; later calls are ignored, so the started list and startup
        // flag are created once and never reset here.
        if (_handler == null) {
            _handler = handler;
            _startedActivitiesList = new LinkedList<String>();
            _shouldDispatchStartupEvent = true;
        }
    }

    /**
     * Monitor a started activity to determine whether the app was started after being closed.
     *
     * @param trackEvent The event the tracker service just received for a started Activity
     */
    public void monitorActivityStarted(TrackEvent trackEvent) {
        // Before initWithHandler has run the list is null, so events are dropped rather than
        // tracked.
        if (_handler != null) {
            _startedActivitiesList.add(trackEvent.activityClassName);

            // Check if we need to dispatch the application start event
            if (_shouldDispatchStartupEvent) {
                // Access the cache directory before the first dispatch
                trackEvent.activity.getCacheDir();

                // Dispatch the App Start Event
                TrackEvent trackEventForAppStart = TrackEvent.duplicateEventWithBasicProperties(
                        trackEvent, TrackEventType.APP_START);
                // APP_START goes out before APP_INSTALL, so on a fresh install both are dispatched
                // in that order from the same source event.
                _handler.onDispatch(trackEventForAppStart);

                // Dispatch the App Install Event
                if (isFreshInstall()) {
                    TrackEvent trackEventForInstall = TrackEvent.duplicateEventWithBasicProperties(
                            trackEvent, TrackEventType.APP_INSTALL);
                    _handler.onDispatch(trackEventForInstall);
                    // The flag is written after the install event is dispatched, so if persisting
                    // fails the next cold start reports the install again.
                    persistInstalledFlag();
                }

                // Make sure we don't dispatch this event again
                _shouldDispatchStartupEvent = false;
            }
        }
    }

    /**
     * Return the list of onStartedActivities.
     *
     * @return The list of onStartedActivities
     */
    public List<String> getStartedActivitiesList() {
        // Returns the live list, not a copy, and null until initWithHandler has been called.
        return _startedActivitiesList;
    }

    /**
     * Determine if the application install is a fresh install.
     * @return If the application has not been installed before
     */
    private boolean isFreshInstall() {
        boolean isInstalled = true;
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(
                "AnalyticsPrefs", Context.MODE_PRIVATE);
        // A missing key reads as false, so a first run with no stored preferences counts as a
        // fresh install.
        if (!prefs.getBoolean("appInstalled", false)) {
            isInstalled = false;
        }
        return !isInstalled;
    }

    /**
     * Persist the application install flag to shared preferences.
     */
    private void persistInstalledFlag() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(
                "AnalyticsPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("appInstalled", true);
        // apply() writes asynchronously; the in-memory value is updated at once, so a second check
        // in this process already sees true.
        editor.apply();
    }

    /**
     * Monitor a stopped activity to determine whether the application has been closed by the end-user.
     *
     * @param trackEvent The event the tracker service just received for a stopped Activity
     */
    public void monitorActivityStopped(TrackEvent trackEvent) {
        // remove() drops one matching entry, so an activity started twice must stop twice. A stop
        // for an unknown activity, or one stopping for a configuration change, never closes the
        // app.
        if (_handler != null &&
                _startedActivitiesList.remove(trackEvent.activityClassName) && !trackEvent.isChangingConfigurations) {
            // If no activities present (that their configuration has not changed), the app was closed
            if (_startedActivitiesList.size() == 0) {
                TrackEvent trackEventForAppClose = TrackEvent.duplicateEventWithBasicProperties(
                        trackEvent, TrackEventType.APP_CLOSE);
                _handler.onDispatch(trackEventForAppClose);
                // Re-arms the startup event so the next started activity after a close reports a
                // new APP_START.
                _shouldDispatchStartupEvent = true;
            }
        }
    }
}
