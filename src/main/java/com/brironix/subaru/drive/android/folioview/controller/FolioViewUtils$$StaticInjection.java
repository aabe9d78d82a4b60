/*
 * Dagger static injection that fills the static DeviceUtils field of FolioViewUtils.
 */
package com.brironix.subaru.drive.android.folioview.controller;

import com.brironix.subaru.drive.android.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FolioViewUtils$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  @Override public void attach(Linker linker) {
    // FolioViewUtils is passed as the class that requires the binding.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.DeviceUtils", FolioViewUtils.class);
  }

  @Override public void inject() {
    // attach must run before inject, since _deviceUtils stays null until the linker supplies it.
    FolioViewUtils._deviceUtils = _deviceUtils.get();
  }
}
