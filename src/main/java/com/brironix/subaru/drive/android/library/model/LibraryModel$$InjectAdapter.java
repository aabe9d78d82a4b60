/*
 * Dagger binding that builds LibraryModel. attach requests nine bindings from the Linker, get
 * passes two of them to the constructor, and injectMembers assigns the other seven to the model's
 * package-visible fields. attach must be called first, because every binding field stays null
 * until then. Constructor values are listed as get dependencies and field values as
 * members-injection dependencies, which matches the step at which each one is used.
 */
package com.brironix.subaru.drive.android.library.model;

import com.brironix.subaru.drive.android.auth.AuthenticationProvider;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.library.operation.OperationFactory;
import com.brironix.subaru.drive.android.model.FolioFactory;
import com.brironix.subaru.drive.android.persistence.PersistenceManager;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.AssetUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel> implements MembersInjector<LibraryModel>, Provider<LibraryModel> {
  private Binding<PersistenceManager> persistenceManagerBinding;
  private Binding<OperationFactory> operationFactoryBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<SignalFactory> signalFactoryFieldBinding;
  private Binding<FolioFactory> folioFactoryBinding;
  private Binding<AssetUtils> assetUtilsBinding;
  private Binding<SettingsService> settingsServiceBinding;
  /**
   * SignalFactory is requested twice under the same key. This copy feeds the constructor
   * parameter, and signalFactoryFieldBinding feeds the _signalFactory field at the later injection
   * step.
   */
  private Binding<SignalFactory> signalFactoryParameterBinding;
  private Binding<AuthenticationProvider> authenticationProviderBinding;

  public LibraryModel$$InjectAdapter() {
    // The first key is used for provision and the second for members injection; true marks
    // LibraryModel as a singleton, which matches its @Singleton annotation.
    super("com.brironix.subaru.drive.android.library.model.LibraryModel", "members/com.brironix.subaru.drive.android.library.model.LibraryModel", true, LibraryModel.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names LibraryModel as the class that requires the binding, so a binding that
    // cannot be resolved is reported against it.
    signalFactoryParameterBinding = (Binding<SignalFactory>) linker.requestBinding("com.brironix.subaru.drive.android.signal.SignalFactory", LibraryModel.class);
    authenticationProviderBinding = (Binding<AuthenticationProvider>) linker.requestBinding("com.brironix.subaru.drive.android.auth.AuthenticationProvider", LibraryModel.class);
    persistenceManagerBinding = (Binding<PersistenceManager>) linker.requestBinding("com.brironix.subaru.drive.android.persistence.PersistenceManager", LibraryModel.class);
    operationFactoryBinding = (Binding<OperationFactory>) linker.requestBinding("com.brironix.subaru.drive.android.library.operation.OperationFactory", LibraryModel.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", LibraryModel.class);
    signalFactoryFieldBinding = (Binding<SignalFactory>) linker.requestBinding("com.brironix.subaru.drive.android.signal.SignalFactory", LibraryModel.class);
    folioFactoryBinding = (Binding<FolioFactory>) linker.requestBinding("com.brironix.subaru.drive.android.model.FolioFactory", LibraryModel.class);
    assetUtilsBinding = (Binding<AssetUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.AssetUtils", LibraryModel.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.brironix.subaru.drive.android.configuration.SettingsService", LibraryModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactoryParameterBinding);
    getBindings.add(authenticationProviderBinding);
    injectMembersBindings.add(persistenceManagerBinding);
    injectMembersBindings.add(operationFactoryBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(signalFactoryFieldBinding);
    injectMembersBindings.add(folioFactoryBinding);
    injectMembersBindings.add(assetUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
  }

  @Override
  public LibraryModel get() {
    // Constructor arguments are resolved before the instance exists. The constructor immediately
    // adds a handler to the authentication provider's changed signal, so that provider must
    // already be usable here.
    LibraryModel result = new LibraryModel(signalFactoryParameterBinding.get(), authenticationProviderBinding.get());
    // Field injection runs only after construction, so all seven injected fields are still null
    // while the LibraryModel constructor runs; the constructor touches only its two parameters.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryModel possibleAd) {
    // Each field receives whatever instance its binding supplies. injectMembers can also be called
    // on an existing LibraryModel, which replaces all seven fields.
    possibleAd._persistenceManager = persistenceManagerBinding.get();
    possibleAd._operationFactory = operationFactoryBinding.get();
    possibleAd._executor = executorBinding.get();
    possibleAd._signalFactory = signalFactoryFieldBinding.get();
    possibleAd._folioFactory = folioFactoryBinding.get();
    possibleAd._assetUtils = assetUtilsBinding.get();
    possibleAd._settingsService = settingsServiceBinding.get();
  }

}
