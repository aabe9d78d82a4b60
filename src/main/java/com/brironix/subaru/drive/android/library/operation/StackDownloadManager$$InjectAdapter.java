/*
 * Builds and fills StackDownloadManager instances for a Dagger 1 object graph. attach looks up a
 * binding for each dependency by its key, and getDependencies reports those bindings to the graph.
 * get constructs a manager from the Context binding and then hands it to injectMembers, which
 * copies the six field bindings into the package-private fields. attach must run before get or
 * injectMembers, because every binding field stays null until then.
 */
package com.brironix.subaru.drive.android.library.operation;

import android.content.Context;

import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.image.BitmapFactory;
import com.brironix.subaru.drive.android.library.FolioOpenController;
import com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider;
import com.brironix.subaru.drive.android.utils.NotificationHelper;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} representing a StackDownloadManager.
 */
public final class StackDownloadManager$$InjectAdapter extends Binding<StackDownloadManager> implements MembersInjector<StackDownloadManager>, Provider<StackDownloadManager> {
  private Binding<Context> parameter_context;
  private Binding<BackgroundExecutor> field__executor;
  private Binding<FolioOpenController> field__folioOpenController;
  private Binding<NotificationHelper> field__notificationHelper;
  private Binding<FolioPreviewProvider> field__folioPreviewProvider;
  private Binding<BitmapFactory> field__bitmapFactory;
  private Binding<SettingsService> field__settingsService;

  /**
   * Passes the provide key, the members key, false for singleton and the injected class, so each
   * get call builds a new manager rather than reusing one.
   */
  public StackDownloadManager$$InjectAdapter() {
    super("com.brironix.subaru.drive.android.library.operation.StackDownloadManager", "members/com.brironix.subaru.drive.android.library.operation.StackDownloadManager", false, StackDownloadManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name of the dependency, and StackDownloadManager.class
    // is named as the type that requires the binding.
    parameter_context = (Binding<Context>) linker.requestBinding("android.content.Context", StackDownloadManager.class);
    field__executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", StackDownloadManager.class);
    field__folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.brironix.subaru.drive.android.library.FolioOpenController", StackDownloadManager.class);
    field__notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("com.brironix.subaru.drive.android.utils.NotificationHelper", StackDownloadManager.class);
    field__folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider", StackDownloadManager.class);
    field__bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.brironix.subaru.drive.android.image.BitmapFactory", StackDownloadManager.class);
    field__settingsService = (Binding<SettingsService>) linker.requestBinding("com.brironix.subaru.drive.android.configuration.SettingsService", StackDownloadManager.class);
  }

  /**
   * Used internally to collect dependencies for bindings/providers.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor dependency goes into the provision set and the field dependencies go into
    // the member-injection set, matching how get and injectMembers use them.
    getBindings.add(parameter_context);
    injectMembersBindings.add(field__executor);
    injectMembersBindings.add(field__folioOpenController);
    injectMembersBindings.add(field__notificationHelper);
    injectMembersBindings.add(field__folioPreviewProvider);
    injectMembersBindings.add(field__bitmapFactory);
    injectMembersBindings.add(field__settingsService);
  }

  @Override
  public StackDownloadManager get() {
    // The Context is fetched first because the constructor needs it, and the fields can only be
    // set once an instance exists.
    StackDownloadManager result = new StackDownloadManager(parameter_context.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(StackDownloadManager object) {
    // Each get on a field binding yields the value the graph provides for that type at the time of
    // the call.
    object._executor = field__executor.get();
    object._folioOpenController = field__folioOpenController.get();
    object._notificationHelper = field__notificationHelper.get();
    object._folioPreviewProvider = field__folioPreviewProvider.get();
    object._bitmapFactory = field__bitmapFactory.get();
    object._settingsService = field__settingsService.get();
  }
}
