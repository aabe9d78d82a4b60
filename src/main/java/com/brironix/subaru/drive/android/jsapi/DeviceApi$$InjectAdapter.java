/*
 * Supplies DeviceApi instances to the object graph. attach resolves bindings for device utilities,
 * network utilities and the purchasing service factory, which feed the constructor, plus the
 * JsApiService members binding. getDependencies hands the first three to the graph as constructor
 * needs and the last as a member-injection need. get constructs the object and then injects
 * members, so superclass fields are set before it is returned; attach has to run before either.
 */
package com.brironix.subaru.drive.android.jsapi;

import com.brironix.subaru.drive.android.purchasing.PurchasingServiceFactory;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DeviceApi>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Creating the DeviceApi class through its injectable constructor</li>
 * <li>Requesting the abstract class's injections</li>
 * </ul>
 */
public final class DeviceApi$$InjectAdapter extends Binding<DeviceApi> implements MembersInjector<DeviceApi>, Provider<DeviceApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<NetworkUtils> networkUtils;
  private Binding<PurchasingServiceFactory> purchasingServiceFactory;
  private Binding<JsApiService> supertype;

  public DeviceApi$$InjectAdapter() {
    // true marks the binding as a singleton, matching @Singleton on DeviceApi, so the graph shares
    // one instance.
    super("com.brironix.subaru.drive.android.jsapi.DeviceApi", "members/com.brironix.subaru.drive.android.jsapi.DeviceApi", true, DeviceApi.class);
  }

  /**
   * Used internally by ObjectGraphs to inject the object graph.
   */
  @Override
  @SuppressWarnings("synthetic-access")
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.DeviceUtils", DeviceApi.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.NetworkUtils", DeviceApi.class);
    purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.brironix.subaru.drive.android.purchasing.PurchasingServiceFactory", DeviceApi.class);
    // The members/ key targets only JsApiService fields; mustHaveInjections is false, so linking
    // succeeds if there are none.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.brironix.subaru.drive.android.jsapi.JsApiService", DeviceApi.class, false, true);
  }

  @Override
  @SuppressWarnings("synthetic-access")
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(networkUtils);
    getBindings.add(purchasingServiceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DeviceApi get() {
    // Argument order must match the DeviceApi constructor: device utilities, network utilities,
    // then the purchasing service factory.
    DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(), purchasingServiceFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  @SuppressWarnings("synthetic-access")
  public void injectMembers(DeviceApi object) {
    supertype.injectMembers(object);
  }

}
