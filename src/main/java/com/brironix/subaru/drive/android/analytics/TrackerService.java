package com.brironix.subaru.drive.android.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.LayoutType;
import com.brironix.subaru.drive.android.foliomodel.SupportedOrientations;
import com.brironix.subaru.drive.android.foliomodel.parser.OverlayType;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.ConfigurationUtils;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.NetworkUtils;
import com.brironix.subaru.drive.android.utils.PreferencesService;
import com.brironix.subaru.drive.android.utils.Version;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Responsible for tracking events and everything that is needed to connect to Omniture.
 */
@Singleton
public class TrackerService implements Application.ActivityLifecycleCallbacks,
		SharedPreferences.OnSharedPreferenceChangeListener, Handler.Callback {

	private String _publicationId;
	private String _segmentId;
	private String _visitorId;
	private String _viewerVersion;
	private String _appVersion;
	private String _osVersions;
	private AnalyticsMarketPlace _distributionChannel;
	private AnalyticsMarketPlace _marketplace;
	private ViewerType _viewerType;
	private String _charSet;
	private String _currencyCode;
	private String _reportSuiteId;
	private int _stackIndex;
	private String _folioId;
	private String _folioName;
	private PurchaseType _entitlementCategory;
	private String _subscriberId;
	private String _subscriberType;
	private HandlerThread _thread;
	private Boolean _analyticsEnabled = null;
	private String _trackerServer;
	private String _contentTitle;
	private boolean _isStackAd;
	private LayoutType _folioLayoutType;
	private SupportedOrientations _folioSupportedOrientations;
	private int _screenIndex;
	private SignalFactory.SignalImpl<TrackEvent> _eventSignal;
	private Handler _handler;
	private boolean _folioActivityChangingConfiguration;

	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	SettingsService _settingsService;
	@Inject
	PreferencesService _preferenceService;
	@Inject
	SignalFactory _signalFactory;

	@Inject
	OmnitureTracker _defaultTracker;

    private SignalFactory.SignalImpl<Boolean> _trackerEnabledStatusSignal;

	/**
	 * Registers for activity lifecycle and preference change callbacks.
	 */
	@Inject
	public TrackerService(PreferencesService preferenceService, SignalFactory signalFactory) {
		// Registering in the constructor means every activity lifecycle callback reaches this
		// service from the moment the singleton is built, before field injection has run.
		MainApplication.getApplication().registerActivityLifecycleCallbacks(this);
		_preferenceService = preferenceService;
		// Preference changes are observed so that flipping the opt-in setting resets the cached
		// enabled state through onSharedPreferenceChanged.
		_preferenceService.registerOnChangedListener(this);
		_signalFactory = signalFactory;
        _trackerEnabledStatusSignal = _signalFactory.createSignal();
	}

	/**
	 * Check if tracking is enabled and if so initialize start a background
	 * thread to handle track events
	 */
	private boolean checkAnalyticsEnabledAndInitIfNeeded() {
		// The enabled state is computed lazily and cached; setting it back to null through
		// setTrackerEnabled forces a re-check on the next call.
		Boolean enabled = _analyticsEnabled;
		if (enabled == null)
			_analyticsEnabled = enabled = checkAnalyticsEnabled();
		// Unboxing is safe here because checkAnalyticsEnabled never returns null.
		if (enabled) {
            // we should have a handler if we have a thread
			if (_handler != null) {
				return true;
			} else {
                DpsLog.d(DpsLogCategory.ANALYTICS, "Tracking event: Starting, thread loop created.");

            	// All track events are dispatched on this single background thread, so trackers
            	// receive them serially and in the order they were queued.
            	_thread = new HandlerThread("TrackerService Thread");
            	_thread.start();

    			// getLooper blocks until the started thread has prepared its looper, so the
    			// handler can be built right away.
    			Looper myLooper = _thread.getLooper();
    			_handler = new Handler(myLooper, this);

                // do this only once
                _eventSignal = _signalFactory.createSignal();
                _eventSignal.add(_defaultTracker);

                // Properties are copied only once, on first enable; settings that change later are
                // not picked up while the handler exists.
                initTrackerServiceProperties();

                return true;
            }
		}
		// When analytics is disabled no thread is started and every track call returns false
		// without queuing anything.
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences,
			String key) {
		String optinKey = MainApplication.getAppContext().getString(
				R.string.analytics_optin_key);
		// Uses contains rather than equals, so any key that includes the opt-in key name also
		// triggers a re-check.
		if (key != null && key.contains(optinKey)) {
			boolean enabled = preferences.getBoolean(optinKey, false);
			setTrackerEnabled(enabled);
			// Listeners receive the freshly recomputed state, which also starts the worker thread
			// if tracking has become enabled.
			_trackerEnabledStatusSignal.dispatch(getTrackerEnabled());
		}
	}

    public Signal<Boolean> getTrackerEnabledSignal() {
        return _trackerEnabledStatusSignal;
    }

	/**
	 * Check if the user settings is enabled, if we show the dialog at all, and
	 * if we have a tracking id
	 * 
	 * @return TRUE if tracking should be enabled; FALSE otherwise.
	 */
	private Boolean checkAnalyticsEnabled() {
		Boolean optIn = _preferenceService
				.getBoolean(R.string.analytics_optin_key);
		Boolean showOptInDialog = _settingsService
				.getBoolean("Analytics/ShowOptInDialog");

		// Tracking is off when the opt-in dialog is shown and the user has not opted in (a null
		// opt-in counts as no), or when no account id is configured; otherwise it is on. With the
		// dialog disabled, the opt-in preference is ignored.
		return ((showOptInDialog != null && showOptInDialog) && (optIn == null || optIn == false)) ? false
				: (_settingsService.getString("Analytics/AccountId") == null) ? false : true;
	}

	/**
	 * Reset the cached enabled state and, if enabled, track the analytics
	 * enabled event.
	 */
	protected void setTrackerEnabled(boolean enabled) {
		// Only the cache is cleared; the worker thread is never stopped, so after disabling,
		// events are rejected by the enabled check rather than by tearing down the handler.
		_analyticsEnabled = null;
		if (enabled) {
			// Runs after the reset so that trackAnalyticsEnabled re-evaluates the preference and
			// can initialise the thread if this is the first enable.
			trackAnalyticsEnabled();
		}
	}

	/**
	 * Return the state of the Tracker status.
	 * 
	 * @return TRUE if tracking is enabled; FALSE otherwise
	 */
	public boolean getTrackerEnabled() {
		checkAnalyticsEnabledAndInitIfNeeded();
		// Unboxing is safe because the call above always assigns a non-null value.
		return _analyticsEnabled;
	}

	/**
	 * Process incoming messages, dispatching the track event messages to the
	 * trackers.
	 * 
	 * @param msg
	 *            the message, if the analytics are enabled and it is a track
	 *            event it is processed.
	 * @return true if the message was a track event that was dispatched.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// The enabled check is repeated on the worker thread, so events queued before a disable
		// are dropped when they come to be handled.
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			// What code 1 marks a track event; every sender in this class uses it with a
			// TrackEvent as obj.
			if (msg.what == 1) {
				TrackEvent event = (TrackEvent) msg.obj;
                _eventSignal.dispatch(event);
                return true;
			}
		}
		return false;
	}

	/**
	 * Copy the initial properties for the tracking - something to be used for
	 * all the tracking calls.
	 */
	private void initTrackerServiceProperties() {
		AnalyticsMarketPlace marketplace = AnalyticsMarketPlace
				.getAnalyticsMarketplace(_settingsService.getMarketplace());

		String string = _settingsService.getString("Analytics/AccountId");
		// An empty string here makes setReportSuiteId keep only the base suite id.
		setReportSuiteId(string != null ? string.trim() : "");

		string = _settingsService.getString("Analytics/SegmentId");
		if (string != null) {
			setSegmentId(string.trim());
		}

		Context appContext = MainApplication.getAppContext();
		string = _settingsService.getString("Analytics/PublicationId");
		// Falls back to the package name when no publication id is configured.
		string = string == null ? appContext.getPackageName() : string;
		setPublicationId(string.trim());

		// The installer package name can be null for side-loaded apps; getDistributionChannel
		// receives it unchanged.
		AnalyticsMarketPlace markerPlace = AnalyticsMarketPlace
				.getDistributionChannel(appContext.getPackageManager()
						.getInstallerPackageName(appContext.getPackageName()));

		if (ConfigurationUtils.isDevelopmentBuild(appContext)) {
			setViewerType(ViewerType.DEVELOPMENT);
		} else {
			setViewerType(ViewerType.DISTRIBUTION);
		}

        setAppVersion(_deviceUtils.getMarketingVersion());
        // Concatenating with an empty string turns a null release value into "null" instead of
        // storing null.
        setOsVersion("" + android.os.Build.VERSION.RELEASE);
		setDistributionChannel(markerPlace);
		setMarketplace(marketplace);
		setViewerVersion(MainApplication.VIEWER_VERSION);
		setVisitorId(_deviceUtils.getDeviceId());
		setCharSet("UTF-8");
		setCurrencyCode("USD"); 
		setTrackerServer("dps.sc.omtrdc.net");
	}

	/**
	 * Track that analytics has been enabled, using the current activity.
	 * 
	 * @return TRUE if the event was added to the queue; FALSE otherwise
	 */
	private boolean trackAnalyticsEnabled() {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			_networkUtils.updateNetworkInfo();
			TrackEvent event = getBasicEvent(TrackEventType.ANALYTICS_ENABLED);
			// Assumes a current activity exists; if getCurrentActivity returns null, the next line
			// throws.
			event.activity = MainApplication.getCurrentActivity();
			event.activityClassName = event.activity.getLocalClassName();
			Message m = _handler.obtainMessage(1, event);
			return _handler.sendMessage(m);
		}
		return false;
	}

	/**
	 * Track an activity started event.
	 * 
	 * @param activity
	 *            The activity that has been started
	 * @return TRUE if the event was added to the queue; FALSE otherwise
	 */
	private boolean trackActivityStarted(Activity activity) {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			_networkUtils.updateNetworkInfo();
			// Activity start is the only lifecycle event that guards against a null activity.
			if (activity != null) {
				TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_START);
				event.activity = activity;
				event.activityClassName = activity.getLocalClassName();
				Message m = _handler.obtainMessage(1, event);
				return _handler.sendMessage(m);
			}
		}
		return false;
	}

	/**
	 * Track an activity paused event.
	 * 
	 * @param activity
	 *            The activity that has been paused
	 * @return TRUE if the event was added to the queue; FALSE otherwise
	 */
	private boolean trackActivityPaused(Activity activity) {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_PAUSE);
			event.activity = activity;
			event.activityClassName = activity.getLocalClassName();
			Message m = _handler.obtainMessage(1, event);
			return _handler.sendMessage(m);
		}
		return false;
	}

	/**
	 * Track an activity resumed event.
	 * 
	 * @param activity
	 *            The activity that has been resumed
	 * @return TRUE if the event was added to the queue; FALSE otherwise
	 */
	private boolean trackActivityResumed(Activity activity) {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_RESUME);
			event.activity = activity;
			event.activityClassName = activity.getLocalClassName();
			Message m = _handler.obtainMessage(1, event);
			return _handler.sendMessage(m);
		}
		return false;
	}

	/**
	 * Track an activity stopped event.
	 * 
	 * @param activityClassName
	 *            The name of the activity class
	 * @param isChangingConfigurations
	 *            Indicate that the activity will be recreated
	 * @return TRUE if the event was added to the queue; FALSE otherwise
	 */
	private boolean trackActivityStopped(String activityClassName,
			boolean isChangingConfigurations) {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_STOP);
			event.activityClassName = activityClassName;
			event.isChangingConfigurations = isChangingConfigurations;
            Message m = _handler.obtainMessage(1, event);
            return _handler.sendMessage(m);
		}
		return false;
	}

	/**
	 * Track an activity destroyed event.
	 * 
	 * @param activityClassName
	 *            The name of the activity class
	 * @param isChangingConfigurations
	 *            Indicate that the activity will be recreated
	 * @return TRUE if the event was added to the queue; FALSE otherwise
	 */
	private boolean trackActivityDestroyed(String activityClassName,
			boolean isChangingConfigurations) {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_DESTROYED);
			event.activityClassName = activityClassName;
			event.isChangingConfigurations = isChangingConfigurations;
			Message m = _handler.obtainMessage(1, event);
			return _handler.sendMessage(m);
		}
		return false;
	}

	/**
	 * Get the AnalyticsOrientatio for the device's current orientation. It uses
	 * the device's current rotation as well as its default orientation
	 * (portrait, landscape).
	 * 
	 * @return the AnalyticsOrientation for the device's current orientation
	 */
	private AnalyticsOrientation getOrientation(Boolean folioRelated) {
		int rotation = _deviceUtils.getCurrentRotation();
		Orientation phoneDefaultOrientation = _deviceUtils
				.getDefaultOrientation();
		AnalyticsOrientation orientation = AnalyticsOrientation.OTHER;

		// Amazon devices other than the two named models report 90 and 270 degree rotations the
		// other way round on portrait-default devices, so the landscape mapping is swapped for
		// them.
		boolean isAmazonTablet = android.os.Build.MANUFACTURER
				.equals("Amazon")
				&& !android.os.Build.MODEL.equals("Kindle Fire")
				&& !android.os.Build.MODEL.equals("KFOT");

		// Rotation is relative to the device's natural orientation. For example, ROTATION_90 is
		// landscape on a portrait-default phone but portrait on a landscape-default tablet.
		if (phoneDefaultOrientation == Orientation.PORTRAIT) {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = AnalyticsOrientation.PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = isAmazonTablet ? AnalyticsOrientation.LANDSCAPE_FLIPPED
						: AnalyticsOrientation.LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
				break;
			case Surface.ROTATION_270:
				orientation = isAmazonTablet ? AnalyticsOrientation.LANDSCAPE
						: AnalyticsOrientation.LANDSCAPE_FLIPPED;
				break;
			// Unknown rotations, or an unknown default orientation, fall through to OTHER.
			default:
				break;
			}
		} else if (phoneDefaultOrientation == Orientation.LANDSCAPE) {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = AnalyticsOrientation.LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				orientation = AnalyticsOrientation.PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
				break;
			case Surface.ROTATION_270:
				orientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
				break;
			default:
				break;
			}
		}

		// Folio events are mapped again using the folio's supported orientations, which setFolio
		// sets; they may be null before any folio has been set.
		if (folioRelated) {
			return AnalyticsEventHelper.getOrientationForFolio(
					_folioSupportedOrientations, orientation);
		}

		return orientation;

	}

	/**
	 * Add the TrackEvent to the message queue, returning if the request was
	 * successful.
	 * 
	 * @param event
	 *            The track event to add to the message queue
	 * @return TRUE if the event was added to the queue; FALSE otherwise
	 */
	private boolean sendTrackEvent(TrackEvent event) {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			Message m = _handler.obtainMessage(1, event);
			return _handler.sendMessage(m);
		}
		return false;
	}

	/**
	 * Creates the basic TrackEvent for the given event type with the basic
	 * properties populated (identifiers, network status, articly type, etc…).
	 * 
	 * @param type
	 *            The event type to create the {@link TrackEvent}
	 * @return The item with the basic props identified.
	 */
	TrackEvent getBasicEvent(TrackEventType type) {
		// Reads fields written from the caller's thread without synchronisation; the event is a
		// snapshot taken at call time, not at dispatch time.
		TrackEvent event = new TrackEvent(type);

		Boolean isFolioRelated = TrackEventType.isFolioRelatedEvent(type);

		event.publicationId = _publicationId;
		event.segmentId = _segmentId;
		event.visitorId = _visitorId;
		event.viewerVersion = _viewerVersion;
		event.applicationVersion = _appVersion;
		event.osVersion = _osVersions;
		event.marketplace = _marketplace;
		event.distributionChannel = _distributionChannel;
		event.viewerType = _viewerType;
		event.currencyCode = _currencyCode;
		event.charSet = _charSet;
		event.reportSuiteId = _reportSuiteId;
		event.trackerServer = _trackerServer;
		event.networkStatus = _networkUtils.isOnline() ? NetworkStatus.ONLINE
				: NetworkStatus.OFFLINE;
		event.orientation = getOrientation(isFolioRelated);

		if (isFolioRelated) {
			// Index fields are sent as decimal strings, so a stack index that was never set goes
			// out as "0".
			event.stackId = String.valueOf(_stackIndex);
			event.folioFulfillmentId = _folioId;
			event.folioName = _folioName;
			event.screenId = String.valueOf(_screenIndex);
			event.purchaseType = _entitlementCategory;
			event.subscriberId = _subscriberId;
			event.subscriberType = _subscriberType;
			event.contentTitle = _contentTitle;
			event.folioLayoutType = _folioLayoutType;
			event.folioSupportedOrientations = _folioSupportedOrientations;

			// The content title goes into only one of adTitle or stackTitle, depending on the last
			// call to setArticleInformation.
			if (_isStackAd) {
				event.adTitle = _contentTitle;
			} else {
				event.stackTitle = _contentTitle;
			}
		}

		return event;
	}

	/**
	 * Creates the basic overlay event to be used for tracking stuff like
	 * videos, overlays, etc.
	 * 
	 * @param type
	 *            The event type.
	 * @param name
	 *            The name of the overlay affected by this track event.
	 * @param overlayType
	 *            The type of overlay affected by this track event
	 * @return the event to be used to adding more data and
	 *         {@link #sendTrackEvent(TrackEvent)}.
	 */
	TrackEvent getBasicOverlayEvent(TrackEventType type, String name,
			OverlayType overlayType) {
		TrackEvent event = getBasicEvent(type);

		event.overlayName = name;
		event.overlayType = overlayType;
		// USER_INITIATED is the default here; callers such as trackFolioOverlayStarted may
		// overwrite it.
		event.engagementType = EngagementType.USER_INITIATED;

		return event;
	}

	public void setPublicationId(String id) {
		_publicationId = id;
	}

	public void setSegmentId(String id) {
		_segmentId = id;
	}

	public void setVisitorId(String id) {
		_visitorId = id;
	}

	public void setViewerVersion(Version version) {
		// Throws if version is null.
		_viewerVersion = version.toString();
	}

	public void setAppVersion(String version) {
		_appVersion = version;
	}

	public void setOsVersion(String os) {
		_osVersions = os;
	}

	public void setDistributionChannel(AnalyticsMarketPlace dc) {
		_distributionChannel = dc;
	}

	public void setMarketplace(AnalyticsMarketPlace marketPlace) {
		_marketplace = marketPlace;
	}

	public void setViewerType(ViewerType viewerType) {
		_viewerType = viewerType;
	}

	public void setCharSet(String charSet) {
		_charSet = charSet;
	}

	public void setCurrencyCode(String currencyCode) {
		_currencyCode = currencyCode;
	}

	public void setReportSuiteId(String reportSuiteId) {
		// Base report suite, always included
		_reportSuiteId = "YOUR_REPORT_SUITE_ID";

		// Appends the configured tracking account, if any
		if (reportSuiteId != null && reportSuiteId.length() > 0) {
			_reportSuiteId += "," + reportSuiteId;
		}
	}

	public void setTrackerServer(String trackerServer) {
		_trackerServer = trackerServer;
	}

	public void setFolio(String folioId, String folioName,
			PurchaseType purchaseType, String subscriberId,
			String subscriberType, SupportedOrientations folioSupportedOrientations) {
		_folioId = folioId;
		_folioName = folioName;
		_entitlementCategory = purchaseType;
		_subscriberId = subscriberId;
		_subscriberType = subscriberType;
		_folioSupportedOrientations = folioSupportedOrientations;
	}

	/**
	 * Set the article or ad information to be shared among the different calls
	 * for the article.
	 * 
	 * @param contentTitle
	 *            the article or ad title
	 * @param isAd
	 *            flag to mark if the article is an add or not.
	 * @param stackIndex
	 *            the index of the article in the stack.
	 * @param layoutType
	 *            the layout type of the article.
	 */
	public void setArticleInformation(String contentTitle, Boolean isAd,
			int stackIndex, LayoutType layoutType) {
		// Unboxing isAd throws on null. The prefix makes ad titles read, for example, "AD: Spring
		// Sale".
		_contentTitle = isAd ? "AD: " + contentTitle : contentTitle;
		_isStackAd = isAd;
		_stackIndex = stackIndex;
		_folioLayoutType = layoutType;
	}

	/**
	 * Track a content view of the given screen, as an ad view or an editorial
	 * view depending on the current article.
	 */
	public boolean trackFolioContentView(int screenIndex) {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			// The screen index is stored before the event is built, so this event and later
			// overlay calls use it.
			_screenIndex = screenIndex;

			TrackEvent event = getBasicEvent(TrackEventType.FOLIO_CONTENT_VIEW);
			// The event carries its base type plus one extra type chosen by whether the current
			// article is an ad.
			if (_isStackAd) {
				event.eventTypes.add(TrackEventType.FOLIO_AD_VIEW);
			} else {
				event.eventTypes.add(TrackEventType.FOLIO_EDIT_VIEW);
			}

			return sendTrackEvent(event);
		}

		return false;
	}

	/**
	 * Track a folio purchase. This used formattedPrice if priceAmountMicros and
	 * currencyCode are not set.
	 * 
	 * @param eventType
	 *            The event type.
	 * @param purchaseType
	 *            The purchase type
	 * @param productId
	 *            The product id
	 * @param folioFulfillmentId
	 *            The folio fulfillment id
	 * @param folioName
	 *            The folio name
	 * @param formattedPrice
	 *            The formatted price.
	 * @param priceAmountMicros
	 *            the price amounf in micros. Value must be in conjunction with
	 *            the currency code.
	 * @param currencyCode
	 *            The currency code. value must be in conjunction with
	 *            priceAmountMicros.
	 * @return true if the message was sent properly.
	 */
	public boolean trackFolioPurchase(TrackEventType eventType,
			PurchaseType purchaseType, String productId,
			String folioFulfillmentId, String folioName, String formattedPrice,
			String priceAmountMicros, String currencyCode) {
		// Delegates with all screen, stack and custom fields set to null.
		return trackFolioPurchaseExtra(eventType, purchaseType, productId,
				folioFulfillmentId, folioName, formattedPrice,
				priceAmountMicros, currencyCode, null, null, null, null, null,
				null, null, null, null, null, null, null, null);
	}

	/**
	 * Track a folio purchase. This used formattedPrice if priceAmountMicros and
	 * currencyCode are not set.
	 * 
	 * @param eventType
	 *            The event type.
	 * @param purchaseType
	 *            The purchase type
	 * @param productId
	 *            The product id
	 * @param folioFulfillmentId
	 *            The folio fulfillment id
	 * @param folioName
	 *            The folio name
	 * @param formattedPrice
	 *            The formatted price.
	 * @param priceAmountMicros
	 *            the price amounf in micros. Value must be in conjunction with
	 *            the currency code.
	 * @param currencyCode
	 *            The currency code. value must be in conjunction with
	 *            priceAmountMicros.
	 * @param screenId
	 * @param stackId
	 * @param stackTitle
	 * @param custom1
	 * @param custom2
	 * @param custom3
	 * @param custom4
	 * @param custom5
	 * @param custom6
	 * @param custom7
	 * @param custom8
	 * @param custom9
	 * @param custom10
	 * @return true if the message was sent properly.
	 */
	public boolean trackFolioPurchaseExtra(TrackEventType eventType,
			PurchaseType purchaseType, String productId,
			String folioFulfillmentId, String folioName, String formattedPrice,
			String priceAmountMicros, String currencyCode, String screenId,
			String stackId, String stackTitle, String custom1, String custom2,
			String custom3, String custom4, String custom5, String custom6,
			String custom7, String custom8, String custom9, String custom10) {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent event = getBasicEvent(eventType);
			event.purchaseType = purchaseType;
			event.productId = productId;
			event.screenId = screenId;
			event.stackId = stackId;
			event.stackTitle = stackTitle;
			event.folioFulfillmentId = folioFulfillmentId;
			event.folioName = folioName;
			// Micros and a currency code are used only when both are non-empty; otherwise the
			// price and the currency are both parsed from the formatted string.
			if (!Strings.isNullOrEmpty(priceAmountMicros)
					&& !Strings.isNullOrEmpty(currencyCode)) {
				event.price = AnalyticsEventHelper
						.getPriceFromPriceAmountMicros(priceAmountMicros);
				event.currencyCode = currencyCode;
			} else {
				event.price = AnalyticsEventHelper
						.getPriceFromFormattedPrice(formattedPrice);
				event.currencyCode = AnalyticsEventHelper
						.getCurrencyCodeFromFormattedPrice(formattedPrice);
			}
			event.custom1 = custom1;
			event.custom2 = custom2;
			event.custom3 = custom3;
			event.custom4 = custom4;
			event.custom5 = custom5;
			event.custom6 = custom6;
			event.custom7 = custom7;
			event.custom8 = custom8;
			event.custom9 = custom9;
			event.custom10 = custom10;
			return sendTrackEvent(event);
		}
		return false;
	}

	/**
	 * Track a custom event with the given product, folio, stack and price
	 * information and custom properties.
	 * 
	 * @param eventType
	 *            The event type
	 * @param productId
	 *            The product id of the item purchased
	 * @param folioName
	 *            the folio dispatcher name
	 * @param formattedPrice
	 *            the formatted price
	 * @param stackTitle
	 * @param screenId
	 * @param stackId
	 * @param customString1
	 *            The first custom property
	 * @param customString2
	 *            The second custom property
	 * @param customString3
	 *            The third custom property
	 * @param customString4
	 *            The fourth custom property
	 * @param customString5
	 *            The fifth custom property
	 * @param customString6
	 *            The sixth custom property
	 * @param customString7
	 *            The seventh custom property
	 * @param customString8
	 *            The eighth custom property
	 * @param customString9
	 *            The ninth custom property
	 * @param customString10
	 *            The tenth custom property
	 * @return TRUE if the event was sent to the queue; FALSE otherwise.
	 */
	public boolean trackCustom(TrackEventType eventType, String productId,
			String folioName, String formattedPrice, String screenId,
			String stackId, String stackTitle, String customString1,
			String customString2, String customString3, String customString4,
			String customString5, String customString6, String customString7,
			String customString8, String customString9, String customString10) {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent event = getBasicEvent(eventType);
			event.productId = productId;
			event.screenId = screenId;
			event.stackId = stackId;
			event.stackTitle = stackTitle;
			event.folioName = folioName;
			event.price = AnalyticsEventHelper
					.getPriceFromFormattedPrice(formattedPrice);
			event.currencyCode = AnalyticsEventHelper
					.getCurrencyCodeFromFormattedPrice(formattedPrice);
			event.custom1 = customString1;
			event.custom2 = customString2;
			event.custom3 = customString3;
			event.custom4 = customString4;
			event.custom5 = customString5;
			event.custom6 = customString6;
			event.custom7 = customString7;
			event.custom8 = customString8;
			event.custom9 = customString9;
			event.custom10 = customString10;
			return sendTrackEvent(event);
		}
		return false;
	}

	/**
	 * Track the start of the download
	 * 
	 * @param folioFulfillmentId
	 * @param folioName
	 * @param purchaseType
	 * @param subscriberId
	 * @param subscriberType
	 * @return true if the message was sent properly.
	 */
	public boolean trackFolioDownloadStarted(String folioFulfillmentId,
			String folioName, PurchaseType purchaseType, String subscriberId,
			String subscriberType) {
		if (checkAnalyticsEnabledAndInitIfNeeded() && folioFulfillmentId != null
				&& !folioFulfillmentId.isEmpty()) {
			TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_START);

			event.folioFulfillmentId = folioFulfillmentId;
			event.folioName = folioName;
			event.purchaseType = purchaseType;
			event.subscriberId = subscriberId;
			event.subscriberType = subscriberType;

			return sendTrackEvent(event);
		}
		return false;
	}

	/**
	 * Track a failed iss download.
	 * 
	 * @param folio
	 * @param errorType
	 * @return true if the message was sent properly.
	 */
	public boolean trackFolioDownloadFailed(Folio folio,
			AnalyticsFolioDownloadErrorType errorType) {
		if (checkAnalyticsEnabledAndInitIfNeeded() && folio != null
				&& errorType != null) {

			TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL);

			event.folioFulfillmentId = folio.getId();
			event.folioName = folio.getIssueId();
			event.errorType = errorType;
			event.purchaseType = PurchaseType.getPurchaseType(folio
					.getDownloadEntitlementType());
			event.subscriberId = folio.getSubscriberId();
			event.subscriberType = folio.getSubscriberType();

			return sendTrackEvent(event);
		}
		return false;
	}

	/**
	 * Track a download recoverable error
	 * 
	 * @param folio
	 * @param errorType
	 * @return true if the message was sent properly.
	 */
	public boolean trackFolioDownloadRecoverableError(Folio folio,
			AnalyticsFolioDownloadErrorType errorType) {
		if (checkAnalyticsEnabledAndInitIfNeeded() && folio != null
				&& errorType != null) {
			TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR);

			event.folioFulfillmentId = folio.getId();
			event.folioName = folio.getIssueId();
			event.errorType = errorType;
			event.purchaseType = PurchaseType.getPurchaseType(folio
					.getDownloadEntitlementType());
			event.subscriberId = folio.getSubscriberId();
			event.subscriberType = folio.getSubscriberType();

			return sendTrackEvent(event);
		}
		return false;
	}

	/**
	 * Track the resume of the download
	 * 
	 * @param folioFulfillmentId
	 * @return true if the message was sent properly.
	 */
	public boolean trackFolioDownloadResume(String folioFulfillmentId) {

		if (checkAnalyticsEnabledAndInitIfNeeded() && folioFulfillmentId != null
				&& !folioFulfillmentId.isEmpty()) {

			TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RESUME);

			event.folioFulfillmentId = folioFulfillmentId;

			return sendTrackEvent(event);
		}
		return false;
	}

	/**
	 * Track the cancellation of a download.
	 * 
	 * @param folio
	 * @return true if the message was sent properly.
	 */
	public boolean trackFolioDownloadCancelled(Folio folio) {
		if (checkAnalyticsEnabledAndInitIfNeeded() && folio != null) {
			TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_CANCEL);

			event.folioFulfillmentId = folio.getId();
			event.folioName = folio.getIssueId();
			event.purchaseType = PurchaseType.getPurchaseType(folio
					.getDownloadEntitlementType());
			event.subscriberId = folio.getSubscriberId();
			event.subscriberType = folio.getSubscriberType();

			return sendTrackEvent(event);
		}
		return false;
	}

	/**
	 * Track the pause of the download.
	 * 
	 * @param folio
	 * @param downloadState
	 * @return true if the message was sent properly.
	 */
	public boolean trackFolioDownloadPause(Folio folio,
			AnalyticsFolioDownloadPathingState downloadState) {
		if (checkAnalyticsEnabledAndInitIfNeeded() && folio != null) {
			TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_PAUSE);

			event.folioFulfillmentId = folio.getId();
			event.folioName = folio.getIssueId();
			event.downloadState = downloadState;
			event.purchaseType = PurchaseType.getPurchaseType(folio
					.getDownloadEntitlementType());
			event.subscriberId = folio.getSubscriberId();
			event.subscriberType = folio.getSubscriberType();

			return sendTrackEvent(event);
		}
		return false;
	}

	/**
	 * Track the end of the download
	 * 
	 * @param folioFulfillmentId
	 * @param folioName
	 * @param purchaseType
	 * @param subscriberId
	 * @param subscriberType
	 * @return true if the message was sent properly.
	 */
	public boolean trackFolioDownloadCompleted(String folioFulfillmentId,
			String folioName, PurchaseType purchaseType, String subscriberId,
			String subscriberType) {
		if (checkAnalyticsEnabledAndInitIfNeeded() && folioFulfillmentId != null
				&& !folioFulfillmentId.isEmpty()) {
			TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE);

			event.folioFulfillmentId = folioFulfillmentId;
			event.folioName = folioName;
			event.purchaseType = purchaseType;
			event.subscriberId = subscriberId;
			event.subscriberType = subscriberType;

			return sendTrackEvent(event);
		}
		return false;
	}

	/**
	 * Track a folio overlay view. No event is sent.
	 * 
	 * @param overlayName
	 * @param overlayType
	 * @param stackIndex
	 * @param screenIndex
	 * @return always false
	 */
	public boolean trackFolioOverlayView(String overlayName,
			OverlayType overlayType, int stackIndex, int screenIndex) {
		// The outcome of the check is ignored: both branches return false and nothing is queued,
		// although the call may still start the worker thread.
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			return false;
		}
		return false;
	}

	/**
	 * Track a folio overlay view with the user initiated in the current
	 * position.
	 * 
	 * @param overlayName
	 * @param overlayType
	 * @return
	 */
	public boolean trackFolioOverlayStartedAtCurrentPosition(
			String overlayName, OverlayType overlayType) {
		// Uses the stack and screen indices last stored by setArticleInformation and
		// trackFolioContentView.
		return trackFolioOverlayStarted(overlayName, overlayType, _stackIndex,
				_screenIndex, EngagementType.USER_INITIATED, null, null);
	}

	/**
	 * Track a folio overlay started.
	 * 
	 * @param overlayName
	 * @param overlayType
	 * @param stackIndex
	 * @param screenIndex
	 * @param engagementType
	 * @param triggerOverlayName
	 * @param triggeringOverlayType
	 * @return true if the message was sent properly.
	 */
	public boolean trackFolioOverlayStarted(String overlayName,
			OverlayType overlayType, int stackIndex, int screenIndex,
			EngagementType engagementType, String triggerOverlayName,
			OverlayType triggeringOverlayType) {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent event = getBasicOverlayEvent(
					TrackEventType.FOLIO_OVERLAY_START, overlayName,
					overlayType);

			event.stackId = String.valueOf(stackIndex);
			event.screenId = String.valueOf(screenIndex);
			// Replaces the USER_INITIATED default set by getBasicOverlayEvent.
			event.engagementType = engagementType;
			event.triggeringOverlayId = triggerOverlayName;
			event.triggeringOverlayType = triggeringOverlayType;

			return sendTrackEvent(event);
		}

		return false;
	}

	/**
	 * Track a folio overlay stopped
	 * 
	 * @param overlayName
	 * @param overlayType
	 * @return true if the message was sent properly.
	 */
	public boolean trackFolioOverlayStopped(String overlayName,
			OverlayType overlayType) {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			return sendTrackEvent(getBasicOverlayEvent(
					TrackEventType.FOLIO_OVERLAY_STOP, overlayName, overlayType));
		}
		return false;
	}

	/**
	 * Track a the start of a video overlay
	 * 
	 * @param overlayId
	 * @param stackIndex
	 * @param screenIndex
	 * @param videoLength
	 * @param videoOffset
	 */
	public void trackFolioVideoOverlayStarted(String overlayId,
			int stackIndex, int screenIndex, int videoLength, int videoOffset) {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent event = getBasicOverlayEvent(
					TrackEventType.FOLIO_VIDEO_START, overlayId,
					OverlayType.VIDEO);

			event.stackId = String.valueOf(stackIndex);
			event.screenId = String.valueOf(screenIndex);
			// Lengths and offsets arrive in milliseconds and are sent as whole seconds, truncated.
			// For example, 12999 ms becomes 12.
			event.videoLength = (videoLength / 1000);
			event.videoOffset = (videoOffset / 1000);
			sendTrackEvent(event);
		}
	}

	/**
	 * Track the stop of the video overlay
	 * 
	 * @param overlayId
	 * @param stackIndex
	 * @param screenIndex
	 * @param videoOffset
	 */
	public void trackFolioVideoOverlayStopped(String overlayId,
			int stackIndex, int screenIndex, int videoOffset) {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent event = getBasicOverlayEvent(
					TrackEventType.FOLIO_VIDEO_STOP, overlayId,
					OverlayType.VIDEO);

			event.stackId = String.valueOf(stackIndex);
			event.screenId = String.valueOf(screenIndex);
			event.videoOffset = (videoOffset / 1000);
			sendTrackEvent(event);
		}
	}

	/**
	 * Track video overlay paused
	 * 
	 * @param overlayId
	 * @param stackIndex
	 * @param screenIndex
	 * @param videoOffset
	 */
	public void trackFolioVideoOverlayPaused(String overlayId,
			int stackIndex, int screenIndex, int videoOffset) {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent event = getBasicOverlayEvent(
					TrackEventType.FOLIO_VIDEO_PAUSE, overlayId,
					OverlayType.VIDEO);

			event.stackId = String.valueOf(stackIndex);
			event.screenId = String.valueOf(screenIndex);
			event.videoOffset = (videoOffset / 1000);
			sendTrackEvent(event);
		}
	}

	/**
	 * Track a video overlay resumed
	 * 
	 * @param overlayId
	 * @param stackIndex
	 * @param screenIndex
	 * @param videoOffset
	 */
	public void trackFolioVideoOverlayResumed(String overlayId,
			int stackIndex, int screenIndex, int videoOffset) {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			TrackEvent event = getBasicOverlayEvent(
					TrackEventType.FOLIO_VIDEO_RESUME, overlayId,
					OverlayType.VIDEO);

			event.stackId = String.valueOf(stackIndex);
			event.screenId = String.valueOf(screenIndex);
			event.videoOffset = (videoOffset / 1000);
			sendTrackEvent(event);
		}
	}

	/**
	 * Track a URL click, as an application URL click for application overlays
	 * and as a folio URL click otherwise.
	 * 
	 * @param url
	 * @param urlDestination
	 * @param name
	 * @param overlayType
	 * @return true if the message was sent properly.
	 */
	public boolean trackURLClicks(String url, UrlDestination urlDestination,
			String name, OverlayType overlayType) {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {

			TrackEventType eventType = TrackEventType.FOLIO_URL_CLICK;

			// Only APPLICATION overlays count as app URL clicks; any other type, including null,
			// counts as a folio URL click.
			if (overlayType == OverlayType.APPLICATION) {
				eventType = TrackEventType.APP_URL_CLICK;
			}

			TrackEvent event = getBasicEvent(eventType);

			event.url = url;
			event.urlDestination = urlDestination;
			event.overlayName = name;
			event.overlayType = overlayType;

			return sendTrackEvent(event);
		}
		return false;
	}

	/**
	 * Track the end of an article.
	 * 
	 * @return true if the message was sent properly.
	 */
	public boolean trackFolioEndOfArticleReached() {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			return sendTrackEvent(getBasicEvent(TrackEventType.FOLIO_ARTICLE_END_REACHED));
		}
		return false;
	}

	/**
	 * Get if the folio activity is being recreated due to a configuration
	 * change somewhere.
	 * 
	 * @return true if the folio activity is being recreated to due to a
	 *         configuration change
	 */
	public boolean isFolioActivityRecreatedDueToChangingConfiguration() {
		return _folioActivityChangingConfiguration;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Only the class name and the configuration flag are kept, not the activity, because it is
		// being destroyed before the event is handled.
		trackActivityDestroyed(activity.getLocalClassName(),
				activity.isChangingConfigurations());
	}

	@Override
	public void onActivityPaused(Activity activity) {
		trackActivityPaused(activity);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		trackActivityResumed(activity);

		// Clear the folio changing configuration flag when resuming again
		if (activity.getLocalClassName().equals("folioview.FolioActivity")) {
			_folioActivityChangingConfiguration = false;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		trackActivityStarted(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		trackActivityStopped(activity.getLocalClassName(),
				activity.isChangingConfigurations());

		// If we are recreating the folio activity after a configuration changes
		// mark the flag
		if (activity.getLocalClassName().equals("folioview.FolioActivity")) {
			// The flag stays true from the stop of a configuration-change recreation until the new
			// instance resumes, which is the window that
			// isFolioActivityRecreatedDueToChangingConfiguration reports.
			_folioActivityChangingConfiguration = activity
					.isChangingConfigurations();
		}
	}
}
