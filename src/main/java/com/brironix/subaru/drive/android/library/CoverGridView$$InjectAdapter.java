/*
 * Dagger binding that fills the four injected fields of an existing CoverGridView; with a null
 * provide key it never constructs the view. CoverGridView's constructors call inject(this) on the
 * application graph, and processAttributes reads _settingsService and _assetUtils right after
 * that. attach must therefore have linked these bindings by then. Unlike the jsapi adapters, it
 * has no supertype binding, so no superclass fields are injected.
 */
package com.brironix.subaru.drive.android.library;

import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.utils.AssetUtils;
import com.brironix.subaru.drive.android.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder<CoverGridView>} which can inject members without constructing instances.
 */
public final class CoverGridView$$InjectAdapter extends Binding<CoverGridView>
    implements MembersInjector<CoverGridView> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<AssetUtils> _assetUtils;

  public CoverGridView$$InjectAdapter() {
    super(null, "members/com.brironix.subaru.drive.android.library.CoverGridView", false, com.brironix.subaru.drive.android.library.CoverGridView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.DeviceUtils", CoverGridView.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.brironix.subaru.drive.android.configuration.SettingsService", CoverGridView.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.brironix.subaru.drive.android.library.model.LibraryModel", CoverGridView.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.AssetUtils", CoverGridView.class);
  }

  /**
   * All four bindings are field dependencies; the first set stays empty because no constructor is
   * involved.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependentBindings) {
    dependentBindings.add(_deviceUtils);
    dependentBindings.add(_settingsService);
    dependentBindings.add(_libraryModel);
    dependentBindings.add(_assetUtils);
  }

  @Override
  public void injectMembers(CoverGridView object) {
    // Assigning the fields directly relies on their package-private access in CoverGridView.
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._libraryModel = _libraryModel.get();
    object._assetUtils = _assetUtils.get();
  }

}
