/*
 * Fills the injected fields of FullscreenCustomVideoControls from the Dagger object graph.
 * attach() resolves the DeviceUtils binding and the members binding of CustomVideoControls.
 * getDependencies() reports both. injectMembers() sets _deviceUtils and then passes the same
 * object to the superclass binding, so the inherited injected fields are filled too. attach() has
 * to run before injectMembers().
 */
package com.brironix.subaru.drive.android.content.overlays;

import com.brironix.subaru.drive.android.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link dagger.internal.Binding} for {@code FullscreenCustomVideoControls}.
 * */
public final class FullscreenCustomVideoControls$$InjectAdapter extends Binding<FullscreenCustomVideoControls> implements MembersInjector<FullscreenCustomVideoControls> {

  /* members */
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<CustomVideoControls> supertype;

  public FullscreenCustomVideoControls$$InjectAdapter() {
    super(null, "members/com.brironix.subaru.drive.android.content.overlays.FullscreenCustomVideoControls", false, FullscreenCustomVideoControls.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.DeviceUtils", FullscreenCustomVideoControls.class);
    // The superclass is looked up by its members key, so the parent's injected fields are handled
    // by the parent's own binding rather than duplicated here.
    supertype = (Binding<CustomVideoControls>) linker.requestBinding("members/com.brironix.subaru.drive.android.content.overlays.CustomVideoControls", FullscreenCustomVideoControls.class,
        false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FullscreenCustomVideoControls object) {
    object._deviceUtils = _deviceUtils.get();
    supertype.injectMembers(object);
  }

}
