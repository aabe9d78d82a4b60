/*
 * A Dagger binding that constructs and field-injects LibraryActivity. The linker calls `attach`
 * first, which requests one binding per injected field by fully qualified type name, plus a
 * members-only binding for PurchasingActivity. `getDependencies` reports those same nine bindings
 * for graph checks. `injectMembers` copies each binding's `get()` result into the activity's
 * package-visible fields, then passes the object to the supertype binding. `attach` must run
 * before `get` or `injectMembers`, because every binding field is null until then.
 */
package com.brironix.subaru.drive.android;

import com.brironix.subaru.drive.android.auth.AuthProgressDialogFactory;
import com.brironix.subaru.drive.android.auth.AuthenticationHandlerFactory;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.purchasing.PurchasingActivity;
import com.brironix.subaru.drive.android.utils.AssetUtils;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;
import com.brironix.subaru.drive.android.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** A {@code dagger.internal.Binding<T>} implementation which satisfies the Dagger contract. */
public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity>
    implements MembersInjector<LibraryActivity>, Provider<LibraryActivity> {
  /**
   * Each field here is filled in `attach`, reported in `getDependencies` and read in
   * `injectMembers`.
   */
  private Binding<AssetUtils> _assetUtils;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<LibraryModel> _libraryModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  /**
   * Binding for PurchasingActivity's own injected members, so fields declared in the superclass
   * are also set.
   */
  private Binding<PurchasingActivity> supertype;

  public LibraryActivity$$InjectAdapter() {
    // The first key names the provided type; the second, prefixed with "members/", names the
    // field-injection entry. The false flag marks this binding as non-singleton, so each `get()`
    // yields a new activity.
    super("com.brironix.subaru.drive.android.LibraryActivity", "members/com.brironix.subaru.drive.android.LibraryActivity", false, LibraryActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are the fully qualified type names, and LibraryActivity.class is passed as the
    // requester of each binding.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.DeviceUtils", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.brironix.subaru.drive.android.library.model.LibraryModel", LibraryActivity.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.brironix.subaru.drive.android.utils.ExternalIntentHandler", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.brironix.subaru.drive.android.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.brironix.subaru.drive.android.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.NetworkUtils", LibraryActivity.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.brironix.subaru.drive.android.configuration.SettingsService", LibraryActivity.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.AssetUtils", LibraryActivity.class);
    // The "members/" prefix requests PurchasingActivity's field-injection binding rather than a
    // way to construct it.
    supertype = (Binding<PurchasingActivity>) linker.requestBinding("members/com.brironix.subaru.drive.android.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into `injectMembersBindings` and none into `getBindings`. The activity is
    // built with a no-argument constructor, so these bindings are needed only for field injection.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_assetUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<LibraryActivity>}.
   */
  @Override
  public LibraryActivity get() {
    // Constructs the activity through its no-argument constructor, then injects its fields through
    // this adapter.
    LibraryActivity result = new LibraryActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<LibraryActivity>}.
   */
  @Override
  public void injectMembers(LibraryActivity object) {
    // Each field receives whatever its binding's `get()` returns at this moment; a non-singleton
    // binding hands out a fresh instance per call.
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._assetUtils = _assetUtils.get();
    // Superclass fields are injected last, after all the subclass fields above.
    supertype.injectMembers(object);
  }

}
