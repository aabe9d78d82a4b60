/*
 * Lets the Dagger object graph build NetworkUtils from three dependencies. attach runs first and
 * looks up the SignalFactory, ConnectivityManager and Application bindings by key. getDependencies
 * then reports them so the graph can link them. Finally get passes their current values to the
 * NetworkUtils constructor in that order. Calling get before attach fails because the binding
 * fields are still null.
 */
package com.brironix.subaru.drive.android.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import com.brironix.subaru.drive.android.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
  private Binding<SignalFactory> signalFactory;
  private Binding<ConnectivityManager> connectivityManager;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    super("com.brironix.subaru.drive.android.utils.NetworkUtils", "members/com.brironix.subaru.drive.android.utils.NetworkUtils", true, NetworkUtils.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.brironix.subaru.drive.android.signal.SignalFactory", NetworkUtils.class);
    connectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", NetworkUtils.class);
    app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class);
  }

  /**
   * All three are constructor dependencies, so nothing is added to the members-injection set.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(connectivityManager);
    getBindings.add(app);
  }

  @Override public NetworkUtils get() {
    NetworkUtils result = new NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());
    return result;
  }
}
