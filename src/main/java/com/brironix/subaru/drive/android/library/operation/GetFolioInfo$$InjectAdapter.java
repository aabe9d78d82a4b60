package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.distribution.DistributionService;
import com.brironix.subaru.drive.android.entitlement.EntitlementService;
import com.brironix.subaru.drive.android.model.FolioFactory;
import com.brironix.subaru.drive.android.persistence.PersistenceManager;
import com.brironix.subaru.drive.android.purchasing.PurchasingServiceFactory;
import com.brironix.subaru.drive.android.utils.RenditionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding is a collection of all of the parameters required for dependency injection for a specific class. The binding
 * for a given class is created automatically by Dagger's annotation processor. The binding is used to satisfy
 * dependencies on that class and to inject dependencies into that class.
 *
 * This binding is used when injecting GetFolioInfo into an object.
 */
public final class GetFolioInfo$$InjectAdapter extends Binding<GetFolioInfo> implements MembersInjector<GetFolioInfo> {
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
    private Binding<EntitlementService> _entitlementService;
    private Binding<RenditionUtils> _renditionUtils;
    private Binding<DistributionService> _distributionService;
    private Binding<FolioFactory> _folioFactory;
    private Binding<SettingsService> _settingsService;
    private Binding<Operation> operationBinding;

    /**
     * Creates a binding for injecting dependencies into a GetFolioInfo.
     */
    public GetFolioInfo$$InjectAdapter() {
        // A null provide key and the "members/" key mean this binding only injects members. The
        // false flag marks it as not a singleton.
        super(null, "members/com.brironix.subaru.drive.android.library.operation.GetFolioInfo", false, GetFolioInfo.class);
    }

    /**
     * Links this binding to other dependencies.
     * @param linker used to link the dependencies
     */
    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.brironix.subaru.drive.android.persistence.PersistenceManager", GetFolioInfo.class);
        _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.brironix.subaru.drive.android.purchasing.PurchasingServiceFactory", GetFolioInfo.class);
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.brironix.subaru.drive.android.entitlement.EntitlementService", GetFolioInfo.class);
        _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.RenditionUtils", GetFolioInfo.class);
        _distributionService = (Binding<DistributionService>) linker.requestBinding("com.brironix.subaru.drive.android.distribution.DistributionService", GetFolioInfo.class);
        _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.brironix.subaru.drive.android.model.FolioFactory", GetFolioInfo.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.brironix.subaru.drive.android.configuration.SettingsService", GetFolioInfo.class);
        // The superclass binding is requested as members-only and may be missing (the final true),
        // so Operation's own @Inject fields are filled through it.
        operationBinding = (Binding<Operation>) linker.requestBinding("members/com.brironix.subaru.drive.android.library.operation.Operation", GetFolioInfo.class, false, true);
    }

    /**
     * Retrieves the dependencies of this binding.
     * @param getBindings bindings required to call the constructor (Not used because it has a default constructor)
     * @param injectBindings bindings required to call injectMembers
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
        injectBindings.add(_persistenceManager);
        injectBindings.add(_purchasingServiceFactory);
        injectBindings.add(_entitlementService);
        injectBindings.add(_renditionUtils);
        injectBindings.add(_distributionService);
        injectBindings.add(_folioFactory);
        injectBindings.add(_settingsService);
        injectBindings.add(operationBinding);
    }


    /**
     * Injects the dependencies of this binding into a GetFolioInfo object.
     * @param object The object to inject dependencies into.
     */
    @Override
    public void injectMembers(GetFolioInfo object) {
        // Fields are assigned directly, which works only because they are package-private and this
        // adapter is in the same package. The superclass members are injected last.
        object._persistenceManager = _persistenceManager.get();
        object._purchasingServiceFactory = _purchasingServiceFactory.get();
        object._entitlementService = _entitlementService.get();
        object._renditionUtils = _renditionUtils.get();
        object._distributionService = _distributionService.get();
        object._folioFactory = _folioFactory.get();
        object._settingsService = _settingsService.get();
        operationBinding.injectMembers(object);
    }
}
