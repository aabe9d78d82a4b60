/*
 * Builds and fills UpgradeHelper instances for the Dagger object graph. The linker first calls
 * attach, which looks up one binding per injected dependency by its fully qualified type key, and
 * getDependencies then reports those four bindings so they get linked too. get creates an
 * UpgradeHelper with its no-argument constructor and passes it to injectMembers, which copies each
 * binding's value into the matching package-visible field. attach has to run before get or
 * injectMembers, since the binding fields stay null until then.
 */
package com.brironix.subaru.drive.android.persistence;

import com.brironix.subaru.drive.android.entitlement.EntitlementService;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.SharedPreferencesFactory;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<FileUtils> _fileUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public UpgradeHelper$$InjectAdapter() {
    // The first key serves provision and the second members injection; true marks the binding as a
    // singleton, matching the @Singleton annotation on UpgradeHelper.
    super("com.brironix.subaru.drive.android.persistence.UpgradeHelper", "members/com.brironix.subaru.drive.android.persistence.UpgradeHelper", true, UpgradeHelper.class);
  }

  @Override public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>)linker.requestBinding("com.brironix.subaru.drive.android.utils.SharedPreferencesFactory", UpgradeHelper.class);
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.brironix.subaru.drive.android.entitlement.EntitlementService", UpgradeHelper.class);
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.brironix.subaru.drive.android.utils.FileUtils", UpgradeHelper.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", UpgradeHelper.class);
  }

  /**
   * All four go into the members-injection set because they are fields filled after construction,
   * not constructor arguments.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override public UpgradeHelper get() {
    UpgradeHelper result = new UpgradeHelper();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(UpgradeHelper object) {
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._entitlementService = _entitlementService.get();
    object._fileUtils = _fileUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
