/*
 * Lets Dagger supply ExternalIntentHandler instances and fill their TrackerService field. attach()
 * must run before get() or injectMembers(), because both read the TrackerService binding it
 * obtains. get() builds the object and then copies that binding's value into _trackerService.
 */
package com.brironix.subaru.drive.android.utils;

import com.brironix.subaru.drive.android.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding-factory for classes marked with @Inject annotations.
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler>
    implements MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler> {
  /**
   * Null until attach() links it, so injectMembers() would fail if called before linking.
   */
  private Binding<TrackerService> _trackerService;

  public ExternalIntentHandler$$InjectAdapter() {
    // The first key names the provided type and the second the members-injection key, and true
    // marks the binding as a singleton.
    super("com.brironix.subaru.drive.android.utils.ExternalIntentHandler", "members/com.brironix.subaru.drive.android.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
  }

  /**
   * Used internally by Dagger to wire up the Binding instance.
   */
  @Override
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.brironix.subaru.drive.android.analytics.TrackerService", ExternalIntentHandler.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed only as a members dependency because the value is set on a field rather than passed
    // to the constructor.
    injectMembersBindings.add(_trackerService);
  }

  @Override
  public ExternalIntentHandler get() {
    ExternalIntentHandler result = new ExternalIntentHandler();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ExternalIntentHandler object) {
    object._trackerService = _trackerService.get();
  }

}
