/*
 * Dagger static injection for BitmapFactory's static _deviceUtils field: attach requests the
 * DeviceUtils binding from the Linker, and inject, which must run after attach, assigns its value
 * to the class field.
 */
package com.brironix.subaru.drive.android.image;

import com.brironix.subaru.drive.android.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BitmapFactory$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.DeviceUtils", BitmapFactory.class);
  }

  @Override
  public void inject() {
    BitmapFactory._deviceUtils = _deviceUtils.get();
  }
}
