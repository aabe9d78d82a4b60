/*
 * Dagger binding that builds DialogApi. attach resolves the ExternalIntentHandler binding and the
 * JsApiService members binding, and get passes the handler to the constructor before running the
 * inherited member injection.
 */
package com.brironix.subaru.drive.android.jsapi;

import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.brironix.subaru.drive.android.jsapi.DialogApi}'s
 * dependencies.
 */
@SuppressWarnings("unused")
public final class DialogApi$$InjectAdapter extends Binding<DialogApi> implements MembersInjector<DialogApi>, Provider<DialogApi> {

  private Binding<ExternalIntentHandler> externalIntentHandler;

  private Binding<JsApiService> supertype;

  public DialogApi$$InjectAdapter() {
    // Registered as a singleton under both the provide key and the members/ key, with DialogApi as
    // the class requiring it.
    super("com.brironix.subaru.drive.android.jsapi.DialogApi", "members/com.brironix.subaru.drive.android.jsapi.DialogApi", true, DialogApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.brironix.subaru.drive.android.utils.ExternalIntentHandler", DialogApi.class);
    // The members/ key asks only for JsApiService's field injection, which injectMembers applies
    // to each new DialogApi.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.brironix.subaru.drive.android.jsapi.JsApiService", DialogApi.class, false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(externalIntentHandler);
    // Listed as a members dependency rather than a get dependency because it is only used to
    // inject fields.
    injectMembersBindings.add(supertype);
  }

  @Override
  public DialogApi get() {
    DialogApi result = new DialogApi(externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DialogApi object) {
    supertype.injectMembers(object);
  }

}
