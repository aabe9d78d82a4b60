/*
 * Fills the SignalFactory field of a ContentViewModel, or of any subclass instance passed in, from
 * the dependency graph. The linker must call attach before injectMembers, because attach fills the
 * binding that injectMembers reads. getDependencies reports that binding only as a
 * members-injection dependency.
 */
package com.brironix.subaru.drive.android.folioview.model;

import com.brironix.subaru.drive.android.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from the generated dependency graph to the static
 * {@link dagger.MembersInjector} in {@link ContentViewModel}.
 */
public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel>
    implements MembersInjector<ContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public ContentViewModel$$InjectAdapter() {
    // A null provide key with a members key means this binding only injects fields into existing
    // instances and never constructs one; false marks it as not a singleton.
    super(null, "members/com.brironix.subaru.drive.android.folioview.model.ContentViewModel", false,
        ContentViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.brironix.subaru.drive.android.signal.SignalFactory",
        ContentViewModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public void injectMembers(ContentViewModel object) {
    object._signalFactory = _signalFactory.get();
  }

}
