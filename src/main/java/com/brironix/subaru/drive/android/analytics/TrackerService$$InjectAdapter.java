/*
 * Wires a TrackerService for Dagger's runtime linker: attach looks up eight bindings by fully
 * qualified key, getDependencies reports them, and get builds the service and fills its fields.
 * Two bindings feed the constructor's PreferencesService and SignalFactory arguments. The other
 * six feed the injected fields, including a second pair for those same two types. attach must run
 * before get or injectMembers, since until then every binding field is null.
 */
package com.brironix.subaru.drive.android.analytics;

import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.NetworkUtils;
import com.brironix.subaru.drive.android.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@code Binding<TrackerService>} for {@link TrackerService} that can inject its
 * members and provide injected instances.
 */
public final class TrackerService$$InjectAdapter extends Binding<TrackerService>
		implements MembersInjector<TrackerService>, Provider<TrackerService> {
	/**
	 * Constructor argument bindings; this pair is read only in get.
	 */
	private Binding<PreferencesService> preferenceServiceParameterBinding;
	private Binding<SignalFactory> signalFactoryParameterBinding;
	/**
	 * Field bindings, read only by injectMembers; the SignalFactory and PreferencesService ones
	 * share keys with the parameter pair but are requested and held separately.
	 */
	private Binding<SettingsService> settingsServiceBinding;
	private Binding<SignalFactory> signalFactoryBinding;
	private Binding<OmnitureTracker> defaultTrackerBinding;
	private Binding<DeviceUtils> deviceUtilsBinding;
	private Binding<NetworkUtils> networkUtilsBinding;
	private Binding<PreferencesService> preferenceServiceBinding;

	/**
	 * Creates a new binding to an instance of {@link TrackerService}.
	 */
	public TrackerService$$InjectAdapter() {
		// Passes the provide key, the members key, a singleton flag of true and the class that
		// owns this binding.
		super("com.brironix.subaru.drive.android.analytics.TrackerService",
				"members/com.brironix.subaru.drive.android.analytics.TrackerService",
				true, TrackerService.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void attach(Linker linker) {
		preferenceServiceParameterBinding = (Binding<PreferencesService>) linker
				.requestBinding(
						"com.brironix.subaru.drive.android.utils.PreferencesService",
						TrackerService.class);
		signalFactoryParameterBinding = (Binding<SignalFactory>) linker
				.requestBinding(
						"com.brironix.subaru.drive.android.signal.SignalFactory",
						TrackerService.class);
		settingsServiceBinding = (Binding<SettingsService>) linker
				.requestBinding(
						"com.brironix.subaru.drive.android.configuration.SettingsService",
						TrackerService.class);
		signalFactoryBinding = (Binding<SignalFactory>) linker
				.requestBinding(
						"com.brironix.subaru.drive.android.signal.SignalFactory",
						TrackerService.class);
		defaultTrackerBinding = (Binding<OmnitureTracker>) linker
				.requestBinding(
						"com.brironix.subaru.drive.android.analytics.OmnitureTracker",
						TrackerService.class);
		deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding(
				"com.brironix.subaru.drive.android.utils.DeviceUtils",
				TrackerService.class);
		networkUtilsBinding = (Binding<NetworkUtils>) linker.requestBinding(
				"com.brironix.subaru.drive.android.utils.NetworkUtils",
				TrackerService.class);
		// Same key as the first request, kept in its own field so injectMembers can assign the
		// field independently of the constructor argument.
		preferenceServiceBinding = (Binding<PreferencesService>) linker
				.requestBinding(
						"com.brironix.subaru.drive.android.utils.PreferencesService",
						TrackerService.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getDependencies(
			Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		// Constructor dependencies go into getBindings and field dependencies into
		// injectMembersBindings, matching the split between get and injectMembers.
		getBindings.add(preferenceServiceParameterBinding);
		getBindings.add(signalFactoryParameterBinding);
		injectMembersBindings.add(settingsServiceBinding);
		injectMembersBindings.add(signalFactoryBinding);
		injectMembersBindings.add(defaultTrackerBinding);
		injectMembersBindings.add(deviceUtilsBinding);
		injectMembersBindings.add(networkUtilsBinding);
		injectMembersBindings.add(preferenceServiceBinding);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TrackerService get() {
		TrackerService result = new TrackerService(
				preferenceServiceParameterBinding.get(),
				signalFactoryParameterBinding.get());
		// Runs after the constructor, so _preferenceService and _signalFactory, first set from the
		// parameters, are reassigned from the field bindings; the constructor's listener
		// registration and signal creation used the parameter instances.
		injectMembers(result);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void injectMembers(TrackerService object) {
		// Requires attach to have run, otherwise each binding here is null and get() throws
		// NullPointerException.
		object._settingsService = settingsServiceBinding.get();
		object._signalFactory = signalFactoryBinding.get();
		object._defaultTracker = defaultTrackerBinding.get();
		object._deviceUtils = deviceUtilsBinding.get();
		object._networkUtils = networkUtilsBinding.get();
		object._preferenceService = preferenceServiceBinding.get();
	}
}
