/*
 * Dagger binding for StreamFactory, keyed by its class name and scoped as a singleton by the true
 * flag.
 */
package com.brironix.subaru.drive.android.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * <code>Binding</code> of {@link com.brironix.subaru.drive.android.utils.factories.StreamFactory StreamFactory}.
 * <p>
 */
public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {

  public StreamFactory$$InjectAdapter() {
    super("com.brironix.subaru.drive.android.utils.factories.StreamFactory", "members/com.brironix.subaru.drive.android.utils.factories.StreamFactory", true, StreamFactory.class);
  }

  /**
   *
   * @see com.brironix.subaru.drive.android.utils.factories.StreamFactory#StreamFactory()
   * @see dagger.internal.ProvidesBinding
   * @see dagger.internal.SetBinding
   */
  @Override
  public StreamFactory get() {
    // No dependencies are resolved before construction because the constructor takes no arguments
    // and the class has no injected fields.
    return new StreamFactory();
  }

}
