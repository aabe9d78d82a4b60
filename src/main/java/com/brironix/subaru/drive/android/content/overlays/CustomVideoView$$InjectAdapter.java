/*
 * Fills the injected fields of CustomVideoView from the Dagger object graph. attach() looks up the
 * SignalFactory and MediaUtils bindings by key. getDependencies() reports both as
 * members-injection dependencies. injectMembers() assigns them to the view's fields. attach() has
 * to run before injectMembers(); otherwise the binding fields are still null when they are read.
 */
package com.brironix.subaru.drive.android.content.overlays;

import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link dagger.internal.Binding} for {@code CustomVideoView}.
 */
public final class CustomVideoView$$InjectAdapter extends Binding<CustomVideoView> implements MembersInjector<CustomVideoView> {

  private Binding<SignalFactory> _signalFactory;
  private Binding<MediaUtils> _mediaUtils;

  public CustomVideoView$$InjectAdapter() {
    super(null, "members/com.brironix.subaru.drive.android.content.overlays.CustomVideoView", false, CustomVideoView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.brironix.subaru.drive.android.signal.SignalFactory", CustomVideoView.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.MediaUtils", CustomVideoView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_mediaUtils);
  }

  @Override
  public void injectMembers(CustomVideoView object) {
    // Each field gets whatever its binding's get() returns, so whether the view receives a shared
    // or a new instance depends on how those bindings are declared.
    object._signalFactory = _signalFactory.get();
    object._mediaUtils = _mediaUtils.get();
  }

}
