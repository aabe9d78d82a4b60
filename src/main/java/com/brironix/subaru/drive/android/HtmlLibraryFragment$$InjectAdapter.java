package com.brironix.subaru.drive.android;

import com.brironix.subaru.drive.android.analytics.TrackerServiceUtils;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** A {@code dagger.internal.Binding<T>} implementation which satisfies the Dagger contract. */
public final class HtmlLibraryFragment$$InjectAdapter extends Binding<HtmlLibraryFragment>
    implements MembersInjector<HtmlLibraryFragment>, Provider<HtmlLibraryFragment> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;

  /**
   * The second key is the members-injection key; false marks the type as not a singleton.
   */
  public HtmlLibraryFragment$$InjectAdapter() {
    super("com.brironix.subaru.drive.android.HtmlLibraryFragment", "members/com.brironix.subaru.drive.android.HtmlLibraryFragment", false, HtmlLibraryFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names; a rename of any service must match its key here.
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.brironix.subaru.drive.android.utils.PreferencesService", HtmlLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.brironix.subaru.drive.android.configuration.SettingsService", HtmlLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.brironix.subaru.drive.android.analytics.TrackerServiceUtils", HtmlLibraryFragment.class);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Field bindings go in the members-injection set, since the fragment gets them through field
    // injection, not a constructor.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_trackerServiceUtils);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<HtmlLibraryFragment>}.
   */
  @Override
  public HtmlLibraryFragment get() {
    // The constructor already injects from the application graph, so injectMembers assigns the
    // fields a second time.
    HtmlLibraryFragment result = new HtmlLibraryFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<HtmlLibraryFragment>}.
   */
  @Override
  public void injectMembers(HtmlLibraryFragment object) {
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
  }

}
