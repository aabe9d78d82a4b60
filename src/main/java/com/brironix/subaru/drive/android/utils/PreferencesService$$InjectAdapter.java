/*
 * Lets the Dagger object graph build PreferencesService. attach looks up the
 * SharedPreferencesFactory binding by key, and getDependencies reports it as the single
 * constructor dependency. get then passes its value to the constructor, so attach must run before
 * get.
 */
package com.brironix.subaru.drive.android.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  public PreferencesService$$InjectAdapter() {
    super("com.brironix.subaru.drive.android.utils.PreferencesService", "members/com.brironix.subaru.drive.android.utils.PreferencesService", true, PreferencesService.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.brironix.subaru.drive.android.utils.SharedPreferencesFactory", PreferencesService.class);
  }

  /**
   * Nothing goes into the members-injection set because the service takes only constructor
   * arguments.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferencesFactory);
  }

  @Override public PreferencesService get() {
    PreferencesService result = new PreferencesService(sharedPreferencesFactory.get());
    return result;
  }
}
