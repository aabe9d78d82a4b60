/*
 * Members-only Dagger binding: with a null provide key and no Provider, Dagger cannot construct
 * RegisterReceipt, so OperationFactory builds it and then calls ObjectGraph.inject. attach links
 * EntitlementService and the members binding of the superclass Operation. injectMembers sets the
 * subclass field first and then delegates to the superclass binding, so the fields Operation
 * inherits are filled too. The false flag means it is not a singleton.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link RegisterReceipt} using Dagger.
 */
public final class RegisterReceipt$$InjectAdapter extends Binding<RegisterReceipt> implements MembersInjector<RegisterReceipt> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public RegisterReceipt$$InjectAdapter() {
    super(null, "members/com.brironix.subaru.drive.android.library.operation.RegisterReceipt", false, RegisterReceipt.class);
  }
  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.brironix.subaru.drive.android.entitlement.EntitlementService", RegisterReceipt.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/com.brironix.subaru.drive.android.library.operation.Operation", RegisterReceipt.class, false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }
  @Override
  public void injectMembers(RegisterReceipt object) {
    object._entitlementService = _entitlementService.get();
    supertype.injectMembers(object);
  }
}
