package com.brironix.subaru.drive.android.analytics;

import android.content.Context;

import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.analytics.overlays.monitors.VideoOverlayMonitor;
import com.brironix.subaru.drive.android.foliomodel.parser.OverlayType;
import com.brironix.subaru.drive.android.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Turns the track events that TrackerService dispatches on its thread into measurement calls. The
 * start/close and overlay monitors dispatch the events they derive back through this tracker.
 */
@Singleton
public class OmnitureTracker implements Signal.Handler<TrackEvent> {
	/**
	 * Custom variables 1-10 are sent as 41-50. The standard values take indices 1-34, so that list
	 * must stay below 41 or it overwrites the custom slots.
	 */
	private static final int CUSTOM_VARIABLE_OFFSET = 40;

	private final CustomAppMeasurement _measurement;
	private final AnalyticsAppStartCloseMonitor _appStartCloseMonitor;
	private final AnalyticsOverlayTrackingMonitor _overlayTrackingMonitor;

	@Inject
	public OmnitureTracker(Context context, AnalyticsAppStartCloseMonitor appStartCloseMonitor,
			AnalyticsOverlayTrackingMonitor overlayTrackingMonitor) {
		_measurement = new CustomAppMeasurement(context);
		_appStartCloseMonitor = appStartCloseMonitor;
		_overlayTrackingMonitor = overlayTrackingMonitor;
		// The fields are assigned before this tracker is handed to the monitors, so any event a
		// monitor dispatches back finds them set.
		_appStartCloseMonitor.initWithHandler(this);
		_overlayTrackingMonitor.initWithHandler(this);
	}

	@Override
	public void onDispatch(TrackEvent event) {
		VideoOverlayMonitor videoMonitor = _overlayTrackingMonitor.getVideoOverlayMonitor();
		// Only the first event type picks the branch; send() also keys on it.
		switch (event.eventTypes.get(0)) {
		// Enabling analytics comes with the activity on screen, which then counts as started.
		case ANALYTICS_ENABLED:
		case ACTIVITY_START:
			_measurement.startActivity(event.activity);
			_appStartCloseMonitor.monitorActivityStarted(event);
			break;
		case ACTIVITY_STOP:
			// The monitor sees the stop while the measurement still has the activity; stopActivity
			// comes after.
			_appStartCloseMonitor.monitorActivityStopped(event);
			_measurement.stopActivity();
			break;
		case ACTIVITY_DESTROYED:
			// Configuration changes such as rotation destroy and recreate the activity; only a
			// real finish of the folio activity counts as leaving it.
			if ("folioview.FolioActivity".equals(event.activityClassName) && !event.isChangingConfigurations) {
				_overlayTrackingMonitor.monitorFolioActivityIsFinishing(event);
			}
			break;
		case APP_CLOSE:
			_overlayTrackingMonitor.monitorAppClose(event);
			send(event);
			break;
		case FOLIO_CONTENT_VIEW:
			_overlayTrackingMonitor.monitorContentView(event);
			send(event);
			break;
		case FOLIO_OVERLAY_START:
			// The triggering overlay's engagement type replaces the event's own only when the
			// monitor knows one.
			if (event.triggeringOverlayType != null) {
				EngagementType engagementType = _overlayTrackingMonitor.getEngagementTypeOfTriggeringOverlay(event);
				if (engagementType != null) {
					event.engagementType = engagementType;
				}
			}
			// An overlay that is already started is not started again.
			if (!_overlayTrackingMonitor.isOverlayMonitored(event)) {
				send(event);
				_overlayTrackingMonitor.monitorOverlayStarted(event);
			}
			break;
		case FOLIO_OVERLAY_STOP:
			// A monitored overlay's stop goes out as its cached start, which comes back here.
			if (_overlayTrackingMonitor.shouldSendOverlayStop(event)) {
				send(event);
			} else {
				_overlayTrackingMonitor.monitorOverlayStopped(event);
			}
			break;
		case FOLIO_VIDEO_STOP:
			// Video events are sent with values taken from their start event. The stop is sent
			// before the overlay stops being monitored.
			send(videoMonitor.updateEventFromStart(event));
			_overlayTrackingMonitor.monitorOverlayStopped(event);
			break;
		case FOLIO_VIDEO_START:
		case FOLIO_VIDEO_PAUSE:
		case FOLIO_VIDEO_RESUME:
			send(videoMonitor.updateEventFromStart(event));
			break;
		default:
			send(event);
			break;
		}
	}

	private void send(TrackEvent event) {
		TrackEventType type = event.eventTypes.get(0);
		// Helper types without a short name are internal only.
		if (type.getShortEventName() == null) {
			return;
		}
		event.eventContext = AnalyticsEventHelper.getEventContext(event);
		String pageName = AnalyticsEventHelper.getOmniturePageName(event);

		_measurement.configureMeasurement(event.reportSuiteId, event.trackerServer);
		_measurement.setVisitorId(event.visitorId);
		_measurement.setCharSet(event.charSet);
		_measurement.setCurrencyCode(event.currencyCode);
		_measurement.setOfflineTrackingEnabled(true);
		// Index 0 ("event0") marks helper types that count no event of their own.
		_measurement.setEvents("event0".equals(type.getKey()) ? null : event.getEventsString());
		_measurement.setProducts(AnalyticsEventHelper.getProductsString(event));
		_measurement.setAppState(pageName);
		setVariables(event);

		// Only content views count as page views; every other type goes out as a custom link hit
		// ("o").
		if (type == TrackEventType.FOLIO_CONTENT_VIEW) {
			_measurement.track();
		} else {
			_measurement.trackLink(event.url, pageName, "o", null, null);
		}
	}

	/**
	 * eVarN and propN carry the same value; custom variables 1-10 go to 41-50. Every number is set on
	 * each hit, so no value of an earlier hit stays on the shared measurement instance.
	 */
	private void setVariables(TrackEvent e) {
		boolean video = e.overlayType == OverlayType.VIDEO;
		Object[] values = { e.publicationId, e.segmentId, e.viewerVersion, e.applicationVersion, e.osVersion,
				e.viewerType, e.distributionChannel, e.marketplace, e.orientation, e.networkStatus,
				e.folioFulfillmentId, e.folioName, e.stackId, e.stackTitle, e.adTitle, e.screenId,
				e.folioLayoutType, e.purchaseType, e.productId, e.price, e.subscriberId, e.subscriberType,
				e.overlayName, e.overlayType, e.engagementType, e.triggeringOverlayId, e.triggeringOverlayType,
				e.url, e.urlDestination, e.errorType, e.downloadState,
				video ? Long.valueOf((long) e.videoLength) : null, video ? Long.valueOf((long) e.videoOffset) : null,
				e.eventContext };
		for (int i = 0; i < values.length; i++) {
			setVariable(i + 1, values[i]);
		}
		String[] custom = { e.custom1, e.custom2, e.custom3, e.custom4, e.custom5, e.custom6, e.custom7,
				e.custom8, e.custom9, e.custom10 };
		for (int i = 0; i < custom.length; i++) {
			setVariable(CUSTOM_VARIABLE_OFFSET + 1 + i, custom[i]);
		}
	}

	private void setVariable(int index, Object value) {
		// An empty string is sent as null, so null and "" both clear the eVar and prop.
		String text = value == null ? null : Strings.emptyToNull(value.toString());
		_measurement.setEvar(index, text);
		_measurement.setProp(index, text);
	}
}
