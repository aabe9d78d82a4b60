/*
 * Dagger members-injection binding for OverlayTracker. attach looks up the FolioViewUtils and
 * TrackerService bindings by key, getDependencies reports both as member dependencies, and
 * injectMembers copies their current instances into the tracker's fields. attach must run before
 * injectMembers, because the binding fields stay null until then.
 */
package com.brironix.subaru.drive.android.analytics.overlays;

import com.brironix.subaru.drive.android.analytics.TrackerService;
import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

@SuppressWarnings("all")
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public OverlayTracker$$InjectAdapter() {
    // The provide key is null and only a members key is given, because the tracker is built by its
    // own constructor, which asks the application graph to fill these fields.
    super(null, "members/com.brironix.subaru.drive.android.analytics.overlays.OverlayTracker", false, OverlayTracker.class);
  }

  @Override public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils", OverlayTracker.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.brironix.subaru.drive.android.analytics.TrackerService", OverlayTracker.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_trackerService);
  }

  @Override public void injectMembers(OverlayTracker object) {
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }
}
