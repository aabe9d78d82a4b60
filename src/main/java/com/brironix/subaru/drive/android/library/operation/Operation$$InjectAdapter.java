/*
 * Dagger binding that can both create and fill Operation instances. attach requests the operation
 * manager, signal factory and background executor. get builds an Operation with the public
 * no-argument constructor and injects it. Subclass adapters, such as LoadPreview's, also reach
 * injectMembers as their supertype binding to set these inherited fields. Injection must happen
 * before Operation.postConstruct, which uses the signal factory and the operation manager.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Operation$$InjectAdapter extends Binding<Operation<?>> implements Provider<Operation<?>>, MembersInjector<Operation<?>> {
  private Binding<OperationManager> _operationManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public Operation$$InjectAdapter() {
    // Registers both a provide key for the generic type and a members key, so the class can be
    // requested as a dependency or only injected.
    super("com.brironix.subaru.drive.android.library.operation.Operation<T>", "members/com.brironix.subaru.drive.android.library.operation.Operation", false, com.brironix.subaru.drive.android.library.operation.Operation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _operationManager = (Binding<OperationManager>) linker.requestBinding("com.brironix.subaru.drive.android.library.operation.OperationManager", com.brironix.subaru.drive.android.library.operation.Operation.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.brironix.subaru.drive.android.signal.SignalFactory", com.brironix.subaru.drive.android.library.operation.Operation.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", com.brironix.subaru.drive.android.library.operation.Operation.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  @Override
  public com.brironix.subaru.drive.android.library.operation.Operation<?> get() {
    // The raw type is needed because the class is generic and has no concrete type argument here.
    com.brironix.subaru.drive.android.library.operation.Operation result = new com.brironix.subaru.drive.android.library.operation.Operation();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.brironix.subaru.drive.android.library.operation.Operation object) {
    object._operationManager = _operationManager.get();
    object._signalFactory = _signalFactory.get();
    // This assigns fields only; postConstruct is not called here and must be invoked separately.
    object._executor = _executor.get();
  }

}
