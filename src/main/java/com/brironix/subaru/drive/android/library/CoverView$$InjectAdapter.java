/*
 * Injects the eight services that CoverView receives through field injection, for an object graph
 * that links bindings by string key. attach asks the Linker for one binding per service, keyed by
 * the type's fully qualified class name and naming CoverView as the requester. getDependencies
 * reports those bindings as members-injection dependencies so the graph can check and link them.
 * injectMembers then copies each binding's instance into the matching package-private field of a
 * CoverView. attach must run before the other two methods, because until then every binding field
 * is null.
 */
package com.brironix.subaru.drive.android.library;

import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.content.MediaPlaybackManager;
import com.brironix.subaru.drive.android.library.operation.DownloadManager;
import com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider;
import com.brironix.subaru.drive.android.utils.AlertUtils;
import com.brironix.subaru.drive.android.utils.NetworkUtils;
import com.brironix.subaru.drive.android.utils.StorageUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Adapter that can inject into {@code CoverView}.
 */
public final class CoverView$$InjectAdapter extends Binding<CoverView> implements MembersInjector<CoverView> {
    /**
     * Each field holds the linked binding for one injected CoverView field, and all of them stay
     * null until attach runs.
     */
    private Binding<FolioPreviewProvider> _folioPreviewProvider;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<FolioOpenController> _folioOpenController;
    private Binding<AlertUtils> _alertUtils;
    private Binding<StorageUtils> _storageUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<DownloadManager> _downloadManager;
    private Binding<MediaPlaybackManager> _mediaPlaybackManager;

    public CoverView$$InjectAdapter() {
        // The null provide key means this binding can only inject members and cannot construct a
        // CoverView; the members/ key identifies it, and false marks it as not a singleton.
        super(null, "members/com.brironix.subaru.drive.android.library.CoverView", false, CoverView.class);
    }

    @Override
    public void attach(Linker linker) {
        // The casts are unchecked, so each string key must name the type its field expects; a
        // mismatch only shows up as a ClassCastException when injectMembers assigns the value.
        _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider", CoverView.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.NetworkUtils", CoverView.class);
        _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.brironix.subaru.drive.android.library.FolioOpenController", CoverView.class);
        _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.AlertUtils", CoverView.class);
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.StorageUtils", CoverView.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.brironix.subaru.drive.android.configuration.SettingsService", CoverView.class);
        _downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.brironix.subaru.drive.android.library.operation.DownloadManager", CoverView.class);
        _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.brironix.subaru.drive.android.content.MediaPlaybackManager", CoverView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into the members-injection set and none into getBindings, because
        // CoverView gets nothing through its constructor.
        injectMembersBindings.add(_folioPreviewProvider);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_folioOpenController);
        injectMembersBindings.add(_alertUtils);
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_downloadManager);
        injectMembersBindings.add(_mediaPlaybackManager);
    }

    @Override
    public void injectMembers(CoverView object) {
        // CoverView.init triggers this before processAttributes, so every service is already set
        // by the time onFinishInflate or setFolio runs.
        object._folioPreviewProvider = _folioPreviewProvider.get();
        object._networkUtils = _networkUtils.get();
        object._folioOpenController = _folioOpenController.get();
        object._alertUtils = _alertUtils.get();
        object._storageUtils = _storageUtils.get();
        object._settingsService = _settingsService.get();
        object._downloadManager = _downloadManager.get();
        object._mediaPlaybackManager = _mediaPlaybackManager.get();
    }
}
