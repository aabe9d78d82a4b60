/*
 * Supplies AnalyticsApi instances to the object graph. attach resolves the tracker service binding
 * and the JsApiService members binding, and getDependencies reports both. get builds the object
 * through the constructor and then runs member injection. attach must run before get or
 * injectMembers, because both read the bindings it stores.
 */
package com.brironix.subaru.drive.android.jsapi;

import com.brironix.subaru.drive.android.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<AnalyticsApi>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Creating the AnalyticsApi class through its injectable constructor</li>
 * <li>Requesting the abstract class's injections</li>
 * </ul>
 */
public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi> implements MembersInjector<AnalyticsApi>, Provider<AnalyticsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public AnalyticsApi$$InjectAdapter() {
    // The third argument marks the binding as a singleton, matching the class's @Singleton, so the
    // graph keeps one instance.
    super("com.brironix.subaru.drive.android.jsapi.AnalyticsApi", "members/com.brironix.subaru.drive.android.jsapi.AnalyticsApi", true, AnalyticsApi.class);
  }

  /**
   * Used internally by ObjectGraphs to inject the object graph.
   */
  @Override
  @SuppressWarnings("synthetic-access")
  public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("com.brironix.subaru.drive.android.analytics.TrackerService", AnalyticsApi.class);
    // The members/ key injects fields declared on JsApiService; mustHaveInjections is false, so
    // linking still succeeds if that class declares none.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.brironix.subaru.drive.android.jsapi.JsApiService", AnalyticsApi.class, false, true);
  }

  @Override
  @SuppressWarnings("synthetic-access")
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AnalyticsApi get() {
    AnalyticsApi result = new AnalyticsApi(trackerService.get());
    // Member injection follows construction, so superclass fields are set before the instance is
    // handed out.
    injectMembers(result);
    return result;
  }

  @Override
  @SuppressWarnings("synthetic-access")
  public void injectMembers(AnalyticsApi object) {
    supertype.injectMembers(object);
  }

}
