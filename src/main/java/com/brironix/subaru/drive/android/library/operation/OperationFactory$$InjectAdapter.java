/*
 * Dagger binding that creates OperationFactory instances and fills their _applicationGraph field.
 * attach asks the Linker for the ObjectGraph binding and getDependencies reports it as a
 * members-injection dependency. get builds the factory with its no-argument constructor and then
 * calls injectMembers. attach must run first, because _applicationGraph stays null until then.
 */
package com.brironix.subaru.drive.android.library.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link OperationFactory} using Dagger.
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements MembersInjector<OperationFactory>, Provider<OperationFactory> {
  private Binding<ObjectGraph> _applicationGraph;

  public OperationFactory$$InjectAdapter() {
    // The two keys register the provided type and its members-injection key, and the true flag
    // matches the @Singleton on OperationFactory.
    super("com.brironix.subaru.drive.android.library.operation.OperationFactory", "members/com.brironix.subaru.drive.android.library.operation.OperationFactory", true, OperationFactory.class);
  }
  @Override
  public void attach(Linker linker) {
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", OperationFactory.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_applicationGraph);
  }
  @Override
  public OperationFactory get() {
    OperationFactory result = new OperationFactory();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(OperationFactory object) {
    object._applicationGraph = _applicationGraph.get();
  }
}
