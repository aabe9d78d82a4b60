/*
 * Supplies AuthenticationApi instances to the object graph. attach looks up the authentication
 * provider binding and the JsApiService members binding, and getDependencies reports them for
 * graph checks. get constructs the object through the provider-taking constructor and then runs
 * member injection. Both get and injectMembers read those bindings, so attach has to run first.
 */
package com.brironix.subaru.drive.android.jsapi;

import com.brironix.subaru.drive.android.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<AuthenticationApi>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Creating the AuthenticationApi class through its injectable constructor</li>
 * <li>Requesting the abstract class's injections</li>
 * </ul>
 */
public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi> implements MembersInjector<AuthenticationApi>, Provider<AuthenticationApi> {
  private Binding<AuthenticationProvider> authenticationProvider;
  private Binding<JsApiService> supertype;

  public AuthenticationApi$$InjectAdapter() {
    // true marks this binding as a singleton, in line with @Singleton on the class, so one shared
    // instance serves the graph.
    super("com.brironix.subaru.drive.android.jsapi.AuthenticationApi", "members/com.brironix.subaru.drive.android.jsapi.AuthenticationApi", true, AuthenticationApi.class);
  }

  /**
   * Used internally by ObjectGraphs to inject the object graph.
   */
  @Override
  @SuppressWarnings("synthetic-access")
  public void attach(Linker linker) {
    authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.brironix.subaru.drive.android.auth.AuthenticationProvider", AuthenticationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.brironix.subaru.drive.android.jsapi.JsApiService", AuthenticationApi.class, false, true);
  }

  @Override
  @SuppressWarnings("synthetic-access")
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor dependencies go in the first set and superclass field injection goes in the
    // second, so the graph validates both paths.
    getBindings.add(authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AuthenticationApi get() {
    AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
    // Injecting after construction sets JsApiService fields before the instance leaves get.
    injectMembers(result);
    return result;
  }

  @Override
  @SuppressWarnings("synthetic-access")
  public void injectMembers(AuthenticationApi object) {
    supertype.injectMembers(object);
  }

}
