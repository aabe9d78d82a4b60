/*
 * Dagger binding that builds SettingsService through its injected constructor. The linker calls
 * attach to resolve four dependency bindings. getDependencies reports them, and get builds a new
 * instance from their current values.
 */
package com.brironix.subaru.drive.android.configuration;

import com.brironix.subaru.drive.android.utils.NetworkUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link SettingsService}
 */
public final class SettingsService$$InjectAdapter extends Binding<SettingsService> implements Provider<SettingsService> {

    /**
     * Set only by attach. Each field holds the binding for one SettingsService constructor
     * argument, and get reads all four.
     */
    private Binding<ConfigService> configService;
    private Binding<LocalSettingsReader> localSettingsReader;
    private Binding<BackgroundExecutor> backgroundExecutor;
    private Binding<NetworkUtils> networkUtils;

    public SettingsService$$InjectAdapter() {
        // Passes the provide key and the members-injection key of SettingsService, then true to
        // mark the binding singleton, then the class that requires it.
        super("com.brironix.subaru.drive.android.configuration.SettingsService", "members/com.brironix.subaru.drive.android.configuration.SettingsService", true, SettingsService.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Linker linker) {
        // Each request uses the dependency's fully qualified class name as its key and
        // SettingsService.class as the requester. The casts are unchecked.
        configService = (Binding<ConfigService>) linker.requestBinding("com.brironix.subaru.drive.android.configuration.ConfigService", SettingsService.class);
        localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("com.brironix.subaru.drive.android.configuration.LocalSettingsReader", SettingsService.class);
        backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", SettingsService.class);
        networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.NetworkUtils", SettingsService.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only the four constructor bindings go into the get set. None are added to the
        // members-injection set.
        getBindings.add(configService);
        getBindings.add(localSettingsReader);
        getBindings.add(backgroundExecutor);
        getBindings.add(networkUtils);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SettingsService get() {
        // Arguments follow the constructor's order: config service, settings reader, executor,
        // network utils. The fields are null unless attach ran first.
        SettingsService result = new SettingsService(configService.get(), localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get());
        return result;
    }

}
