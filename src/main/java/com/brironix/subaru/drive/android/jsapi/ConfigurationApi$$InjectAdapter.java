/*
 * Supplies ConfigurationApi instances to the object graph. The constructor takes two dependencies,
 * device utilities and the external intent handler, and JsApiService fields are filled by member
 * injection. attach resolves the three bindings, and getDependencies reports them so the graph can
 * check them. get builds the object and then injects members, so attach must run before get.
 */
package com.brironix.subaru.drive.android.jsapi;

import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ConfigurationApi>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Creating the ConfigurationApi class through its injectable constructor</li>
 * <li>Requesting the abstract class's injections</li>
 * </ul>
 */
public final class ConfigurationApi$$InjectAdapter extends Binding<ConfigurationApi> implements MembersInjector<ConfigurationApi>, Provider<ConfigurationApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public ConfigurationApi$$InjectAdapter() {
    // false makes this a non-singleton binding, so, unlike the other bridge channels here, each
    // get builds a new ConfigurationApi.
    super("com.brironix.subaru.drive.android.jsapi.ConfigurationApi", "members/com.brironix.subaru.drive.android.jsapi.ConfigurationApi", false, ConfigurationApi.class);
  }

  /**
   * Used internally by ObjectGraphs to inject the object graph.
   */
  @Override
  @SuppressWarnings("synthetic-access")
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.DeviceUtils", ConfigurationApi.class);
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.brironix.subaru.drive.android.utils.ExternalIntentHandler", ConfigurationApi.class);
    // mustHaveInjections is false, so linking succeeds even when JsApiService declares no injected
    // fields.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.brironix.subaru.drive.android.jsapi.JsApiService", ConfigurationApi.class, false, true);
  }

  @Override
  @SuppressWarnings("synthetic-access")
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(externalIntentHandler);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigurationApi get() {
    // Arguments follow the constructor order: device utilities first, then the intent handler.
    ConfigurationApi result = new ConfigurationApi(deviceUtils.get(), externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  @Override
  @SuppressWarnings("synthetic-access")
  public void injectMembers(ConfigurationApi object) {
    supertype.injectMembers(object);
  }

}
