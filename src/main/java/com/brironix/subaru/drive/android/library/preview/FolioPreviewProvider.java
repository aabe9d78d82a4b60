package com.brironix.subaru.drive.android.library.preview;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.image.RefCountedBitmap;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Process-wide provider. At most one RequestFulfiller per descriptor is active at a time, so
 * concurrent requests for the same preview share one load.
 */
@Singleton
public class FolioPreviewProvider
{
    FolioPreviewProviderDependencyFactory _dependencyFactory;

    SignalFactory _signalFactory;

    BackgroundExecutor _executor;

    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;

    private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;

    private List<Folio> _foliosToCacheInMemory = null;
    private List<Folio> _foliosToCacheOnDisk = null;

    private PreviewPrefetcher _memoryCachePrefetcher;
    private PreviewPrefetcher _diskCachePrefetcher;

    private int _portraitWidth = 0;
    private int _landscapeWidth = 0;
    private Orientation _highPriorityOrientation = null;

    @Inject
    FolioPreviewProvider(FolioPreviewProviderDependencyFactory dependencyFactory, SignalFactory signalFactory, BackgroundExecutor executor)
    {
        _dependencyFactory = dependencyFactory;
        _signalFactory = signalFactory;
        _executor = executor;

        _memoryCache = dependencyFactory.createMemoryCache();
        _diskCache = dependencyFactory.createDiskCache();
        _remoteProvider = dependencyFactory.createRemotePreviewProvider();

        // Remote and disk loads get separate schedulers, each taking the shared executor and a
        // limit of 2, with preemption allowed, so queued disk reads never wait behind network
        // fetches.
        _remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, 2,
                PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
        _diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, 2,
                PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
    }

    /**
     * The returned future is not submitted yet. Pass it to submit() to start fulfilment.
     */
    public RequestFuture getPreviewFuture(PreviewDescriptor descriptor, PreviewLoadPriority priority)
    {
        return new RequestFuture(new RequestCallable(), descriptor, priority, _signalFactory);
    }

