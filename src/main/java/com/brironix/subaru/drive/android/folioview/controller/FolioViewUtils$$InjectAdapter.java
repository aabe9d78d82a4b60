/*
 * Dagger binding that provides FolioViewUtils by calling its no-argument constructor.
 */
package com.brironix.subaru.drive.android.folioview.controller;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class FolioViewUtils$$InjectAdapter extends Binding<FolioViewUtils> implements Provider<FolioViewUtils> {
  public FolioViewUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation on
    // FolioViewUtils.
    super("com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils", "members/com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils", true, FolioViewUtils.class);
  }

  @Override public FolioViewUtils get() {
    return new FolioViewUtils();
  }
}
