/*
 * Performs field injection for LibraryUpdate under Dagger's linker-based binding model. attach
 * resolves one binding for each of the seven injected services, plus a members binding for the
 * Operation supertype. getDependencies reports all of them to the graph. injectMembers copies each
 * resolved value into the target's fields and then hands the object to the supertype's injector.
 * attach has to run before the other two methods, because until then every binding field is null.
 */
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
 * Acts only as a members injector. The constructor passes a null provide key, so this binding
 * fills fields of a LibraryUpdate that already exists rather than building one; LibraryUpdate's
 * only constructor needs a LibraryModel argument anyway.
 */
public final class LibraryUpdate$$InjectAdapter extends Binding<LibraryUpdate> implements MembersInjector<LibraryUpdate> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<RenditionUtils> _renditionUtils;
  private Binding<DistributionService> _distributionService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<Operation> supertype;

  public LibraryUpdate$$InjectAdapter() {
    super(null, "members/com.brironix.subaru.drive.android.library.operation.LibraryUpdate", false, LibraryUpdate.class);
  }

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.brironix.subaru.drive.android.persistence.PersistenceManager", LibraryUpdate.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.brironix.subaru.drive.android.purchasing.PurchasingServiceFactory", LibraryUpdate.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.brironix.subaru.drive.android.entitlement.EntitlementService", LibraryUpdate.class);
    _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.RenditionUtils", LibraryUpdate.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.brironix.subaru.drive.android.distribution.DistributionService", LibraryUpdate.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.brironix.subaru.drive.android.model.FolioFactory", LibraryUpdate.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.brironix.subaru.drive.android.configuration.SettingsService", LibraryUpdate.class);
    // Uses the members key of Operation, so fields declared on the superclass are resolved too.
    // Unlike the seven requests above, it passes two extra flags, false and true.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.brironix.subaru.drive.android.library.operation.Operation", LibraryUpdate.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight bindings go into injectMembersBindings and none into getBindings, because this
    // adapter never provides a LibraryUpdate instance itself.
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_renditionUtils);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(LibraryUpdate object) {
    // Each get() runs at injection time, so which instance lands in a field depends on how the
    // matching binding is scoped.
    object._persistenceManager = _persistenceManager.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._renditionUtils = _renditionUtils.get();
    object._distributionService = _distributionService.get();
    object._folioFactory = _folioFactory.get();
    object._settingsService = _settingsService.get();
    // Runs after this class's own fields are set, so Operation's injected fields are filled as
    // well; without this call they would stay null.
    supertype.injectMembers(object);
  }

}
