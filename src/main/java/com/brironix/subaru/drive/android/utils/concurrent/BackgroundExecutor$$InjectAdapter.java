/*
 * Dagger binding that supplies BackgroundExecutor instances: it registers the type under its
 * provide key and its members key, and get() builds each instance through the no-argument
 * constructor.
 */
package com.brironix.subaru.drive.android.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * <code>Binding</code> of {@link com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor BackgroundExecutor}.
 * <p>
 */
public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {

  public BackgroundExecutor$$InjectAdapter() {
    // The true flag marks the binding as a singleton, so the injector reuses a single instance.
    super("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", "members/com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
  }

  /**
   *
   * @see com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor#BackgroundExecutor()
   * @see dagger.internal.ProvidesBinding
   * @see dagger.internal.SetBinding
   */
  @Override
  public BackgroundExecutor get() {
    return new BackgroundExecutor();
  }

}
