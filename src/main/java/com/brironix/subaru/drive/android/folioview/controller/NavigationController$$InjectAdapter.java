/*
 * Builds NavigationController instances for Dagger's runtime graph and fills their four
 * package-visible dependency fields. attach looks up a binding for each dependency by its fully
 * qualified type name, getDependencies reports those bindings to the graph, and get constructs the
 * controller and hands it to injectMembers. attach has to run before get or injectMembers, because
 * the four binding fields stay null until then.
 */
package com.brironix.subaru.drive.android.folioview.controller;

import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NavigationController$$InjectAdapter extends Binding<NavigationController> implements MembersInjector<NavigationController>, Provider<NavigationController> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public NavigationController$$InjectAdapter() {
    // Passes the provide key, the members key, true to mark the binding as a singleton, and the
    // class that requires it.
    super("com.brironix.subaru.drive.android.folioview.controller.NavigationController", "members/com.brironix.subaru.drive.android.folioview.controller.NavigationController", true, NavigationController.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils", NavigationController.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.brironix.subaru.drive.android.folioview.model.FolioViewModel", NavigationController.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.brironix.subaru.drive.android.folioview.controller.ViewControllerFactory", NavigationController.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.brironix.subaru.drive.android.utils.ExternalIntentHandler", NavigationController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go to the members set and none to the constructor set, because the constructor
    // takes no arguments.
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_externalIntentHandler);
  }

  @Override
  public NavigationController get() {
    // The injected fields are still null inside the constructor; they are set only by the
    // injectMembers call that follows.
    NavigationController result = new NavigationController();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NavigationController object) {
    object._folioViewUtils = _folioViewUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._controllerFactory = _controllerFactory.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}
