/*
 * Dagger binding that creates OperationManager through constructor injection. attach resolves the
 * BackgroundExecutor binding, and getDependencies lists it among the get-time bindings because it
 * is a constructor argument, not an injected field. get passes the executor's current value to the
 * constructor. It has no members injector because OperationManager declares no injected fields.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link OperationManager} using Dagger.
 */
public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager> {
  private Binding<BackgroundExecutor> executor;

  public OperationManager$$InjectAdapter() {
    super("com.brironix.subaru.drive.android.library.operation.OperationManager", "members/com.brironix.subaru.drive.android.library.operation.OperationManager", true, OperationManager.class);
  }
  @Override
  public void attach(Linker linker) {
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", OperationManager.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(executor);
  }
  @Override
  public OperationManager get() {
    return new OperationManager(executor.get());
  }
}
