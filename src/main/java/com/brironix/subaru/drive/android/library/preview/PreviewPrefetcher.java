/*
 * Walks a folio list and fills the cache with any previews that are missing, as a chain of tasks
 * on the background executor. The steps are: trim the cache to the list, find the next uncached
 * descriptor, request it from the provider, and cache the result. Each step schedules the next one
 * from its completion callback, so only one step is pending at a time. The list is walked in the
 * starting orientation and then at most once more in the other orientation. cancel sets a flag
 * that each scheduling method checks, and the done signal fires when the descriptors run out, a
 * step is cancelled, or the descriptor search fails.
 */
package com.brironix.subaru.drive.android.library.preview;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.image.RefCountedBitmap;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Work plan: Once this object is started, it executes on the background executor.
 * - Fetch folios.get(0).
 * - When that's finished, see if that folio can be cached, and then fetch folios.get(1).
 * - When that's finished, see if that folio can be cached, and then fetch folios.get(2).
 * - etc...
 * - After folios list is exhausted, switch orientations and repeat.
 * <p/>
 * Note that this object is abstracted away from the actual caching process, so it could, if necessary, be fetching
 * several folios at once, while it is still presumably caching each portrait or landscape folio as it finishes.
 */
class PreviewPrefetcher {
    private final PreviewCache _cache;
    private final FolioPreviewProvider _previewProvider;
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    private final int _portraitWidth;
    private final int _landscapeWidth;
    private final Collection<Folio> _foliosToCache;
    private final SignalFactory.SignalImpl<Void> _doneSignal;

    /**
     * Starts true and is cleared by the single orientation switch, which limits the walk to two
     * passes.
     */
    private boolean _shouldCacheOtherOrientation;
    private Orientation _currentOrientationToFetch;
    /**
     * Replaced with a fresh iterator on the switch, so the second pass starts again from the first
     * folio.
     */
    private Iterator<Folio> _folioIterator;

    /**
     * Volatile because cancel is not synchronized and the flag is read on executor threads.
     */
    private volatile boolean _cancelled = false;

    BackgroundExecutor _executor;

    PreviewPrefetcher(PreviewCache cache, FolioPreviewProvider previewProvider, PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator, int portraitWidth, int landscapeWidth, List<Folio> foliosToCache, Orientation startingOrientation, SignalFactory signalFactory, BackgroundExecutor executor) {
        _cache = cache;
        _previewProvider = previewProvider;
        _loadPriorityGenerator = loadPriorityGenerator;
        _portraitWidth = portraitWidth;
        _landscapeWidth = landscapeWidth;
        _foliosToCache = foliosToCache;
        _currentOrientationToFetch = startingOrientation;
        _doneSignal = signalFactory.createSignal();
        _executor = executor;
        _shouldCacheOtherOrientation = true;
        _folioIterator = foliosToCache.iterator();
    }

