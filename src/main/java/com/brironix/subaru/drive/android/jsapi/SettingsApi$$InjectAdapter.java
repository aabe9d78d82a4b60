/*
 * Dagger binding that both constructs SettingsApi and injects its inherited fields. get() builds
 * the instance through its constructor with the resolved TrackerService, then runs injectMembers.
 * injectMembers only delegates to the JsApiService members binding, since SettingsApi declares no
 * @Inject fields of its own. attach must be called before get() or injectMembers, as both binding
 * fields start null.
 */
package com.brironix.subaru.drive.android.jsapi;

import com.brironix.subaru.drive.android.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder<SettingsApi>} which can inject members and provide instances of {@code SettingsApi}.
 */
public final class SettingsApi$$InjectAdapter extends Binding<SettingsApi>
    implements MembersInjector<SettingsApi>, Provider<SettingsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public SettingsApi$$InjectAdapter() {
    super("com.brironix.subaru.drive.android.jsapi.SettingsApi", "members/com.brironix.subaru.drive.android.jsapi.SettingsApi", false, com.brironix.subaru.drive.android.jsapi.SettingsApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("com.brironix.subaru.drive.android.analytics.TrackerService", SettingsApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.brironix.subaru.drive.android.jsapi.JsApiService", SettingsApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The TrackerService binding is needed to construct the object, while the supertype binding is
    // needed only to inject members into it.
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SettingsApi get() {
    SettingsApi result = new SettingsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsApi object) {
    supertype.injectMembers(object);
  }

}
