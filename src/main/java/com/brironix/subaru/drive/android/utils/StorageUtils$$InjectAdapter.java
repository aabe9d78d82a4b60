/*
 * Builds StorageUtils for the dependency injector in two stages: four values go to its
 * constructor, and three go into fields it leaves to injection. The linker calls attach first to
 * look up each binding by its type-name key. getDependencies then reports which bindings feed
 * construction and which feed field injection. get and injectMembers read from those bindings
 * afterwards, so neither may run before attach has filled them.
 */
package com.brironix.subaru.drive.android.utils;

import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class StorageUtils$$InjectAdapter extends Binding<StorageUtils> implements MembersInjector<StorageUtils>, Provider<StorageUtils> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<SignalFactory> signalFactory;
  private Binding<ActivityLifecycleService> activityLifecycleService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<StorageLocationFactory> _storageLocationFactory;

  public StorageUtils$$InjectAdapter() {
    // The two keys name the provided type and its members-injection form, and true marks the
    // binding as a singleton, matching the @Singleton on StorageUtils.
    super("com.brironix.subaru.drive.android.utils.StorageUtils", "members/com.brironix.subaru.drive.android.utils.StorageUtils", true, StorageUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each binding is requested with StorageUtils.class as the requester, so a missing binding can
    // be reported against this class.
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.brironix.subaru.drive.android.utils.SharedPreferencesFactory", StorageUtils.class);
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", StorageUtils.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.brironix.subaru.drive.android.signal.SignalFactory", StorageUtils.class);
    activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.brironix.subaru.drive.android.utils.ActivityLifecycleService", StorageUtils.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.DeviceUtils", StorageUtils.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.FileUtils", StorageUtils.class);
    _storageLocationFactory = (Binding<StorageLocationFactory>) linker.requestBinding("com.brironix.subaru.drive.android.utils.StorageLocationFactory", StorageUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The first set holds the bindings passed to the constructor in get; the second holds the ones
    // only injectMembers reads.
    getBindings.add(sharedPreferencesFactory);
    getBindings.add(backgroundExecutor);
    getBindings.add(signalFactory);
    getBindings.add(activityLifecycleService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_storageLocationFactory);
  }

  @Override
  public StorageUtils get() {
    // The argument order must match the StorageUtils constructor. The constructor cannot use the
    // three injected fields, because they are only set on the next line.
    StorageUtils result = new StorageUtils(sharedPreferencesFactory.get(), backgroundExecutor.get(), signalFactory.get(), activityLifecycleService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(StorageUtils object) {
    // These assign package-private fields directly, so this adapter has to stay in the same
    // package as StorageUtils.
    object._deviceUtils = _deviceUtils.get();
    object._fileUtils = _fileUtils.get();
    object._storageLocationFactory = _storageLocationFactory.get();
  }

}
