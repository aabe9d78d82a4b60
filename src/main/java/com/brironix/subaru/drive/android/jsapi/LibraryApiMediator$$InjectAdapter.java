/*
 * Fills the eight service fields of LibraryApiMediator, then delegates to the JsApiMediator
 * members binding so the inherited ThreadUtils field is also set. attach must run before
 * injectMembers, because attach is where each binding field gets resolved. getDependencies reports
 * every binding as a members dependency, because the graph only injects a mediator that was
 * already created, never builds one.
 */
package com.brironix.subaru.drive.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injector class definition for the {@link LibraryApiMediator} class
 * 
 */
public final class LibraryApiMediator$$InjectAdapter extends
		Binding<LibraryApiMediator> implements MembersInjector<LibraryApiMediator> {

	/**
	 * Supertype and JsApiService bindings
	 */
	private Binding<JsApiMediator> supertype;
	private Binding<AuthenticationApi> _authenticationApi;
	private Binding<LibraryApi> _libraryApi;
	private Binding<TransactionApi> _transactionApi;
	private Binding<DialogApi> _dialogApi;
	private Binding<DeviceApi> _deviceApi;
	private Binding<SettingsApi> _settingsApi;
	private Binding<ConfigurationApi> _configurationApi;
	private Binding<AnalyticsApi> _analyticsApi;

	/**
	 * A null provide key means the graph cannot create a LibraryApiMediator; it can only inject
	 * one that was created with a WebView.
	 */
	public LibraryApiMediator$$InjectAdapter() {
		super(null,
				"members/com.brironix.subaru.drive.android.jsapi.LibraryApiMediator",
				false,
				LibraryApiMediator.class);
	}

	@Override
	public void attach(Linker linker) {
		_authenticationApi = (Binding<AuthenticationApi>) linker
				.requestBinding("com.brironix.subaru.drive.android.jsapi.AuthenticationApi",
						LibraryApiMediator.class);
		_libraryApi = (Binding<LibraryApi>) linker
				.requestBinding("com.brironix.subaru.drive.android.jsapi.LibraryApi",
						LibraryApiMediator.class);
		_transactionApi = (Binding<TransactionApi>) linker
				.requestBinding("com.brironix.subaru.drive.android.jsapi.TransactionApi",
						LibraryApiMediator.class);
		_dialogApi = (Binding<DialogApi>) linker
				.requestBinding("com.brironix.subaru.drive.android.jsapi.DialogApi",
						LibraryApiMediator.class);
		_deviceApi = (Binding<DeviceApi>) linker
				.requestBinding("com.brironix.subaru.drive.android.jsapi.DeviceApi",
						LibraryApiMediator.class);
		_settingsApi = (Binding<SettingsApi>) linker
				.requestBinding("com.brironix.subaru.drive.android.jsapi.SettingsApi",
						LibraryApiMediator.class);
		_configurationApi = (Binding<ConfigurationApi>) linker
				.requestBinding("com.brironix.subaru.drive.android.jsapi.ConfigurationApi",
						LibraryApiMediator.class);
		_analyticsApi = (Binding<AnalyticsApi>) linker
				.requestBinding("com.brironix.subaru.drive.android.jsapi.AnalyticsApi",
						LibraryApiMediator.class);

		// Requests the parent class's members binding rather than a provider, so injection
		// continues up the hierarchy into JsApiMediator's own field.
		supertype =
				(Binding<JsApiMediator>) linker
						.requestBinding("members/com.brironix.subaru.drive.android.jsapi.JsApiMediator",
								LibraryApiMediator.class,
								false,
								true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_authenticationApi);
		injectMembersBindings.add(_libraryApi);
		injectMembersBindings.add(_transactionApi);
		injectMembersBindings.add(_dialogApi);
		injectMembersBindings.add(_deviceApi);
		injectMembersBindings.add(_settingsApi);
		injectMembersBindings.add(_configurationApi);
		injectMembersBindings.add(_analyticsApi);

		injectMembersBindings.add(supertype);
	}

	/**
	 * Each service comes from its binding's get, so a singleton service such as LibraryApi is the
	 * same instance in every mediator.
	 */
	@Override
	public void injectMembers(LibraryApiMediator object) {
		object._authenticationApi = _authenticationApi.get();
		object._libraryApi = _libraryApi.get();
		object._transactionApi = _transactionApi.get();
		object._dialogApi = _dialogApi.get();
		object._deviceApi = _deviceApi.get();
		object._settingsApi = _settingsApi.get();
		object._configurationApi = _configurationApi.get();
		object._analyticsApi = _analyticsApi.get();

		// Superclass fields are injected after the subclass fields within the same call, so all
		// are set before the graph's inject call returns.
		supertype.injectMembers(object);
	}

}
