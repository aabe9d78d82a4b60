/*
 * Lets the dependency-injection object graph build ViewControllerFactory and fill in its three
 * injected fields. The linker first resolves a binding for each dependency through attach, and
 * getDependencies then reports them. Later, get constructs the factory and injectMembers copies
 * each binding's value into the matching field. The binding fields stay null until attach has run,
 * so get or injectMembers called before linking would fail.
 */
package com.brironix.subaru.drive.android.folioview.controller;

import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dependency injector for {@link ViewControllerFactory} which injects its dependencies.
 * 
 */
public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory>
    implements MembersInjector<ViewControllerFactory>, Provider<ViewControllerFactory> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SettingsService> _settingsService;

  public ViewControllerFactory$$InjectAdapter() {
    // The flag true marks this as a singleton binding, in line with the @Singleton on the class,
    // and the class argument names the requester.
    super("com.brironix.subaru.drive.android.folioview.controller.ViewControllerFactory", "members/com.brironix.subaru.drive.android.folioview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each binding is requested by its fully qualified type name, with ViewControllerFactory given
    // as the requester.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.brironix.subaru.drive.android.signal.SignalFactory", ViewControllerFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils", ViewControllerFactory.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.brironix.subaru.drive.android.configuration.SettingsService", ViewControllerFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members-injection set rather than getBindings, because they fill
    // fields and not constructor parameters.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public ViewControllerFactory get() {
    ViewControllerFactory result = new ViewControllerFactory();
    // The no-argument constructor leaves every dependency null, so the fields are set right after
    // it runs.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ViewControllerFactory object) {
    // A direct assignment works because the target fields are package-private in the same package.
    object._signalFactory = _signalFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._settingsService = _settingsService.get();
  }

}
