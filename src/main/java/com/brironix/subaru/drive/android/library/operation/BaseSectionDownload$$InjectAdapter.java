/*
 * Fills the injected fields of a BaseSectionDownload. attach asks the Linker for one binding per
 * dependency. getDependencies reports those bindings so the linker can resolve them. injectMembers
 * copies each binding's value into the object's fields, then passes the object to the Operation
 * members binding. attach must run before injectMembers, since the binding fields stay null until
 * then.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class BaseSectionDownload$$InjectAdapter extends Binding<BaseSectionDownload> implements MembersInjector<BaseSectionDownload> {
  private Binding<PersistenceUtils> _persistenceUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewModel> _folioViewModel;
  /**
   * Members binding for the Operation superclass, so that fields declared there are injected as
   * well.
   */
  private Binding<Operation> supertype;

  public BaseSectionDownload$$InjectAdapter() {
    // A null provide key means this binding can only inject fields of an object it is handed,
    // never construct one; false marks it as not a singleton.
    super(null, "members/com.brironix.subaru.drive.android.library.operation.BaseSectionDownload", false, BaseSectionDownload.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceUtils = (Binding<PersistenceUtils>)linker.requestBinding("com.brironix.subaru.drive.android.library.operation.PersistenceUtils", BaseSectionDownload.class);
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.brironix.subaru.drive.android.library.operation.OperationFactory", BaseSectionDownload.class);
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", BaseSectionDownload.class);
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.brironix.subaru.drive.android.signal.SignalFactory", BaseSectionDownload.class);
    _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("com.brironix.subaru.drive.android.folioview.model.FolioViewModel", BaseSectionDownload.class);
    // The members/ prefix asks for the Operation field injector rather than a provider of
    // Operation instances.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.brironix.subaru.drive.android.library.operation.Operation", BaseSectionDownload.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six bindings go into the members-injection set and none into the get set, because this
    // adapter only fills fields and obtains no instances itself.
    injectMembersBindings.add(_persistenceUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(BaseSectionDownload object) {
    object._persistenceUtils = _persistenceUtils.get();
    object._operationFactory = _operationFactory.get();
    object._executor = _executor.get();
    object._signalFactory = _signalFactory.get();
    object._folioViewModel = _folioViewModel.get();
    // Superclass fields are filled after this class's five fields.
    supertype.injectMembers(object);
  }
}
