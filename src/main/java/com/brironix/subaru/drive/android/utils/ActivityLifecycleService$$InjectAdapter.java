/*
 * Dagger binding that builds the ActivityLifecycleService through its injected constructor.
 * attach() resolves the MainApplication and SignalFactory bindings from the linker.
 * getDependencies() reports both as construction-time dependencies, and get() passes their
 * instances to the constructor. attach must run before get, because the binding fields start out
 * null.
 */
package com.brironix.subaru.drive.android.utils;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the class's @Singleton annotation,
    // so the graph reuses one service instance.
    super("com.brironix.subaru.drive.android.utils.ActivityLifecycleService", "members/com.brironix.subaru.drive.android.utils.ActivityLifecycleService", true, com.brironix.subaru.drive.android.utils.ActivityLifecycleService.class);
  }

  @Override
  public void attach(Linker linker) {
    app = (Binding<MainApplication>) linker.requestBinding("com.brironix.subaru.drive.android.MainApplication", ActivityLifecycleService.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.brironix.subaru.drive.android.signal.SignalFactory", ActivityLifecycleService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into getBindings rather than injectMembersBindings, because they are constructor
    // arguments, not injected fields.
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  @Override
  public ActivityLifecycleService get() {
    // Constructing the service registers it with the application, so calling this again would add
    // another lifecycle listener.
    return new ActivityLifecycleService(app.get(), signalFactory.get());
  }

}
