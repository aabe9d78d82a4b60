/*
 * Dagger binding for ViewFactory; the injector calls get() to build the instance and, through the
 * true flag, treats it as a singleton.
 */
package com.brironix.subaru.drive.android.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * <code>Binding</code> of {@link com.brironix.subaru.drive.android.utils.factories.ViewFactory ViewFactory}.
 * <p>
 */
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements Provider<ViewFactory> {

  public ViewFactory$$InjectAdapter() {
    super("com.brironix.subaru.drive.android.utils.factories.ViewFactory", "members/com.brironix.subaru.drive.android.utils.factories.ViewFactory", true, ViewFactory.class);
  }

  /**
   *
   * @see com.brironix.subaru.drive.android.utils.factories.ViewFactory#ViewFactory()
   * @see dagger.internal.ProvidesBinding
   * @see dagger.internal.SetBinding
   */
  @Override
  public ViewFactory get() {
    // Direct construction suffices, since ViewFactory's constructor takes nothing and the class
    // has no injected fields.
    return new ViewFactory();
  }

}
