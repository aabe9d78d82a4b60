/*
 * Lets Dagger supply HttpUtils and fill its connection factory field. attach() obtains the factory
 * binding, getDependencies reports it as a field dependency, and get() constructs the object and
 * then calls injectMembers().
 */
package com.brironix.subaru.drive.android.utils;

import com.brironix.subaru.drive.android.net.HttpUrlConnectionFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding-factory for classes marked with @Inject annotations.
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils>
    implements MembersInjector<HttpUtils>, Provider<HttpUtils> {
  /**
   * Set by attach(). Reading it earlier would fail in injectMembers().
   */
  private Binding<HttpUrlConnectionFactory> _httpFactory;

  public HttpUtils$$InjectAdapter() {
    super("com.brironix.subaru.drive.android.utils.HttpUtils", "members/com.brironix.subaru.drive.android.utils.HttpUtils", true, HttpUtils.class);
  }

  /**
   * Used internally by Dagger to wire up the Binding instance.
   */
  @Override
  public void attach(Linker linker) {
    _httpFactory = (Binding<HttpUrlConnectionFactory>) linker.requestBinding("com.brironix.subaru.drive.android.net.HttpUrlConnectionFactory", HttpUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // A field dependency, not a constructor one, so it goes in the members set only.
    injectMembersBindings.add(_httpFactory);
  }

  @Override
  public HttpUtils get() {
    HttpUtils result = new HttpUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HttpUtils object) {
    object._httpFactory = _httpFactory.get();
  }

}
