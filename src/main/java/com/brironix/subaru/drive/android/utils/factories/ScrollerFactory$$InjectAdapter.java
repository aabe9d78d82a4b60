/*
 * Dagger binding that supplies ScrollerFactory; since the factory has no injected fields or
 * constructor arguments, get() simply constructs it.
 */
package com.brironix.subaru.drive.android.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * <code>Binding</code> of {@link com.brironix.subaru.drive.android.utils.factories.ScrollerFactory ScrollerFactory}.
 * <p>
 */
public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {

  public ScrollerFactory$$InjectAdapter() {
    // Keys are the fully qualified class name, plain and with the members/ prefix; true requests
    // singleton scope.
    super("com.brironix.subaru.drive.android.utils.factories.ScrollerFactory", "members/com.brironix.subaru.drive.android.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
  }

  /**
   *
   * @see com.brironix.subaru.drive.android.utils.factories.ScrollerFactory#ScrollerFactory()
   * @see dagger.internal.ProvidesBinding
   * @see dagger.internal.SetBinding
   */
  @Override
  public ScrollerFactory get() {
    return new ScrollerFactory();
  }

}
