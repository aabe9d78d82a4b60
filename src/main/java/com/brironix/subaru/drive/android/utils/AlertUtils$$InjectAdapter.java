/*
 * Dagger binding that builds AlertUtils and fills its injected fields. attach() resolves the
 * PreferencesService, NetworkUtils and ThreadUtils bindings. getDependencies() lists them as
 * member dependencies. get() constructs the object, then calls injectMembers to assign each field.
 * The true flag makes the binding a singleton, matching the class's @Singleton annotation.
 */
package com.brironix.subaru.drive.android.utils;

import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements MembersInjector<AlertUtils>, Provider<AlertUtils> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;

  public AlertUtils$$InjectAdapter() {
    super("com.brironix.subaru.drive.android.utils.AlertUtils", "members/com.brironix.subaru.drive.android.utils.AlertUtils", true, com.brironix.subaru.drive.android.utils.AlertUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.brironix.subaru.drive.android.utils.PreferencesService", AlertUtils.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.NetworkUtils", AlertUtils.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils", AlertUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These are field dependencies, so they go into injectMembersBindings. The no-argument
    // constructor needs nothing, which leaves getBindings empty.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public AlertUtils get() {
    // Construction comes first and injection second, so the fields are still null while the
    // constructor runs.
    AlertUtils result = new AlertUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AlertUtils object) {
    // The fields are package-private, which is why this adapter must live in the same package as
    // AlertUtils.
    object._preferencesService = _preferencesService.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
  }

}
