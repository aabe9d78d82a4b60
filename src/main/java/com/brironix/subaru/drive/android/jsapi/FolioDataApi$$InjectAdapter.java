/*
 * Dagger binding that builds FolioDataApi. attach resolves FolioViewModel, FolioViewUtils and the
 * JsApiService members binding, and get passes the first two to the constructor in that order
 * before running the inherited member injection.
 */
package com.brironix.subaru.drive.android.jsapi;

import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;
import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.brironix.subaru.drive.android.jsapi.FolioDataApi}'s
 * dependencies.
 */
@SuppressWarnings("unused")
public final class FolioDataApi$$InjectAdapter extends Binding<FolioDataApi> implements MembersInjector<FolioDataApi>, Provider<FolioDataApi> {

  private Binding<FolioViewModel> folioViewModel;

  private Binding<FolioViewUtils> folioViewUtils;

  private Binding<JsApiService> supertype;

  public FolioDataApi$$InjectAdapter() {
    // Singleton binding registered under the provide key and the members/ key, with FolioDataApi
    // as the class requiring it.
    super("com.brironix.subaru.drive.android.jsapi.FolioDataApi", "members/com.brironix.subaru.drive.android.jsapi.FolioDataApi", true, FolioDataApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.brironix.subaru.drive.android.folioview.model.FolioViewModel", FolioDataApi.class);
    folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils", FolioDataApi.class);
    // Only JsApiService's field injection is requested here; injectMembers applies it to each new
    // FolioDataApi.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.brironix.subaru.drive.android.jsapi.JsApiService", FolioDataApi.class, false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go into getBindings and the members binding into
    // injectMembersBindings, matching how get and injectMembers use them.
    getBindings.add(folioViewModel);
    getBindings.add(folioViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FolioDataApi get() {
    // Relies on attach having run, since the binding fields are null before it.
    FolioDataApi result = new FolioDataApi(folioViewModel.get(), folioViewUtils.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioDataApi object) {
    supertype.injectMembers(object);
  }

}
