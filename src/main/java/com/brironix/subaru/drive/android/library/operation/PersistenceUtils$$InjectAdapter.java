/*
 * Dagger binding that supplies PersistenceUtils by calling its no-argument constructor. It
 * overrides neither attach nor getDependencies, since there is nothing to link.
 */
package com.brironix.subaru.drive.android.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link PersistenceUtils} using Dagger.
 */
public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils> {

  public PersistenceUtils$$InjectAdapter() {
    super("com.brironix.subaru.drive.android.library.operation.PersistenceUtils", "members/com.brironix.subaru.drive.android.library.operation.PersistenceUtils", true, PersistenceUtils.class);
  }
  @Override
  public PersistenceUtils get() {
    return new PersistenceUtils();
  }
}
