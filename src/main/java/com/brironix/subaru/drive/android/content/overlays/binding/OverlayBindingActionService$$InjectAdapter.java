/*
 * Dagger binding that builds and injects the singleton OverlayBindingActionService. The linker
 * first calls attach to resolve the executor and lifecycle-service bindings. getDependencies then
 * reports the executor as a constructor dependency and the lifecycle service as a member
 * dependency. get constructs the service with the executor and fills the injected field.
 */
package com.brironix.subaru.drive.android.content.overlays.binding;

import com.brironix.subaru.drive.android.utils.ActivityLifecycleService;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.brironix.subaru.drive.android.content.overlays.binding.OverlayBindingActionService}.
 */
public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService>
  implements MembersInjector<OverlayBindingActionService>, Provider<OverlayBindingActionService> {
private Binding<BackgroundExecutor> executorBinding;
private Binding<ActivityLifecycleService> activityLifecycleServiceBinding;

public OverlayBindingActionService$$InjectAdapter()
{
  // Arguments are the provide key, the members-injection key, the singleton flag and the requiring
  // class.
  super("com.brironix.subaru.drive.android.content.overlays.binding.OverlayBindingActionService", "members/com.brironix.subaru.drive.android.content.overlays.binding.OverlayBindingActionService", true, OverlayBindingActionService.class);
}

@Override
public void attach(final Linker linker)
{
  // Both bindings stay null until attach runs, so get and injectMembers must not be called before
  // linking.
  executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", OverlayBindingActionService.class);
  activityLifecycleServiceBinding = (Binding<ActivityLifecycleService>) linker.requestBinding("com.brironix.subaru.drive.android.utils.ActivityLifecycleService", OverlayBindingActionService.class);
}

@Override
public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
{
  getBindings.add(executorBinding);
  injectMembersBindings.add(activityLifecycleServiceBinding);
}

@Override
public OverlayBindingActionService get()
{
  final OverlayBindingActionService result = new OverlayBindingActionService(executorBinding.get());
  injectMembers(result);
  return result;
}

@Override
public void injectMembers(final OverlayBindingActionService object)
{
  // Writes the package-private field directly, so this adapter must stay in the service's package.
  object._activityLifecycleService = activityLifecycleServiceBinding.get();
}
}
