/*
 * Applies field injection to ReadingApiMediator through Dagger's runtime binding model. attach
 * asks the Linker for one binding per injected field plus the members binding of JsApiMediator.
 * getDependencies reports all eight to the graph. injectMembers copies each resolved instance into
 * the object's fields and then hands the object to the superclass injector. attach has to run
 * first, because every binding field is null until then. The null provide key passed to the
 * constructor means this binding only fills fields of an existing object and never constructs one.
 */
package com.brironix.subaru.drive.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder<ReadingApiMediator>} which can inject members without constructing instances.
 */
public final class ReadingApiMediator$$InjectAdapter extends Binding<ReadingApiMediator>
    implements MembersInjector<ReadingApiMediator> {
  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<ReadingApi> _readingApi;
  private Binding<FolioDataApi> _folioDataApi;
  private Binding<JsApiMediator> supertype;

  public ReadingApiMediator$$InjectAdapter() {
    super(null, "members/com.brironix.subaru.drive.android.jsapi.ReadingApiMediator", false, com.brironix.subaru.drive.android.jsapi.ReadingApiMediator.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("com.brironix.subaru.drive.android.jsapi.TransactionApi", ReadingApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("com.brironix.subaru.drive.android.jsapi.DialogApi", ReadingApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("com.brironix.subaru.drive.android.jsapi.DeviceApi", ReadingApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("com.brironix.subaru.drive.android.jsapi.ConfigurationApi", ReadingApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("com.brironix.subaru.drive.android.jsapi.AnalyticsApi", ReadingApiMediator.class);
    _readingApi = (Binding<ReadingApi>) linker.requestBinding("com.brironix.subaru.drive.android.jsapi.ReadingApi", ReadingApiMediator.class);
    _folioDataApi = (Binding<FolioDataApi>) linker.requestBinding("com.brironix.subaru.drive.android.jsapi.FolioDataApi", ReadingApiMediator.class);
    // The members/ key resolves the superclass's field injector rather than a provider of
    // JsApiMediator instances, so inherited @Inject fields are filled too.
    supertype = (Binding<JsApiMediator>) linker.requestBinding("members/com.brironix.subaru.drive.android.jsapi.JsApiMediator", ReadingApiMediator.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependentBindings) {
    // Every binding goes into the second set as a field dependency; the first set stays empty
    // because this binding never constructs an instance.
    dependentBindings.add(_transactionApi);
    dependentBindings.add(_dialogApi);
    dependentBindings.add(_deviceApi);
    dependentBindings.add(_configurationApi);
    dependentBindings.add(_analyticsApi);
    dependentBindings.add(_readingApi);
    dependentBindings.add(_folioDataApi);
    dependentBindings.add(supertype);
  }

  @Override
  public void injectMembers(ReadingApiMediator object) {
    // Each get() resolves through the linked binding, and assigning the fields directly needs them
    // to be visible from this package.
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    object._readingApi = _readingApi.get();
    object._folioDataApi = _folioDataApi.get();
    // Superclass fields are injected after this class's own fields.
    supertype.injectMembers(object);
  }

}
