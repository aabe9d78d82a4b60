/*
 * Creates NativeLibraryFragment instances and fills their sixteen injected fields for a Dagger 1
 * object graph. The linker first calls attach, which looks up one binding per dependency by its
 * fully qualified type name. getDependencies then reports those same bindings so the graph can
 * link and check them. Finally get or injectMembers reads each binding and writes the value
 * straight into the fragment's package-private fields. attach must run before get or
 * injectMembers, because until then every binding field is still null.
 */
package com.brironix.subaru.drive.android;

import com.brironix.subaru.drive.android.analytics.TrackerServiceUtils;
import com.brironix.subaru.drive.android.auth.AuthenticationProvider;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.image.BitmapFactory;
import com.brironix.subaru.drive.android.library.PreviewCachingStrategyFactory;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.library.model.LibraryViewModel;
import com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider;
import com.brironix.subaru.drive.android.purchasing.PurchasingServiceFactory;
import com.brironix.subaru.drive.android.utils.AlertUtils;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;
import com.brironix.subaru.drive.android.utils.NetworkUtils;
import com.brironix.subaru.drive.android.utils.PreferencesService;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts as both provider (get) and members injector (injectMembers). The graph can therefore create
 * a new fragment or inject one built elsewhere, such as by the fragment's own constructor.
 */
public final class NativeLibraryFragment$$InjectAdapter extends Binding<NativeLibraryFragment> implements Provider<NativeLibraryFragment>, MembersInjector<NativeLibraryFragment> {
  private Binding<PreviewCachingStrategyFactory> _cachingStrategyFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<LibraryViewModel> _libraryViewModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<FolioPreviewProvider> _previewProvider;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;
  private Binding<AlertUtils> _alertUtils;

  public NativeLibraryFragment$$InjectAdapter() {
    // The provide key is the plain class name, and the members key carries the members/ prefix.
    // false marks the binding as not a singleton, so each get builds a new fragment. The class is
    // passed as the object that requires these bindings, which the linker uses when it reports a
    // missing one.
    super("com.brironix.subaru.drive.android.NativeLibraryFragment", "members/com.brironix.subaru.drive.android.NativeLibraryFragment", false, NativeLibraryFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key string must match the key a module binds, which for these unqualified types is the
    // fully qualified name. A mismatch leaves the dependency unresolved when the graph is linked.
    // The cast is unchecked because requestBinding returns a wildcard binding.
    _cachingStrategyFactory = (Binding<PreviewCachingStrategyFactory>) linker.requestBinding("com.brironix.subaru.drive.android.library.PreviewCachingStrategyFactory", NativeLibraryFragment.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.brironix.subaru.drive.android.library.model.LibraryModel", NativeLibraryFragment.class);
    _libraryViewModel = (Binding<LibraryViewModel>) linker.requestBinding("com.brironix.subaru.drive.android.library.model.LibraryViewModel", NativeLibraryFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.brironix.subaru.drive.android.utils.ExternalIntentHandler", NativeLibraryFragment.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.DeviceUtils", NativeLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.brironix.subaru.drive.android.configuration.SettingsService", NativeLibraryFragment.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.brironix.subaru.drive.android.purchasing.PurchasingServiceFactory", NativeLibraryFragment.class);
    _previewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider", NativeLibraryFragment.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.brironix.subaru.drive.android.auth.AuthenticationProvider", NativeLibraryFragment.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", NativeLibraryFragment.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.NetworkUtils", NativeLibraryFragment.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.brironix.subaru.drive.android.image.BitmapFactory", NativeLibraryFragment.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils", NativeLibraryFragment.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.brironix.subaru.drive.android.utils.PreferencesService", NativeLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.brironix.subaru.drive.android.analytics.TrackerServiceUtils", NativeLibraryFragment.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.AlertUtils", NativeLibraryFragment.class);
  }

  /**
   * Used internally to gather dependencies for this bindings/providers.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All sixteen bindings go to injectMembersBindings and none to getBindings. The fragment is
    // built with its no-argument constructor and needs them only for field injection.
    injectMembersBindings.add(_cachingStrategyFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_libraryViewModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_previewProvider);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_trackerServiceUtils);
    injectMembersBindings.add(_alertUtils);
  }

  /**
   * Gets a publicly accessible Provider implementation.
   */
  @Override
  public NativeLibraryFragment get() {
    // The fragment's no-argument constructor itself asks the application graph to inject it. After
    // that, injectMembers sets the same fields from this adapter's bindings.
    NativeLibraryFragment result = new NativeLibraryFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(NativeLibraryFragment object) {
    // Each binding's get returns whatever its module supplies, either a shared or a new instance.
    // The fragment's fields are package-private, which is what lets this class, in the same
    // package, assign them directly.
    object._cachingStrategyFactory = _cachingStrategyFactory.get();
    object._libraryModel = _libraryModel.get();
    object._libraryViewModel = _libraryViewModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._previewProvider = _previewProvider.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._preferencesService = _preferencesService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
    object._alertUtils = _alertUtils.get();
  }
}
