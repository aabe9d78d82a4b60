/*
 * Dagger binding for ContentLifecycleDelegateFactory: the true flag marks it as a singleton
 * binding.
 */
package com.brironix.subaru.drive.android.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory> implements Provider<ContentLifecycleDelegateFactory> {
  public ContentLifecycleDelegateFactory$$InjectAdapter() {
    super("com.brironix.subaru.drive.android.content.delegates.ContentLifecycleDelegateFactory", "members/com.brironix.subaru.drive.android.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
  }

  @Override
  public ContentLifecycleDelegateFactory get() {
    // Builds the factory through its no-argument constructor; there is nothing to inject.
    return new ContentLifecycleDelegateFactory();
  }
}
