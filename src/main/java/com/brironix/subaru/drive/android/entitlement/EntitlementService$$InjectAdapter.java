/*
 * Wires EntitlementService into Dagger's runtime graph. attach asks the linker for one binding per
 * dependency, keyed by the dependency's fully qualified class name. getDependencies reports those
 * bindings, and get builds the service from them. The three constructor arguments are reported in
 * the first set and the six field dependencies in the second. attach must run before get or
 * injectMembers, because every binding field stays null until then.
 */
package com.brironix.subaru.drive.android.entitlement;

import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.logging.LoggingService;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.HttpUtils;
import com.brironix.subaru.drive.android.utils.SharedPreferencesFactory;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This class is responsible for correctly binding the different types of objects that the EntitlementService will
 * need to work properly
 */
public final class EntitlementService$$InjectAdapter
    extends Binding<EntitlementService>
    implements MembersInjector<EntitlementService>, Provider<EntitlementService> {
    /**
     * Bindings for the three EntitlementService constructor arguments, in the order the
     * constructor takes them.
     */
    private Binding<SignalFactory> signalFactoryBinding;
    private Binding<BackgroundExecutor> backgroundExecutorBinding;
    private Binding<SharedPreferencesFactory> sharedPrefsFactoryBinding;

    private Binding<HttpUtils> httpUtilsBinding;
    private Binding<SettingsService> settingsServiceBinding;
    private Binding<EntitlementXmlParser> xmlParserBinding;
    private Binding<DeviceUtils> deviceUtilsBinding;
    private Binding<DirectEntitlementService> directEntitlementServiceBinding;
    private Binding<LoggingService> loggingServiceBinding;

    /**
     * This gets injected as the singleton
     */
    public EntitlementService$$InjectAdapter() {
        // The first key is used to provide instances and the second, with the "members/" prefix,
        // to inject members. The true flag marks the binding as a singleton, matching @Singleton
        // on EntitlementService.
        super("com.brironix.subaru.drive.android.entitlement.EntitlementService",
            "members/com.brironix.subaru.drive.android.entitlement.EntitlementService",
            true, EntitlementService.class);
    }

    @Override
    public void attach(Linker linker) {

        // Each request passes EntitlementService.class as the class that needs the binding. The
        // cast is unchecked, so the key string must name the same type as the field.
        this.signalFactoryBinding = (Binding<SignalFactory>)linker.requestBinding("com.brironix.subaru.drive.android.signal.SignalFactory", EntitlementService.class);
        this.backgroundExecutorBinding = (Binding<BackgroundExecutor>)linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", EntitlementService.class);
        this.sharedPrefsFactoryBinding = (Binding<SharedPreferencesFactory>)linker.requestBinding("com.brironix.subaru.drive.android.utils.SharedPreferencesFactory", EntitlementService.class);

        this.httpUtilsBinding = (Binding<HttpUtils>)linker.requestBinding("com.brironix.subaru.drive.android.utils.HttpUtils", EntitlementService.class);
        this.settingsServiceBinding = (Binding<SettingsService>)linker.requestBinding("com.brironix.subaru.drive.android.configuration.SettingsService", EntitlementService.class);
        this.xmlParserBinding = (Binding<EntitlementXmlParser>)linker.requestBinding("com.brironix.subaru.drive.android.entitlement.EntitlementXmlParser", EntitlementService.class);
        this.deviceUtilsBinding = (Binding<DeviceUtils>)linker.requestBinding("com.brironix.subaru.drive.android.utils.DeviceUtils", EntitlementService.class);
        this.directEntitlementServiceBinding = (Binding<DirectEntitlementService>)linker.requestBinding("com.brironix.subaru.drive.android.entitlement.DirectEntitlementService", EntitlementService.class);
        this.loggingServiceBinding = (Binding<LoggingService>)linker.requestBinding("com.brironix.subaru.drive.android.logging.LoggingService", EntitlementService.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> staticBindings) {
        // The constructor dependencies go into the first set and the field dependencies into the
        // second, so each set matches how its values are used.
        injectedBindings.add(this.signalFactoryBinding);
        injectedBindings.add(this.backgroundExecutorBinding);
        injectedBindings.add(this.sharedPrefsFactoryBinding);

        staticBindings.add(this.httpUtilsBinding);
        staticBindings.add(this.settingsServiceBinding);
        staticBindings.add(this.xmlParserBinding);
        staticBindings.add(this.deviceUtilsBinding);
        staticBindings.add(this.directEntitlementServiceBinding);
        staticBindings.add(this.loggingServiceBinding);
    }

    @Override
    public EntitlementService get() {
        // Constructor arguments are resolved first, so the background seeding task the constructor
        // starts can only use its three arguments; the @Inject fields are still null at that
        // point.
        EntitlementService result = new EntitlementService(this.signalFactoryBinding.get(), this.backgroundExecutorBinding.get(), this.sharedPrefsFactoryBinding.get());

        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(EntitlementService obj) {
        // Each assignment targets a package-private field of the same package. Adding a dependency
        // needs a binding field, a request in attach, an entry in getDependencies and an
        // assignment here.
        obj._httpUtils = this.httpUtilsBinding.get();
        obj._settingsService = this.settingsServiceBinding.get();
        obj._xmlParser = this.xmlParserBinding.get();
        obj._deviceUtils = this.deviceUtilsBinding.get();
        obj._directEntitlementService = this.directEntitlementServiceBinding.get();
        obj._loggingService = this.loggingServiceBinding.get();
    }
}
