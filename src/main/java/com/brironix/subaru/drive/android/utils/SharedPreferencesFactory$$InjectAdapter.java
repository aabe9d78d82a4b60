/*
 * Dagger binding that provides SharedPreferencesFactory as a singleton by calling its no-argument
 * constructor; with no injected fields, it needs no attach or members step.
 */
package com.brironix.subaru.drive.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory> implements Provider<SharedPreferencesFactory> {

  public SharedPreferencesFactory$$InjectAdapter() {
    super("com.brironix.subaru.drive.android.utils.SharedPreferencesFactory", "members/com.brironix.subaru.drive.android.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }

  @Override
  public SharedPreferencesFactory get() {
    SharedPreferencesFactory result = new SharedPreferencesFactory();
    return result;
  }

}
