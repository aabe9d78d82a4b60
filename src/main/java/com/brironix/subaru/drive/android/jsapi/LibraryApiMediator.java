/*
 * Binds one WebView to eight injected API services, keyed by name, and names the events that mark
 * the library page ready and carry its actions.
 */
package com.brironix.subaru.drive.android.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class LibraryApiMediator extends JsApiMediator {

	/**
	 * Child services
	 */
	@Inject
	AuthenticationApi _authenticationApi;

	@Inject
	LibraryApi _libraryApi;

	@Inject
	TransactionApi _transactionApi;

	@Inject
	DialogApi _dialogApi;

	@Inject
	DeviceApi _deviceApi;

	@Inject
	SettingsApi _settingsApi;

	@Inject
	ConfigurationApi _configurationApi;

	@Inject
	AnalyticsApi _analyticsApi;

	/**
	 * Constructor
	 * 
	 * @param webView
	 *            - WebView used to communicate with the remote JS APIs
	 */
	public LibraryApiMediator(WebView webView) {
		// The base constructor runs the graph injection, which must fill the service fields before
		// the puts below read them.
		super(webView);

		// Insertion order here sets the order in which services activate and appear in the
		// _initialize array; a repeated name replaces the earlier service.
		_services.put(_authenticationApi.getName(), _authenticationApi);
		_services.put(_libraryApi.getName(), _libraryApi);
		_services.put(_transactionApi.getName(), _transactionApi);
		_services.put(_dialogApi.getName(), _dialogApi);
		_services.put(_deviceApi.getName(), _deviceApi);
		_services.put(_configurationApi.getName(), _configurationApi);
		_services.put(_analyticsApi.getName(), _analyticsApi);
		_services.put(_settingsApi.getName(), _settingsApi);
	}

	@Override
	protected String getJsApiReadyEventType() {
		return "LibraryAPIReady";
	}

	@Override
	protected String getJsApiActionsEventType() {
		return "LibraryAPIActions";
	}

}
