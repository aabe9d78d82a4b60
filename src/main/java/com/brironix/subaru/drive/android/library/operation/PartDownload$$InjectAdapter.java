/*
 * Dagger binding that fills the injected fields of an existing PartDownload rather than creating
 * one. attach asks the Linker for one binding per injected field, plus the members binding of the
 * Operation superclass. getDependencies reports all seven bindings as member-injection
 * dependencies. injectMembers copies each resolved instance into the matching package-private
 * field and then delegates to the superclass binding. attach must run before injectMembers,
 * because every binding field stays null until then.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.distribution.DistributionService;
import com.brironix.subaru.drive.android.folioview.controller.NavigationController;
import com.brironix.subaru.drive.android.logging.LoggingService;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing member injections of PartDownload fields and super-class
 * member injections.
 */
public final class PartDownload$$InjectAdapter extends Binding<PartDownload> implements MembersInjector<PartDownload> {
  private Binding<NavigationController> _navigationController;
  private Binding<BackgroundExecutor> _executor;
  private Binding<LoggingService> _loggingService;
  private Binding<DistributionService> _distributionService;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<Operation> supertype;

  /**
   * The provide key is null and the singleton flag is false, so this binding has only the
   * "members/" key. It never supplies PartDownload instances itself; it only populates fields of
   * instances that already exist.
   */
  public PartDownload$$InjectAdapter() {
    super(null, "members/com.brironix.subaru.drive.android.library.operation.PartDownload", false, PartDownload.class);
  }

  /**
   * Called to resolve all linked bindings.
   */
  @Override
  public void attach(Linker linker) {
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.brironix.subaru.drive.android.folioview.controller.NavigationController", PartDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", PartDownload.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.brironix.subaru.drive.android.logging.LoggingService", PartDownload.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.brironix.subaru.drive.android.distribution.DistributionService", PartDownload.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.brironix.subaru.drive.android.utils.factories.StreamFactory", PartDownload.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.FileUtils", PartDownload.class);
    // The two extra flags relax the lookup for the superclass key: Operation need not have
    // injectable members, and the request is treated as a library binding.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.brironix.subaru.drive.android.library.operation.Operation", PartDownload.class, false, true);
  }

  /**
   * Adds the bindings used for member injection to the given set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Each binding goes into injectMembersBindings and none into getBindings, because this adapter
    // only injects members and never constructs a PartDownload.
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * Assigns loaded dependencies to fields and methods.
   */
  @Override
  public void injectMembers(PartDownload object) {
    // This class's own fields are assigned first, then the superclass binding fills Operation's
    // members on the same object. Each get() returns whatever the linked binding provides at that
    // moment.
    object._navigationController = _navigationController.get();
    object._executor = _executor.get();
    object._loggingService = _loggingService.get();
    object._distributionService = _distributionService.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    supertype.injectMembers(object);
  }
}
