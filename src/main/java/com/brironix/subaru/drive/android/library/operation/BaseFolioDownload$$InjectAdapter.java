/*
 * Supplies a BaseFolioDownload instance with its dependencies through Dagger 1. attach asks the
 * Linker for one binding per injected instance field, plus a members binding for the Operation
 * superclass. getDependencies reports those same bindings so the object graph can check them.
 * injectMembers copies a value from each binding into the matching field, then hands the object to
 * the superclass binding. attach must run before either of the other methods, because every
 * binding field stays null until then. The static PersistenceManager field is not handled here;
 * its own static injection class sets it.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.analytics.TrackerService;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.distribution.DistributionService;
import com.brironix.subaru.drive.android.foliomodel.parser.FolioXmlReader;
import com.brironix.subaru.drive.android.image.BitmapFactory;
import com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider;
import com.brironix.subaru.drive.android.logging.LoggingService;
import com.brironix.subaru.drive.android.utils.AlertUtils;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.NetworkUtils;
import com.brironix.subaru.drive.android.utils.NotificationHelper;
import com.brironix.subaru.drive.android.utils.PreferencesService;
import com.brironix.subaru.drive.android.utils.StorageUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for {@code BaseFolioDownload}.
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload>
        implements MembersInjector<BaseFolioDownload> {
    /**
     * Each field holds the binding for the field of the same name on BaseFolioDownload, and each
     * is null until attach runs.
     */
    private Binding<PersistenceUtils> _persistenceUtils;
    private Binding<OperationFactory> _operationFactory;
    private Binding<DownloadManager> _downloadManager;
    private Binding<DistributionService> _distributionService;
    private Binding<NotificationHelper> _notificationHelper;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<TrackerService> _trackerService;
    private Binding<BackgroundExecutor> _executor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<AlertUtils> _alertUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<StreamFactory> _streamFactory;
    private Binding<FolioXmlReader> _folioXmlReader;
    private Binding<StorageUtils> _storageUtils;
    private Binding<LoggingService> _loggingService;
    private Binding<PreferencesService> _preferencesService;
    private Binding<FolioPreviewProvider> _folioPreviewProvider;
    /**
     * Binding that fills the fields Operation declares, so the superclass part of the same object
     * is injected too.
     */
    private Binding<Operation> supertype;

    public BaseFolioDownload$$InjectAdapter() {
        // The provide key is null and only a members/ key is given, so this binding injects fields
        // into an object that already exists and never builds one. NOT_SINGLETON applies because
        // every download object is injected separately.
        super(null, "members/com.brironix.subaru.drive.android.library.operation.BaseFolioDownload", NOT_SINGLETON, BaseFolioDownload.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Keys are fully qualified class names. BaseFolioDownload is passed as the requiring
        // class, so a missing binding is reported against it.
        _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("com.brironix.subaru.drive.android.library.operation.PersistenceUtils", BaseFolioDownload.class);
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.brironix.subaru.drive.android.library.operation.OperationFactory", BaseFolioDownload.class);
        _downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.brironix.subaru.drive.android.library.operation.DownloadManager", BaseFolioDownload.class);
        _distributionService = (Binding<DistributionService>) linker.requestBinding("com.brironix.subaru.drive.android.distribution.DistributionService", BaseFolioDownload.class);
        _notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("com.brironix.subaru.drive.android.utils.NotificationHelper", BaseFolioDownload.class);
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.brironix.subaru.drive.android.image.BitmapFactory", BaseFolioDownload.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding("com.brironix.subaru.drive.android.analytics.TrackerService", BaseFolioDownload.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", BaseFolioDownload.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.NetworkUtils", BaseFolioDownload.class);
        _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.AlertUtils", BaseFolioDownload.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.FileUtils", BaseFolioDownload.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.brironix.subaru.drive.android.configuration.SettingsService", BaseFolioDownload.class);
        _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.brironix.subaru.drive.android.utils.factories.StreamFactory", BaseFolioDownload.class);
        _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.brironix.subaru.drive.android.foliomodel.parser.FolioXmlReader", BaseFolioDownload.class);
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.StorageUtils", BaseFolioDownload.class);
        _loggingService = (Binding<LoggingService>) linker.requestBinding("com.brironix.subaru.drive.android.logging.LoggingService", BaseFolioDownload.class);
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.brironix.subaru.drive.android.utils.PreferencesService", BaseFolioDownload.class);
        _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider", BaseFolioDownload.class);
        // The members/ prefix requests field injection for Operation rather than an Operation
        // provider. The false flag lets this binding resolve even when Operation declares no
        // injectable members.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.brironix.subaru.drive.android.library.operation.Operation", BaseFolioDownload.class, false, true);
    }

    /**
     * Returns the binding's dependencies.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into the members-injection set and none into the get set, because
        // this adapter only fills fields and never constructs anything.
        injectMembersBindings.add(_persistenceUtils);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_downloadManager);
        injectMembersBindings.add(_distributionService);
        injectMembersBindings.add(_notificationHelper);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_trackerService);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_alertUtils);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_streamFactory);
        injectMembersBindings.add(_folioXmlReader);
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_folioPreviewProvider);
        // Listing the superclass binding here makes the graph check Operation's dependencies as
        // well as this class's own.
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects the {@code @Inject} annotated fields of the given instance,
     * then those of its superclass.
     */
    @Override public void injectMembers(BaseFolioDownload object) {
        // Each get() resolves through that binding's own scope: a singleton binding hands back its
        // shared instance, and an unscoped one may build a new instance on each call.
        object._persistenceUtils = _persistenceUtils.get();
        object._operationFactory = _operationFactory.get();
        object._downloadManager = _downloadManager.get();
        object._distributionService = _distributionService.get();
        object._notificationHelper = _notificationHelper.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._trackerService = _trackerService.get();
        object._executor = _executor.get();
        object._networkUtils = _networkUtils.get();
        object._alertUtils = _alertUtils.get();
        object._fileUtils = _fileUtils.get();
        object._settingsService = _settingsService.get();
        object._streamFactory = _streamFactory.get();
        object._folioXmlReader = _folioXmlReader.get();
        object._storageUtils = _storageUtils.get();
        object._loggingService = _loggingService.get();
        object._preferencesService = _preferencesService.get();
        object._folioPreviewProvider = _folioPreviewProvider.get();
        // Runs after the subclass fields are set; without this call, the fields Operation declares
        // would stay null.
        supertype.injectMembers(object);
    }

}
