/*
 * Injects `PurchasingActivity`'s members for Dagger. `attach` resolves the
 * `PurchasingServiceFactory` binding and `DpsFragmentActivity`'s members binding, and
 * `getDependencies` reports both. `injectMembers` sets the activity's factory field, then
 * delegates to the superclass binding.
 */
package com.brironix.subaru.drive.android.purchasing;

import com.brironix.subaru.drive.android.utils.DpsFragmentActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * App code for dagger injections.
 */
public final class PurchasingActivity$$InjectAdapter extends Binding<PurchasingActivity> implements MembersInjector<PurchasingActivity> {
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<DpsFragmentActivity> supertype;

  public PurchasingActivity$$InjectAdapter() {
    // A null provide key with a `members/` key makes this a members-injection binding only: it
    // injects into existing activities and does not create them.
    super(null, "members/com.brironix.subaru.drive.android.purchasing.PurchasingActivity", false, PurchasingActivity.class);
  }

  @Override 
  public void attach(Linker linker) {
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>)linker.requestBinding("com.brironix.subaru.drive.android.purchasing.PurchasingServiceFactory", PurchasingActivity.class);
    // Requested with the flags that let `DpsFragmentActivity` have no injections of its own.
    supertype = (Binding<DpsFragmentActivity>)linker.requestBinding("members/com.brironix.subaru.drive.android.utils.DpsFragmentActivity", PurchasingActivity.class, false, true);
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override 
  public void injectMembers(PurchasingActivity object) {
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    // The activity's own field is set first, then the superclass members are injected.
    supertype.injectMembers(object);
  }

}
