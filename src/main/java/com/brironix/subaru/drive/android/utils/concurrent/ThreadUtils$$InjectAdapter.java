/*
 * Dagger binding for ThreadUtils, registered as a singleton; get() calls the injectable
 * no-argument constructor, which needs no dependencies.
 */
package com.brironix.subaru.drive.android.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * <code>Binding</code> of {@link com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils ThreadUtils}.
 * <p>
 */
public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {

  public ThreadUtils$$InjectAdapter() {
    // Arguments are the provide key, the members-injection key, the singleton flag and the class
    // that requires the binding.
    super("com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils", "members/com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
  }

  /**
   *
   * @see com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils#ThreadUtils()
   * @see dagger.internal.ProvidesBinding
   * @see dagger.internal.SetBinding
   */
  @Override
  public ThreadUtils get() {
    return new ThreadUtils();
  }

}
