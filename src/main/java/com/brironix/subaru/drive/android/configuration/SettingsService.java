package com.brironix.subaru.drive.android.configuration;

import android.net.NetworkInfo;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.TargetDimension;
import com.brironix.subaru.drive.android.library.model.Marketplace;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.NetworkUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * SettingsService is a singleton that provides available settings. It does this
 * by utilizing the {@link LocalSettingsReader} to discover the available
 * local settings and combining that data with the {@link ConfigService}
 * to retrieve endpoint settings dynamically.
 */
@Singleton
public class SettingsService {

	private ConfigService _configService;
	private LocalSettingsReader _localSettingsReader;
	private Map<String, Object> _settings;
	private NetworkUtils _networkUtils;
	private BackgroundExecutor _backgroundExecutor;

	// Map of settings names to the config service endpoint name
	static Map<String, String> _endpointMap = new HashMap<String, String>();

	/**
	 * Creates the settings service
	 * 
	 * @param configService
	 *            The config service
	 * @param localSettingsReader
	 *            The reader of local settings
	 * @param backgroundExecutor
	 *            The Background Executor for network calls to config service
	 * @param networkUtils
	 *            The network utils, used to determine if online
	 */
	@Inject
	public SettingsService(ConfigService configService, LocalSettingsReader localSettingsReader,
			BackgroundExecutor backgroundExecutor, NetworkUtils networkUtils) {
		_configService = configService;
		_localSettingsReader = localSettingsReader;
		_backgroundExecutor = backgroundExecutor;
		_networkUtils = networkUtils;

		// The local settings map is used directly as the live store; the refresher later writes
		// endpoint values into this same map.
		_settings = _localSettingsReader.getSettings();

		// Since we rely on the settings from the config service, retrieve those
		// settings
		// a priori
		final String configServiceOrigin = getString("Endpoints/ConfigurationServiceOrigin");
		if (!Strings.isNullOrEmpty(configServiceOrigin)) {
			if (_networkUtils.isOnline()) {
				_backgroundExecutor.execute(_endpointSettingsRefresher);
			} else {
				// When offline, the refresh waits for a network change; the handler stays
				// registered until a refresh succeeds.
				_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
			}
		} else {
			DpsLog.w(DpsLogCategory.CONFIG, "No config service endpoint found");
		}
	}

	static {
		_endpointMap.put("Endpoints/DirectEntitlement", "external_signin");
		_endpointMap.put("Endpoints/DirectEntitlementVersion", "external_signin_version");
		_endpointMap.put("Endpoints/ExplodedContentService", "exploded_content");
		_endpointMap.put("Endpoints/FulfillmentEdge", "edge");
		_endpointMap.put("Endpoints/FulfillmentOrigin", "origin");
		_endpointMap.put("Endpoints/EntitlementOrigin", "entitlement");
		_endpointMap.put("Endpoints/LoggingService", "logging");
	}

	/**
	 * The runnable that makes the call to the config service to get new
	 * endpoints and updates them in memory. This runnable is ran in the
	 * background and will run immediately if online or after we become online
	 * through our {@link NetworkUtils}.
	 */
	private Runnable _endpointSettingsRefresher = new Runnable() {
		@Override
		public synchronized void run() {
			// Synchronized so a background run and a foreground run from getString cannot both
			// fetch and rewrite endpoints at once.
			if (!_configService.hasRetrievedEndpoints()) {
				String endpoint = getString("Endpoints/ConfigurationServiceOrigin");
				String accountId = getString("AccountId");
				String integratorId = getString("IntegratorId");

				com.brironix.subaru.drive.android.configuration.ConfigService.ViewerRoleResponse response = _configService
						.getViewerRoleEndpoints(endpoint, accountId, integratorId, null);

				// A failed fetch leaves the endpoints flag unset, so nothing is replaced and the
				// network handler stays registered for the next attempt.
				if (_configService.hasRetrievedEndpoints()) {
					DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : Apply configuration from service: ");

					// Now that we have updated endpoints, replace the
					// endpoints in memory
					for (Map.Entry<String, String> setting : _endpointMap.entrySet()) {
						// Log the new setting
						DpsLog.d(
								DpsLogCategory.CONFIG,
								"[Configuration Service] : " + setting.getKey()
										+ " : "
										+ response.endpoints.get(setting.getValue()));
						// Replace with new setting
						String newEndpoint = response.endpoints.get(setting.getValue());
						if (_settings.containsKey(setting.getKey())) {
							// Replace root from config service
							// Keep the path from the setting file.
							newEndpoint = replaceRootPath(newEndpoint, _settings.get(setting.getKey()).toString());
						}
						// A key missing from the service response stores null, since the raw
						// lookup is put without a check.
						_settings.put(setting.getKey(), newEndpoint);
					}
					_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
				}
			}
		}
	};

