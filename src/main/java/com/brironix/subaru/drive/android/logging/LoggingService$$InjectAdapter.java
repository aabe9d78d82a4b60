/*
 * Dagger binding for LoggingService. attach looks up the settings, device, HTTP and executor
 * bindings by type name, and getDependencies reports them as members dependencies. get builds the
 * service with its no-argument constructor and then calls injectMembers, which copies each
 * resolved value into the service's package-visible fields. The binding fields must have been set
 * by attach before get or injectMembers runs.
 */
package com.brironix.subaru.drive.android.logging;

import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.HttpUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members of class LoggingService.
 */

public final class LoggingService$$InjectAdapter extends Binding<LoggingService>
  implements MembersInjector<LoggingService>, Provider<LoggingService> {

  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public LoggingService$$InjectAdapter() {
    // The true flag marks the binding as singleton-scoped, in line with the @Singleton annotation
    // on LoggingService.
    super("com.brironix.subaru.drive.android.logging.LoggingService", "members/com.brironix.subaru.drive.android.logging.LoggingService", true, LoggingService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.brironix.subaru.drive.android.configuration.SettingsService", LoggingService.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.DeviceUtils", LoggingService.class);
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.HttpUtils", LoggingService.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", LoggingService.class);
  }

  /**
   * Reports the bindings needed to inject the members.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing is passed through a constructor, so the get set stays empty and every dependency
    // goes into the members set.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * Returns a new {@code LoggingService} with its members injected.
   */
  @Override public LoggingService get() {
    LoggingService result = new LoggingService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the members of the provided {@code LoggingService}.
   */
  @Override public void injectMembers(LoggingService object) {
    // Each value is read from the binding obtained in attach; calling this before attach would
    // dereference a null binding.
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._httpUtils = _httpUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