    /**
     * Kicks off the next task.
     */
    public synchronized void start() {
        // A cancelled prefetcher cannot be started again.
        if (_cancelled) {
            throw new IllegalStateException("Cannot restart a stopped prefetcher!");
        }

        Callable<Void> trimCacheTaskLogic = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Drops cached previews of any folio not in this prefetch list, before the heavier
                // loading begins.
                _cache.trimCache(_foliosToCache);
                return null;
            }
        };

        // This task might as well finish before we start running operations with tons of memory &
        // CPU expectations, so do it first and in isolation.  (This also helps avoid the
        // possibility of it finishing concurrently with another task.)
        FutureTask<Void> trimCacheTask = new FutureTask<Void>(trimCacheTaskLogic) {
            @Override
            protected void done() {
                // FutureTask calls done after normal completion, after an exception, or after
                // cancellation. A trim that throws still moves on to prefetching, and only
                // cancellation ends the chain here.
                super.done();
                if (!this.isCancelled()) {
                    scheduleGetNextPreviewTask();
                } else {
                    _doneSignal.dispatch(null);
                }
            }
        };

        _executor.execute(trimCacheTask);
    }

    /**
     * Prevents any new tasks from being scheduled.  This will get picked up as soon as any in-progress task completes.
     */
    public void cancel() {
        _cancelled = true;
    }

    private synchronized boolean hasNextDescriptor() {
        // A width of zero or below skips that orientation, because PreviewDescriptor throws on
        // such widths. An empty list skips the second pass.
        return ((_folioIterator.hasNext() && getCurrentWidth() > 0) || (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0));
    }

    private synchronized PreviewDescriptor getNextDescriptor() {
        if (_folioIterator.hasNext() && getCurrentWidth() > 0) {
            return new PreviewDescriptor(_folioIterator.next(), _currentOrientationToFetch, getCurrentWidth());
        } else if (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0) {
            switchToOtherOrientation();
            // Recurses at most once, because the switch clears the flag. With three folios
            // starting in portrait, this yields P1, P2, P3, then L1, L2, L3, then null.
            return getNextDescriptor(); // Redo this logic with the proper orientation.
        } else {
            return null;
        }
    }

    private synchronized void scheduleGetNextPreviewTask() {
        if (!_cancelled) {
            Callable<PreviewDescriptor> getNextDescriptorTaskLogic = new Callable<PreviewDescriptor>() {
                @Override
                public PreviewDescriptor call() throws Exception {
                    PreviewDescriptor nextDescriptor = null;
                    // Skips descriptors that are already cached. If the list runs out, or an
                    // interrupt ends the loop and clears the thread's interrupt flag, the result
                    // is null.
                    while (hasNextDescriptor() && !Thread.interrupted()) {
                        nextDescriptor = getNextDescriptor();
                        if (!_cache.isCached(nextDescriptor)) {
                            break;
                        } else {
                            nextDescriptor = null;
                        }
                    }
                    return nextDescriptor;
                }

            };
            FutureTask<PreviewDescriptor> getNextDescriptorTask = new FutureTask<PreviewDescriptor>(getNextDescriptorTaskLogic) {
                @Override
                protected void done() {
                    super.done();
                    // Holds the prefetcher's lock while choosing the next step, so this step
                    // cannot interleave with the other synchronized methods.
                    synchronized (PreviewPrefetcher.this) {
                        if (!this.isCancelled()) {
                            PreviewDescriptor next = null;
                            try {
                                // If the search threw, get throws ExecutionException. next then
                                // stays null and the chain ends with the done signal.
                                next = this.get();
                            } catch (Exception e) {
                                DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, e, "Exception while getting next descriptor! Precaching will stop prematurely.");
                            }

                            if (next != null) {
                                scheduleLoadTask(next);
                            } else {
                                _doneSignal.dispatch(null);
                            }
                        } else {
                            _doneSignal.dispatch(null);
                        }
                    }
                }
            };
            _executor.execute(getNextDescriptorTask);
        }
    }

    private synchronized void scheduleLoadTask(PreviewDescriptor descriptor) {
        if (!_cancelled) {
            // Each request gets a fresh priority from the generator, so prefetches with the same
            // reason load in the order they were scheduled.
            FolioPreviewProvider.RequestFuture previewFuture = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());
            // The handler is attached before submit, so it is in place by the time the request can
            // run.
            previewFuture.getDoneSignal().add(_loadDoneHandler);
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Prefetcher] [%s] Scheduling prefetch.", android.os.Process.myTid(), descriptor);
            _previewProvider.submit(previewFuture);
        }
    }

    private synchronized void scheduleCacheTask(final RefCountedBitmap bitmap, final PreviewDescriptor descriptor) {
        if (!_cancelled) {
            // Keeps the bitmap alive across the hop to the executor. The matching release in done
            // runs whether cachePreview succeeds or throws, and the cache takes its own reference.
            bitmap.retain();

            Callable<Void> cacheTaskLogic = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _cache.cachePreview(bitmap, descriptor);
                    return null;
                }
            };

            FutureTask<Void> cacheTask = new FutureTask<Void>(cacheTaskLogic) {
                @Override
                protected void done() {
                    super.done();
                    bitmap.release();
                    if (!this.isCancelled()) {
                        scheduleGetNextPreviewTask();
                    } else {
                        _doneSignal.dispatch(null);
                    }
                }
            };

            _executor.execute(cacheTask);
        }
    }

    private int getCurrentWidth() {
        return _currentOrientationToFetch == Orientation.PORTRAIT ? _portraitWidth : _landscapeWidth;
    }

    private int getOtherWidth() {
        return _currentOrientationToFetch == Orientation.PORTRAIT ? _landscapeWidth : _portraitWidth;
    }

    /**
     * Flips the orientation, restarts the iterator and clears the flag. A second call throws, but
     * getNextDescriptor checks the flag before calling.
     */
    private void switchToOtherOrientation() {
        if (_shouldCacheOtherOrientation) {
            _currentOrientationToFetch = _currentOrientationToFetch == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
            _folioIterator = _foliosToCache.iterator();
            _shouldCacheOtherOrientation = false;
        } else {
            throw new IllegalStateException("Should not cache other orientation!");
        }
    }

    /**
     * One instance is shared by every load. On success it schedules caching. On failure it logs,
     * skips the folio and moves on. On cancellation it ends the chain.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
        @Override
        public void onDispatch(FolioPreviewProvider.RequestFuture future) {
            future.getDoneSignal().remove(this); // One-shot handler; detach it from the finished future.
            RefCountedBitmap bitmap = null;
            if (!future.isCancelled()) {
                try {
                    bitmap = future.get();
                } catch (InterruptedException e) {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to interruption.", future.getDescriptor());
                } catch (ExecutionException e) {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to an error.", future.getDescriptor());
                }
                if (bitmap == null) {
                    scheduleGetNextPreviewTask();
                } else {
                    scheduleCacheTask(bitmap, future.getDescriptor());
                }
            } else {
                _doneSignal.dispatch(null);
            }
        }
    };
}
