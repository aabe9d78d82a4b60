/*
 * Dagger binding that builds the singleton DirectEntitlementService through constructor injection.
 * attach must run first, and it asks the Linker for a binding of each of the five constructor
 * dependencies by key. getDependencies reports all of them as construction dependencies and none
 * for member injection. get then calls each binding's get and passes the results to the
 * constructor.
 */
package com.brironix.subaru.drive.android.entitlement;

import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.brironix.subaru.drive.android.entitlement.DirectEntitlementService}
 * and its members.  Note that this automatic binder is usually used only
 * for classes that are not explicitly mapped in a module.
 */
public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements Provider<DirectEntitlementService> {
  /**
   * One binding per constructor parameter, each filled in by attach.
   */
  private Binding<SignalFactory> signalFactory;
  private Binding<HttpUtils> httpUtils;
  private Binding<SettingsService> settingsService;
  private Binding<DeviceUtils> deviceUtils;
  private Binding<DirectEntitlementParser> xmlParser;

  public DirectEntitlementService$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching the class's @Singleton
    // annotation.
    super("com.brironix.subaru.drive.android.entitlement.DirectEntitlementService", "members/com.brironix.subaru.drive.android.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified class name, with DirectEntitlementService named as the
    // requester.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.brironix.subaru.drive.android.signal.SignalFactory", DirectEntitlementService.class);
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.HttpUtils", DirectEntitlementService.class);
    settingsService = (Binding<SettingsService>) linker.requestBinding("com.brironix.subaru.drive.android.configuration.SettingsService", DirectEntitlementService.class);
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.DeviceUtils", DirectEntitlementService.class);
    xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding("com.brironix.subaru.drive.android.entitlement.DirectEntitlementParser", DirectEntitlementService.class);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into getBindings because they are needed to construct the object, not to inject
    // its members after construction.
    getBindings.add(signalFactory);
    getBindings.add(httpUtils);
    getBindings.add(settingsService);
    getBindings.add(deviceUtils);
    getBindings.add(xmlParser);
  }

  /**
   * Returns the binding for {@code DirectEntitlementService}.
   */
  @Override
  public DirectEntitlementService get() {
    // Arguments follow the constructor's parameter order. If attach has not run, the fields are
    // null and this throws NullPointerException.
    return new DirectEntitlementService(signalFactory.get(), httpUtils.get(), settingsService.get(), deviceUtils.get(), xmlParser.get());
  }

}
