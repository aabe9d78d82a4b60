/*
 * Dagger binding that provides StorageLocationFactory as a singleton through its no-argument
 * constructor; with no injected fields, it needs no attach or members step.
 */
package com.brironix.subaru.drive.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory> implements Provider<StorageLocationFactory> {

  public StorageLocationFactory$$InjectAdapter() {
    super("com.brironix.subaru.drive.android.utils.StorageLocationFactory", "members/com.brironix.subaru.drive.android.utils.StorageLocationFactory", true, StorageLocationFactory.class);
  }

  @Override
  public StorageLocationFactory get() {
    StorageLocationFactory result = new StorageLocationFactory();
    return result;
  }

}