	/**
	 * Handler responsible for running the endpoint refresher when we become
	 * online
	 */
	private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
		@Override
		public void onDispatch(NetworkInfo info) {
			if (_networkUtils.isOnline()) {
				_backgroundExecutor.execute(_endpointSettingsRefresher);
			}
		}
	};
	
	/**
	 * Compose new URL string by keeping the protocol, host and port from the config service
	 * and appending the path from the setting to the config service path.
	 * @param configUrl
	 * @param settingValue
	 * @return
	 */
	private String replaceRootPath(String configUrl, String settingValue){
		// Each parse failure falls back to a value that can still be used: the local setting, or
		// the bare service URL if recomposing fails.
		URL url1 = null;
		URL url2 = null;
		try{
			url1 = new URL(configUrl);
		}catch(MalformedURLException e){
			DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from configuration service." + configUrl);
			return settingValue;
		}
		try{
			url2 = new URL(settingValue);
		}catch(MalformedURLException e){
			DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from setting." + settingValue);
			return settingValue;
		}
		try{
			// Only the path is carried over from the local setting; its query, host and port are
			// dropped. A port of -1 means none is given.
			URL url3 = new URL(url1.getProtocol(), url1.getHost(), url1.getPort(), url1.getPath() + url2.getPath());
			return url3.toString();
		}catch(MalformedURLException e){
			DpsLog.e(DpsLogCategory.CONFIG, "Error when composing Url from setting.");
			return url1.toString();
		}
	}

	/**
	 * Returns the requested setting as a String
	 * 
	 * @param name
	 *            The name of the setting
	 * @return The setting as a String or null if the setting was not found.
	 */
	public String getString(String name) {
		// Asking for an endpoint before the background refresh completes runs the fetch
		// synchronously on the caller's thread, so that caller can block on the network.
		if (_endpointMap.containsKey(name) && !Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin"))
				&& !_configService.hasRetrievedEndpoints() && _networkUtils.isOnline()) {
			_endpointSettingsRefresher.run();
		}
		// Throws ClassCastException if the stored value is not a String, such as the renditions
		// collection.
		String ret = (String) _settings.get(name);

		return ret;
	}

	/**
	 * Returns the requested setting as an Integer
	 * 
	 * @param name
	 *            The name of the setting
	 * @return The setting as an Integer or null if the setting was not found
	 *         or malformed.
	 */
	public Integer getInteger(String name) {
		Integer ret = null;
		String value = getString(name);
		if (value != null) {
			ret = Ints.tryParse(value);
		}

		return ret;
	}

	/**
	 * Returns the requested setting as an Float
	 * 
	 * @param name
	 *            The name of the setting
	 * @return The setting as an Float or null if the setting was not found
	 *         or malformed.
	 */
	public Float getFloat(String name) {
		Float ret = null;
		String value = getString(name);
		if (value != null) {
			ret = Floats.tryParse(value);
		}

		return ret;
	}

	/**
	 * Only "true" or "false" in any case is accepted; any other text gives null, not false.
	 */
	public Boolean getBoolean(String name) {
		Boolean ret = null;
		String value = getString(name);

		if (value != null) {
			if ("true".equalsIgnoreCase(value)) {
				ret = true;
			} else if ("false".equalsIgnoreCase(value)) {
				ret = false;
			}
		}

		return ret;
	}

	public Marketplace getMarketplace() {
		Marketplace marketplace = null;

		try {
			// A missing Marketplace value throws a NullPointerException here, which the catch
			// turns into NONE.
			if (getString("Marketplace").equals("GooglePlay")) {
				marketplace = Marketplace.GOOGLE;
			} else if (getString("Marketplace").equals("Amazon")) {
				marketplace = Marketplace.AMAZON;
			} else if (getString("Marketplace").equals("Samsung")) {
				marketplace = Marketplace.SAMSUNG;
			} else {
				marketplace = Marketplace.NONE;
			}
		} catch (Throwable t) {
			marketplace = Marketplace.NONE;
		}

		return marketplace;
	}

	@SuppressWarnings("unchecked")
	public Collection<TargetDimension> getSupportedRenditions() {
		return (Collection<TargetDimension>) _settings.get("SupportedRenditions");
	}

	/**
	 * Returns null for both a missing and an empty collection, never an empty string.
	 */
	public String getSupportedRenditionsAsServerString() {
		String retVal = null;
		Collection<TargetDimension> dimensions = getSupportedRenditions();

		if (dimensions != null && dimensions.size() > 0) {
			retVal = Joiner.on(",").join(dimensions);
		}

		return retVal;
	}

	public boolean isAdobeContentViewer() {
		// A missing or empty AccountId is treated as the generic viewer.
		return Strings.isNullOrEmpty(getString("AccountId"));
	}

}
