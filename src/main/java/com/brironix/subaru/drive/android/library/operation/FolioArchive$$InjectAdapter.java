/*
 * Dagger 1 binding that builds FolioArchive instances and fills their injected fields. attach()
 * must run first: it asks the Linker for one binding per injected field and a members binding for
 * the Operation supertype, and the other methods read those Binding fields, so calling get() or
 * injectMembers() before attach() leaves them null. getDependencies() reports all of them as
 * members-injection dependencies, because the object is made with its no-argument constructor
 * rather than an injected one. get() constructs the object and calls injectMembers(), which sets
 * this class's fields and then hands the object to the supertype binding for Operation's own
 * members.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.auth.AuthenticationProvider;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.content.MediaPlaybackManager;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Factory for the class: com.brironix.subaru.drive.android.library.operation.FolioArchive
 * 
 */
public final class FolioArchive$$InjectAdapter extends Binding<FolioArchive> implements MembersInjector<FolioArchive>, Provider<FolioArchive> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<DownloadManager> _downloadManager;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FileUtils> _fileUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<SettingsService> _settingsService;
  /**
   * Members-only binding for Operation: it covers field injection of the superclass, not its
   * construction.
   */
  private Binding<Operation> supertype;

  public FolioArchive$$InjectAdapter() {
    // The false flag marks the binding as not singleton, so each get() returns a new FolioArchive;
    // the two keys are the provide key and the members key used by the graph.
    super("com.brironix.subaru.drive.android.library.operation.FolioArchive", "members/com.brironix.subaru.drive.android.library.operation.FolioArchive", false, com.brironix.subaru.drive.android.library.operation.FolioArchive.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.FileUtils", com.brironix.subaru.drive.android.library.operation.FolioArchive.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.brironix.subaru.drive.android.configuration.SettingsService", com.brironix.subaru.drive.android.library.operation.FolioArchive.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.brironix.subaru.drive.android.auth.AuthenticationProvider", com.brironix.subaru.drive.android.library.operation.FolioArchive.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.brironix.subaru.drive.android.library.model.LibraryModel", com.brironix.subaru.drive.android.library.operation.FolioArchive.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", com.brironix.subaru.drive.android.library.operation.FolioArchive.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.brironix.subaru.drive.android.library.operation.DownloadManager", com.brironix.subaru.drive.android.library.operation.FolioArchive.class);
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.brironix.subaru.drive.android.content.MediaPlaybackManager", com.brironix.subaru.drive.android.library.operation.FolioArchive.class);
    // Requested under the "members/" key, unlike the plain type keys above, because only
    // Operation's field injection is wanted here.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.brironix.subaru.drive.android.library.operation.Operation", com.brironix.subaru.drive.android.library.operation.FolioArchive.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members set and none into getBindings, since construction
    // takes no injected arguments.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public com.brironix.subaru.drive.android.library.operation.FolioArchive get() {
    // Uses the protected no-argument constructor, which the adapter can reach because it is in the
    // same package.
    com.brironix.subaru.drive.android.library.operation.FolioArchive result = new com.brironix.subaru.drive.android.library.operation.FolioArchive();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.brironix.subaru.drive.android.library.operation.FolioArchive object) {
    // The target fields are package-private, so the adapter assigns them directly; whether each
    // get() yields a new or shared object depends on how that dependency is bound.
    object._fileUtils = _fileUtils.get();
    object._settingsService = _settingsService.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._executor = _executor.get();
    object._downloadManager = _downloadManager.get();
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    // Runs after the subclass fields are set, so Operation's injected members are filled last.
    supertype.injectMembers(object);
  }

}
