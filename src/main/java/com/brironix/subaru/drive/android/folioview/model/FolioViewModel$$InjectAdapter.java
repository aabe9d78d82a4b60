/*
 * Builds a FolioViewModel by constructor injection, resolving its binding service and signal
 * factory from the graph. attach has to run before get, because get reads both bindings that
 * attach stores. getDependencies lists both in the first set as construction dependencies and
 * leaves the members set empty.
 */
package com.brironix.subaru.drive.android.folioview.model;

import com.brironix.subaru.drive.android.content.overlays.binding.OverlayBindingActionService;
import com.brironix.subaru.drive.android.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from the generated dependency graph to the static
 * constructor for {@link FolioViewModel}.
 */
public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel>
    implements Provider<FolioViewModel> {
  private Binding<OverlayBindingActionService> bindingService;
  private Binding<SignalFactory> signalFactory;

  public FolioViewModel$$InjectAdapter() {
    // The provide key lets other bindings ask for FolioViewModel by type, and true marks the
    // binding as a singleton.
    super("com.brironix.subaru.drive.android.folioview.model.FolioViewModel", "members/com.brironix.subaru.drive.android.folioview.model.FolioViewModel", true, FolioViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.brironix.subaru.drive.android.content.overlays.binding.OverlayBindingActionService", FolioViewModel.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.brironix.subaru.drive.android.signal.SignalFactory", FolioViewModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set1) {
    set.add(bindingService);
    set.add(signalFactory);
  }

  @Override
  public FolioViewModel get() {
    // Each call builds a new instance from the values the two bindings return at that moment.
    return new FolioViewModel(bindingService.get(), signalFactory.get());
  }

}
