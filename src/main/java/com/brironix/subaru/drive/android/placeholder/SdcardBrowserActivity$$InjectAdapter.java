/*
 * Dagger binding that builds SdcardBrowserActivity and fills its @Inject fields. attach must run
 * first, because it asks the linker for the TrackerService and FolioOpenController bindings and
 * for the members injector of DpsActivity; until then all three fields are null. getDependencies
 * reports the same three as member-injection dependencies, so the graph can check and link them.
 * injectMembers assigns the activity's two fields and then hands the object to the parent
 * injector, and get constructs a new activity and runs that same injection.
 */
package com.brironix.subaru.drive.android.placeholder;

import com.brironix.subaru.drive.android.analytics.TrackerService;
import com.brironix.subaru.drive.android.library.FolioOpenController;
import com.brironix.subaru.drive.android.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SdcardBrowserActivity$$InjectAdapter extends Binding<SdcardBrowserActivity> implements Provider<SdcardBrowserActivity>, MembersInjector<SdcardBrowserActivity> {
  private Binding<TrackerService> _trackerService;
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<DpsActivity> supertype;

  public SdcardBrowserActivity$$InjectAdapter() {
    // Gives the provide key, the "members/" key, false for non-singleton and the class that
    // requires it.
    super("com.brironix.subaru.drive.android.placeholder.SdcardBrowserActivity", "members/com.brironix.subaru.drive.android.placeholder.SdcardBrowserActivity", false, SdcardBrowserActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.brironix.subaru.drive.android.analytics.TrackerService", SdcardBrowserActivity.class);
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.brironix.subaru.drive.android.library.FolioOpenController", SdcardBrowserActivity.class);
    // Requests the DpsActivity members binding so that the parent class's @Inject fields are
    // filled as well.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.brironix.subaru.drive.android.utils.DpsActivity", SdcardBrowserActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SdcardBrowserActivity get() {
    SdcardBrowserActivity result = new SdcardBrowserActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SdcardBrowserActivity object) {
    object._trackerService = _trackerService.get();
    object._folioOpenController = _folioOpenController.get();
    // Runs after the subclass fields are set, so the parent's injected fields are filled last.
    supertype.injectMembers(object);
  }

}
