/*
 * Singleton factory that holds the shared services and builds the preview caches, remote provider
 * and prefetchers used by FolioPreviewProvider. Each create method returns a new object and caches
 * nothing. _helper is injected only after the constructor returns, so createDiskCache gets a
 * usable record manager only once injection has finished.
 */
package com.brironix.subaru.drive.android.library.preview;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.distribution.DistributionService;
import com.brironix.subaru.drive.android.image.BitmapFactory;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.persistence.ApplicationOpenHelper;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.utils.factories.StreamFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioPreviewProviderDependencyFactory
{
    private final SignalFactory _signalFactory;
    private final BackgroundExecutor _executor;
    private final FileUtils _fileUtils;
    private final BitmapFactory _bitmapFactory;
    private final StreamFactory _streamFactory;
    private final DistributionService _distributionService;

    /**
     * Assigned by field injection after construction, so it is still null while the constructor
     * runs.
     */
    @Inject
    ApplicationOpenHelper _helper;

    @Inject
    public FolioPreviewProviderDependencyFactory(SignalFactory signalFactory, BackgroundExecutor executor, FileUtils fileUtils,
                                                 BitmapFactory bitmapFactory, StreamFactory streamFactory, DistributionService distributionService)
    {
        _signalFactory = signalFactory;
        _executor = executor;
        _fileUtils = fileUtils;
        _bitmapFactory = bitmapFactory;
        _streamFactory = streamFactory;
        _distributionService = distributionService;
    }

    private static File getCacheDirectory()
    {
        // Context.getDir creates the directory if it is missing, and mode 0 is MODE_PRIVATE.
        // Because the name is fixed, every disk cache created here uses the same directory.
        return MainApplication.getAppContext().getDir("FolioPreviewProviderCache", 0);
    }

    public PreviewCache createDiskCache()
    {
        // Each call builds a new RecordManager over the current _helper, so two disk caches from
        // this factory would share one directory but keep separate managers.
        return new DiskPreviewCache(getCacheDirectory(), new DiskPreviewCache.RecordManager(_helper), _fileUtils, _streamFactory, _bitmapFactory, _executor);
    }

    public PreviewCache createMemoryCache()
    {
        // The memory cache needs none of the injected services.
        return new MemoryPreviewCache();
    }

    public PreviewProvider createRemotePreviewProvider()
    {
        return new RemotePreviewProvider(_distributionService, _bitmapFactory);
    }

    /**
     * The caller's arguments are passed through unchanged, and this factory adds its own signal
     * factory and executor at the end.
     */
    public PreviewPrefetcher createPreviewPrefetcher(PreviewCache previewCache,
                                                     FolioPreviewProvider previewProvider,
                                                     PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
                                                     int portraitWidth,
                                                     int landscapeWidth,
                                                     List<Folio> folios,
                                                     Orientation prioritizedOrientation)
    {
        return new PreviewPrefetcher(previewCache,
                previewProvider,
                priorityGenerator,
                portraitWidth,
                landscapeWidth,
                folios,
                prioritizedOrientation,
                _signalFactory,
                _executor);
    }
}