    /**
     * Thread-safe and lock-free. It retries until the future is attached to a fulfiller that has
     * not yet finished, because a fulfiller found in the map may complete before addRequestFuture
     * runs.
     */
    public void submit(RequestFuture future)
    {
        // The cleanup handler is registered before the future is attached, so a cancel that
        // happens during submit can run the handler while no fulfiller holds the future yet.
        future.getDoneSignal().add(_requestFutureCleanupHandler);

        // Loop until the future is successfully added to a fulfiller which we can then await the result from.
        boolean addedToFulfiller = false;

        PreviewDescriptor descriptor = future.getDescriptor();
        RequestFulfiller fulfiller = null;
        while (!addedToFulfiller)
        {
            // Keep trying to acquire a fulfiller that we can use to await the result for our future.
            while (fulfiller == null)
            {
                // See if there's already an active fulfiller for the requested descriptor (set from other threads).
                fulfiller = _descriptorToFulfillerMap.get(descriptor);
                if (fulfiller == null)
                {
                    // No current fulfiller found, let's create a new one.
                    fulfiller = new RequestFulfiller(descriptor, _memoryCache, _diskCache, _remoteProvider, _diskLoadScheduler, _remoteLoadScheduler, _signalFactory);
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].", android.os.Process.myTid(), descriptor,
                            System.identityHashCode(fulfiller));

                    // Register the done signal before exposing the fulfiller to anyone. The done signal will fire when the
                    // fulfiller is complete and we can clean up the fulfiller structures. Otherwise the map entry would
                    // never be removed and memory leak remnants would remain.
                    fulfiller.getDoneSignal().add(_fulfillerDoneHandler);

                    // The new fulfiller was successfully added to the descriptor map. Note: Other fulfillers could be set
                    // for the same descriptor between the "current fulfiller not found check" above and this line, so check
                    // for a return value. If it's null, we must have successfully set the fulfiller.
                    RequestFulfiller previousFulfiller = _descriptorToFulfillerMap.putIfAbsent(descriptor, fulfiller);
                    if (previousFulfiller != null)
                    {
                        // Failed to set the new fulfiller since another one was found. Unregister the done signal and then
                        // start the loop over.
                        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Failed to add fulfiller since current fulfiller [%s] was found. Starting over.",
                                android.os.Process.myTid(),
                                descriptor, System.identityHashCode(previousFulfiller));
                        // The losing fulfiller was never published, so dropping its handler keeps
                        // it from touching the map.
                        fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                        fulfiller = null;
                    }
                }
                else
                {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.",
                            android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));
                }
            }

            addedToFulfiller = fulfiller.addRequestFuture(future);
            if (!addedToFulfiller)
            {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over.",
                        android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));
                // This fulfiller has already finished. Its done handler might not have removed the
                // map entry yet, so drop the entry here; the handler stays registered to cache the result.
                _descriptorToFulfillerMap.remove(descriptor, fulfiller);
                fulfiller = null;
            }
            else
            {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Future added to fulfiller [%s].",
                        android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));
            }
        }
    }

    public synchronized void setHighPriorityPrefetchingOrientation(Orientation orientation)
    {
        _highPriorityOrientation = orientation;
        resetBothPrefetchers();
    }

    public synchronized void setPortraitWidthToCache(int width)
    {
        // The first clause is already covered by the second unless width is also 0. With width 0
        // the prefetchers are not restarted.
        if (_portraitWidth == 0 || _portraitWidth != width)
        {
            _portraitWidth = width;
            resetBothPrefetchers();
        }
    }

    public synchronized void setFoliosToCacheInMemory(List<Folio> folios)
    {
        // The caller's list is wrapped, not copied, so later changes the caller makes to it are
        // seen here. Fulfiller callbacks call contains() on this list from other threads.
        _foliosToCacheInMemory = Collections.synchronizedList(folios);
        resetMemoryPrefetcher();
    }

    public synchronized void setFoliosToCacheOnDisk(List<Folio> folios)
    {
        _foliosToCacheOnDisk = Collections.synchronizedList(folios);
        resetDiskPrefetcher();
    }

    /**
     * Both prefetchers are cancelled, but only the memory list is emptied. The disk folio list and
     * the disk cache contents stay as they are.
     */
    public synchronized void stopCachingAndClearMemoryCache()
    {
        _foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());
        if (_memoryCachePrefetcher != null)
        {
            _memoryCachePrefetcher.cancel();
        }
        if (_diskCachePrefetcher != null)
        {
            _diskCachePrefetcher.cancel();
        }
        try
        {
            // Trimming to an empty list evicts all memory entries. If the trim is interrupted, the
            // cache may be left partly trimmed.
            _memoryCache.trimCache(_foliosToCacheInMemory);
        }
        catch (InterruptedException ignored)
        {
        }
    }

    /**
     * This always cancels the running prefetcher first. A new one starts only when an orientation
     * is set, the folio list is non-empty and at least one width is positive.
     */
    private synchronized void resetMemoryPrefetcher()
    {
        if (_memoryCachePrefetcher != null)
        {
            _memoryCachePrefetcher.cancel();
        }

        // The memory cache can only be created if the current device width is valid (non-zero)
        if (_highPriorityOrientation != null && _foliosToCacheInMemory != null && !_foliosToCacheInMemory.isEmpty()
                && (_portraitWidth > 0 || _landscapeWidth > 0))
        {
            _memoryCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(_memoryCache,
                    this,
                    new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE),
                    _portraitWidth,
                    _landscapeWidth,
                    _foliosToCacheInMemory,
                    _highPriorityOrientation);
            _memoryCachePrefetcher.start();
        }
    }

    private synchronized void resetDiskPrefetcher()
    {
        if (_diskCachePrefetcher != null)
        {
            _diskCachePrefetcher.cancel();
        }

        // The disk cache can only be created if the current device width is valid (non-zero)
        if (_highPriorityOrientation != null && _foliosToCacheOnDisk != null && !_foliosToCacheOnDisk.isEmpty()
                && (_portraitWidth > 0 || _landscapeWidth > 0))
        {
            _diskCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(_diskCache,
                    this,
                    new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.DISK_PRE_CACHE),
                    _portraitWidth,
                    _landscapeWidth,
                    _foliosToCacheOnDisk,
                    _highPriorityOrientation);
            _diskCachePrefetcher.start();
        }
    }

    private synchronized void resetBothPrefetchers()
    {
        resetMemoryPrefetcher();
        resetDiskPrefetcher();
    }

    /**
     * A descriptor matches only when its width equals the currently configured width for its own
     * orientation. For example, with portrait width 768, a PORTRAIT descriptor of width 1536 does
     * not match.
     */
    private synchronized boolean descriptorMatchesCurrentConfiguration(PreviewDescriptor descriptor)
    {
        return (descriptor.orientation == Orientation.PORTRAIT && descriptor.dimensions.width == _portraitWidth)
                || (descriptor.orientation == Orientation.LANDSCAPE && descriptor.dimensions.width == _landscapeWidth);
    }

    /**
     * Runs once when a fulfiller finishes. It unlinks the fulfiller and, when a bitmap was
     * produced, caches it where the current settings still want it.
     */
    private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler = new Signal.Handler<RequestFulfiller.Result>()
    {
        @Override
        public void onDispatch(RequestFulfiller.Result result)
        {
            RequestFulfiller fulfiller = result.fulfiller;
            PreviewDescriptor descriptor = fulfiller.getDescriptor();

            // Unregister signal and clean up the binding despite success or error.
            fulfiller.getDoneSignal().remove(this);
            // The two-argument remove deletes the entry only if it still maps to this fulfiller,
            // so a newer fulfiller for the same descriptor stays registered.
            _descriptorToFulfillerMap.remove(descriptor, fulfiller);

            RefCountedBitmap previewBitmap = result.previewBitmap;
            if (previewBitmap != null)
            {
                // The extra reference keeps the bitmap alive while cache writes are queued. It is
                // matched by the release below.
                previewBitmap.retain();

                // Synchronize on the folio provider. This allows thread-safe access when examining the higher-priority
                // prefetching state. Similarly the folio provider's prefetching state can only be changed when holding
                // the same lock--so we need that lock when interpreting this state.
                synchronized (FolioPreviewProvider.this)
                {
                    // The descriptor is checked against the width setting to make sure that prefetch order setting changes
                    // during a fulfiller resolution don't cause old device pixel width images to be cached.
                    if (descriptorMatchesCurrentConfiguration(descriptor)) // Lock required
                    {
                        if (_foliosToCacheInMemory != null && _foliosToCacheInMemory.contains(descriptor.folio)) // Thread safe collection, no lock required
                        {
                            cacheInBackgroundThread(previewBitmap, descriptor, _memoryCache);
                        }

                        if (_foliosToCacheOnDisk != null && _foliosToCacheOnDisk.contains(descriptor.folio)) // Thread safe collection, no lock required
                        {
                            cacheInBackgroundThread(previewBitmap, descriptor, _diskCache);
                        }
                    }
                } // synchronized

                previewBitmap.release();
            }
        }
    };

    private Signal.Handler<RequestFuture> _requestFutureCleanupHandler = new Signal.Handler<RequestFuture>()
    {
        @Override
        public void onDispatch(RequestFuture requestFuture)
        {
            // Only a cancelled future needs detaching here. A completed future has already
            // received its result.
            if (requestFuture.isCancelled())
            {
                // The future has been cancelled and is done.
                // Remove the RequestFuture from the RequestFulfiller that it is associated with, so if the
                // preview load is either still pending or in progress, it will not notify the listener when it is loaded.
                RequestFulfiller requestFulfiller = _descriptorToFulfillerMap.get(requestFuture.getDescriptor());
                // It is very likely that this will not be null. However, since the cleanup handler is added as a
                // listener at the start of submit, this method could be executed before the
                // RequestFuture registers itself with the RequestFulfiller.
                if (requestFulfiller != null)
                {
                    requestFulfiller.removeRequestFuture(requestFuture);
                }
            }
        }
    };

    /**
     * Takes one bitmap reference for each queued write. The FutureTask's done() releases it,
     * whether the write succeeds, fails or is cancelled.
     */
    private synchronized void cacheInBackgroundThread(final RefCountedBitmap bitmap, final PreviewDescriptor descriptor, final PreviewCache cache)
    {
        bitmap.retain();
        _executor.execute(new FutureTask<Void>(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                cache.cachePreview(bitmap, descriptor);
                return null;
            }
        })
        {
            @Override
            protected void done()
            {
                bitmap.release();
            }
        });
    }

    // Future whose result is supplied externally through setFinalResult.
    public static class RequestFuture extends FutureTask<RefCountedBitmap>
    {
        private volatile RequestCallable _callable;
        private final PreviewDescriptor _descriptor;
        private final PreviewLoadPriority _priority;
        private final SignalFactory.SignalImpl<RequestFuture> _doneSignal;

        RequestFuture(RequestCallable callable, PreviewDescriptor descriptor, PreviewLoadPriority priority, SignalFactory signalFactory)
        {
            super(callable);
            _callable = callable;
            _descriptor = descriptor;
            _priority = priority;
            _doneSignal = signalFactory.createSignal();
        }

        /**
         * The value is stored before run() so that call() returns it. The callable is cleared
         * afterwards, so a second call would throw a NullPointerException.
         */
        public void setFinalResult(RefCountedBitmap value)
        {
            _callable.setFinalResult(value);
            run();
            _callable = null;
        }

        public PreviewLoadPriority getPriority()
        {
            return _priority;
        }

        public PreviewDescriptor getDescriptor()
        {
            return _descriptor;
        }

        public Signal<RequestFuture> getDoneSignal()
        {
            return _doneSignal;
        }

        /**
         * The done signal fires for normal completion, exceptions and cancellation. Listeners must
         * check isCancelled() themselves.
         */
        @Override
        protected void done()
        {
            super.done();
            _doneSignal.dispatch(this);
        }
    }

    static class RequestCallable implements Callable<RefCountedBitmap>
    {
        private volatile RefCountedBitmap _refCountedBitmap = null;

        @Override
        public RefCountedBitmap call() throws Exception
        {
            return _refCountedBitmap;
        }

        public void setFinalResult(RefCountedBitmap bitmap)
        {
            _refCountedBitmap = bitmap;
        }
    }

    /**
     * Maps each descriptor to its active fulfiller. Entries are added only with putIfAbsent in
     * submit and removed only by the fulfiller done handler.
     */
    private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap = new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();
}
