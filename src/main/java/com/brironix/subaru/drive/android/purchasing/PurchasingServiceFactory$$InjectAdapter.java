/*
 * Lets Dagger's object graph build and fill PurchasingServiceFactory instances. attach looks up
 * the SettingsService and LoggingService bindings by key through the Linker, and getDependencies
 * reports them as member-injection dependencies. get constructs the factory and calls
 * injectMembers, which assigns both fields. attach must run before get or injectMembers, because
 * both read the bindings it stores.
 */
package com.brironix.subaru.drive.android.purchasing;

import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PurchasingServiceFactory$$InjectAdapter extends Binding<PurchasingServiceFactory>
        implements Provider<PurchasingServiceFactory>, MembersInjector<PurchasingServiceFactory> {
  private Binding<SettingsService> _settingsService;
  private Binding<LoggingService> _loggingService;

  public PurchasingServiceFactory$$InjectAdapter() {
    // Registers the provide key and the members key under which this binding is found, together
    // with the class it serves.
    super("com.brironix.subaru.drive.android.purchasing.PurchasingServiceFactory", "members/com.brironix.subaru.drive.android.purchasing.PurchasingServiceFactory", true, PurchasingServiceFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.brironix.subaru.drive.android.configuration.SettingsService", PurchasingServiceFactory.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.brironix.subaru.drive.android.logging.LoggingService", PurchasingServiceFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_loggingService);
  }

  @Override
  public PurchasingServiceFactory get() {
    PurchasingServiceFactory result = new PurchasingServiceFactory();
    // The constructor takes no arguments, so the fields are only set here; this method itself
    // creates a new factory on every call.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PurchasingServiceFactory object) {
    object._settingsService = _settingsService.get();
    object._loggingService = _loggingService.get();
  }
}
