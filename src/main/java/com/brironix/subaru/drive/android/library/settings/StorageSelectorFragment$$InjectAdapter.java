/*
 * Dagger binding that builds StorageSelectorFragment instances and fills their four injected
 * fields. The linker first calls attach to look up a binding for each dependency. getDependencies
 * then reports those bindings so the graph can link them. get or injectMembers finally copies each
 * binding's value into the fragment's package-visible fields. The binding fields stay null until
 * attach has run, so injectMembers depends on that call order.
 */
package com.brironix.subaru.drive.android.library.settings;

import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.PreferencesService;
import com.brironix.subaru.drive.android.utils.StorageUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members of class StorageSelectorFragment.
 */

public final class StorageSelectorFragment$$InjectAdapter extends Binding<StorageSelectorFragment>
  implements MembersInjector<StorageSelectorFragment>, Provider<StorageSelectorFragment> {

  private Binding<BackgroundExecutor> _executor;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<PreferencesService> _preferencesService;

  public StorageSelectorFragment$$InjectAdapter() {
    // The false flag leaves the binding unscoped, so each get call constructs a fresh fragment
    // instead of reusing one.
    super("com.brironix.subaru.drive.android.library.settings.StorageSelectorFragment", "members/com.brironix.subaru.drive.android.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // Each request uses the dependency's fully qualified type name as its key and names the
    // fragment class as the requester.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.StorageUtils", StorageSelectorFragment.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.FileUtils", StorageSelectorFragment.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.brironix.subaru.drive.android.utils.PreferencesService", StorageSelectorFragment.class);
  }

  /**
   * Reports the bindings needed to inject the members.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members set, not the get set, because the fragment receives them
    // through fields rather than constructor arguments.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_preferencesService);
  }

  /**
   * Returns a new {@code StorageSelectorFragment} with its members injected.
   */
  @Override public StorageSelectorFragment get() {
    StorageSelectorFragment result = new StorageSelectorFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the members of the provided {@code StorageSelectorFragment}.
   */
  @Override public void injectMembers(StorageSelectorFragment object) {
    // Each value is read from the binding obtained in attach; calling this before attach would
    // dereference a null binding.
    object._executor = _executor.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._preferencesService = _preferencesService.get();
  }

}
