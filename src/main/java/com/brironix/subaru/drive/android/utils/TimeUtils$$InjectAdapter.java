/*
 * Creates TimeUtils for the dependency injector through its no-argument constructor; the true flag
 * in the super call marks the binding as a singleton.
 */
package com.brironix.subaru.drive.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils> implements Provider<TimeUtils> {

  public TimeUtils$$InjectAdapter() {
    super("com.brironix.subaru.drive.android.utils.TimeUtils", "members/com.brironix.subaru.drive.android.utils.TimeUtils", true, TimeUtils.class);
  }

  @Override
  public TimeUtils get() {
    TimeUtils result = new TimeUtils();
    return result;
  }

}
