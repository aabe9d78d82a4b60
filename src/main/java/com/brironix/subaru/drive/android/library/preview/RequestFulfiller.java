package com.brironix.subaru.drive.android.library.preview;

import android.os.Process;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.image.RefCountedBitmap;
import com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider.RequestFuture;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.concurrent.PrioritizedTaskScheduler;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Resource object that holds bookkeeping information about fulfiller requests.  A fulfiller represents a unique
 * {@link PreviewDescriptor}.<p>
 *
 * A fulfiller may be associated with one or more {@link com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider.RequestFuture}
 * instances -- one instance per request. The streamlined process followed by this object is:
 * <li>Add one or more {@code RequestFuture} instances, each with some priority.</li>
 * <li>If the request exists in memory, the fulfiller emits a {@link #getDoneSignal()}.</li>
 * <li>Otherwise queue a load task to load the image from disk and emit the {@code DoneSignal}.</li>
 * <li>Otherwise queue a load task to load the image from a remote resource (not already on disk)
 * and again, emit the {@code DoneSignal}.</li>
 * <li>Alternatively, fulfiller users may {@link #removeRequestFuture(com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider.RequestFuture)}
 * instances from this object, and at any point one of three cases can happen -- 1) the new highest request for this
 * fulfiller is lower priority than the task that's in progress and the fulfiller needs to cancel and restart the load
 * with the object with this descriptor, or 2) the fulfiller still has request futures but does not need to cancel the
 * task since the future being removed is not the highest priority request, or 3) the fulfiller has no more outstanding
 * requests and the load task should stop and the user should be notified and clean up internal data.</li><p>
 *
 * All access to this object is synchronized by this monitor.
 */
class RequestFulfiller {
    public static class Result {
        public final RequestFulfiller fulfiller;
        public final RefCountedBitmap previewBitmap;

        Result(RequestFulfiller fulfiller, RefCountedBitmap previewBitmap) {
            this.fulfiller = fulfiller;
            this.previewBitmap = previewBitmap;
        }
    }

    private enum State {
        INITIALIZED,
        LOADING_FROM_DISK,
        LOADING_REMOTE_RESOURCE,
        DONE
    }
    
    private State _state = State.INITIALIZED;
    
    /**
     * Outstanding requests added by {@link #addRequestFuture} and not removed by {@link #removeRequestFuture}.  All
     * requests are tracked and priority checks are done against the whole set every time.  Requests remain tracked
     * until completed, and the fulfiller clears them after completion.
     */
    private final Set<RequestFuture> _requestFutures = new LinkedHashSet<>();
    
    /** Signal that can be listened to for completion. */
    private final SignalFactory.SignalImpl<Result> _doneSignal;

    /** Reference to the current work task -- can be used for tracking and canceling.  May be {@code null}. */
    private FutureTask<RefCountedBitmap> _currentTask = null;

    private final PreviewDescriptor _descriptor;
    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;

    public RequestFulfiller(
            PreviewDescriptor descriptor,
            PreviewCache previewMemoryCache,
            PreviewCache previewDiskCache,
            PreviewProvider previewRemoteProvider,
            PrioritizedTaskScheduler<PreviewLoadPriority> diskLoadScheduler,
            PrioritizedTaskScheduler<PreviewLoadPriority> remoteLoadScheduler,
            SignalFactory signalFactory
    ) {
        _descriptor = descriptor;
        _memoryCache = previewMemoryCache;
        _diskCache = previewDiskCache;
        _remoteProvider = previewRemoteProvider;
        _diskLoadScheduler = diskLoadScheduler;
        _remoteLoadScheduler = remoteLoadScheduler;
        _doneSignal = signalFactory.createSignal();
    }

    /** Add {@link com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider.RequestFuture} to this object and schedule a work task. */
    public synchronized boolean addRequestFuture(RequestFuture future) {
        PreviewLoadPriority currentHighestPriority = getHighestRequestPriority();
        // The priority snapshot is taken before the add so a new future can be compared against
        // the previous highest; a duplicate add or an add after DONE returns false and changes
        // nothing.
        if (_state == State.DONE || !_requestFutures.add(future)) {
            return false;
        }
        // The first future starts the lookup chain; later ones only reschedule when they rank
        // ahead of every existing request, since a lower compareTo value means a higher priority
        // here.
        if (_requestFutures.size() == 1) {
            beginWork();
        }
        else if (currentHighestPriority != null && future.getPriority().compareTo(currentHighestPriority) < 0){
            updateCurrentLoadTask();
        }
        return true;
    }

    /**
     * Remove a {@code RequestFuture} from this object.  If it was the last remaining future, the fulfiller completes
     * with a {@code null} result; if it had the highest priority, the current load task is rescheduled.
     */
    public void removeRequestFuture(RequestFuture future) {
        synchronized(this) {
            // Ignore requests to remove futures after the state is done, since it's emitting the done signal.
            if (_state == State.DONE) {
                return;
            }
            DpsLog.i(
                    DpsLogCategory.PREVIEW_IMAGES,
                    "[Request Context] [%s] Removing future.",
                    _descriptor,
                    future.getPriority().toString()
            );
            if (!_requestFutures.remove(future)) {
                return;
            }
            PreviewLoadPriority newHighestPriority = getHighestRequestPriority();
            if (newHighestPriority == null) {
                // A non-empty set always yields a non-null priority, so reaching here with futures
                // left means the set holds an entry without a priority.
                if (_requestFutures.size() != 0) {
                    throw new IllegalStateException(
                            "Couldn't find next priority, yet there are outstanding requests!"
                    );
                }
                // The last request was withdrawn, so the fulfiller finishes with a null result and
                // the done signal still fires.
                handleCompletion(null);
            } else if (future.getPriority().compareTo(newHighestPriority) < 0) {
                updateCurrentLoadTask();
            }
        }
    }

    /** Get the descriptor that corresponds to this request. */
    public PreviewDescriptor getDescriptor() {
        return _descriptor;
    }

    /** Get the signal that is emitted when the fulfiller is done. */
    public Signal<Result> getDoneSignal() {
        return _doneSignal;
    }

    /** Get the highest priority of all the request futures. */
    private synchronized PreviewLoadPriority getHighestRequestPriority() {
        PreviewLoadPriority currentMaximalRequestPriority = null;
        for (RequestFuture future : _requestFutures) {
            PreviewLoadPriority nextPriority = future.getPriority();
            // Keeps the smallest priority by compareTo; on ties the earlier future in insertion
            // order wins. An empty set returns null.
            currentMaximalRequestPriority =
                    currentMaximalRequestPriority != null &&
                            nextPriority.compareTo(currentMaximalRequestPriority) >= 0
                            ? currentMaximalRequestPriority
                            : nextPriority;
        }
        return currentMaximalRequestPriority;
    }
    
    /** Start a work task to load from memory, from disk, or remote, in this order. */
    private synchronized void beginWork() {
        // A task already in flight means the chain has started, so a second call must not restart
        // it.
        if (_currentTask != null) return;
        // If this bitmap is in the memory cache, fulfill the requests.  Otherwise, queue up a task to load the disk.
        RefCountedBitmap bitmapFromMemory = null;
        try {
            bitmapFromMemory = _memoryCache.getPreview(_descriptor);
        } catch (InterruptedException e) {
            DpsLog.wtf(
                    DpsLogCategory.PREVIEW_IMAGES,
                    e,
                    "Retrieval from the memory cache isn't expected to be interruptable!"
            );
        }
        if (bitmapFromMemory != null) {
            DpsLog.i(
                    DpsLogCategory.PREVIEW_IMAGES,
                    "[%s] [Request Context] [%s] Loaded from memory cache.",
                    Process.myTid(),
                    _descriptor
            );
            // The extra retain is balanced by the release in handleCompletion after the done
            // signal has been dispatched.
            bitmapFromMemory.retain();
            handleCompletion(bitmapFromMemory);
        } else {
            _state = State.LOADING_FROM_DISK;
            updateCurrentLoadTask();
        }
    }

    /** Updates the current load task immediately, cancelling the previous one. */
    private synchronized void updateCurrentLoadTask() {
        final PreviewProvider provider;
        final PrioritizedTaskScheduler<PreviewLoadPriority> loadScheduler;
        // Determine the preview provider and task scheduler to use for this operation.
        if (_state == State.LOADING_FROM_DISK) {
            DpsLog.d(
                    DpsLogCategory.PREVIEW_IMAGES,
                    "[%s] [Request Context] [%s] Updating task to load from disk.",
                    Process.myTid(),
                    _descriptor
            );
            provider = _diskCache;
            loadScheduler = _diskLoadScheduler;
        }
        else if (_state == State.LOADING_REMOTE_RESOURCE) {
            DpsLog.d(
                    DpsLogCategory.PREVIEW_IMAGES,
                    "[%s] [Request Context] [%s] Updating task to remote load.",
                    Process.myTid(),
                    _descriptor
            );
            provider = _remoteProvider;
            loadScheduler = _remoteLoadScheduler;
        }
        else {
            throw new IllegalStateException("Unexpected call to updateCurrentLoadTask.");
        }
        // The callable runs on the scheduler's thread; the result goes through an AtomicReference
        // so it is published to whichever thread reads it.
        final AtomicReference<RefCountedBitmap> bitmap = new AtomicReference<>(null);
        final PreviewProvider source = provider;
        final ListenableFutureTask<RefCountedBitmap> task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
            @Override
            public RefCountedBitmap call() throws Exception {
                bitmap.set(source.getPreview(_descriptor));
                return bitmap.get();
            }
        });
        // The listener runs on the completing thread through directExecutor and takes this
        // monitor, so result handling is serialized with add and remove.
        task.addListener(new Runnable() {
            @Override
            public void run() {
                synchronized (RequestFulfiller.this) {
                    if (task.isCancelled()) {
                        DpsLog.d(
                                DpsLogCategory.PREVIEW_IMAGES,
                                "[%s] [Request Context] [%s] Task [%s] about to be cancelled.",
                                Process.myTid(), _descriptor, System.identityHashCode(this)
                        );
                        // Only the current task may react to its cancellation; a task replaced by
                        // updateCurrentLoadTask is cancelled on purpose and must not start another
                        // load.
                        if (_currentTask == task) {
                            if (_requestFutures.size() > 0) {
                                DpsLog.d(
                                        DpsLogCategory.PREVIEW_IMAGES,
                                        "[%s] [Request Context] [%s] Task preempted but futures still exist.",
                                        Process.myTid(), _descriptor
                                );
                                updateCurrentLoadTask();
                            } else {
                                DpsLog.d(
                                        DpsLogCategory.PREVIEW_IMAGES,
                                        "[%s] [Request Context] [%s] Task preempted and no more futures.",
                                        Process.myTid(), _descriptor
                                );
                                // Set a null result if all futures were removed.
                                handleCompletion(null);
                            }
                        }
                    } else {
                        // Handle the result if we were not cancelled.
                        if (_state == State.DONE || _currentTask != task) {
                            return;
                        }
                        RefCountedBitmap bitmap = null;
                        try {
                            bitmap = task.get();
                        } catch (Exception e) {
                            // A remote load that was interrupted without being cancelled is
                            // retried while requests remain; every other failure falls through
                            // with a null bitmap.
                            if (e.getCause() instanceof InterruptedException && !task.isCancelled()
                                    && _state == State.LOADING_REMOTE_RESOURCE
                                    && _requestFutures.size() > 0
                                    ) {
                                DpsLog.d(
                                        DpsLogCategory.PREVIEW_IMAGES,
                                        "[%s] [Request Context] [%s] Task interrupted but not cancelled: Retry load task.",
                                        Process.myTid(), _descriptor
                                );
                                updateCurrentLoadTask();
                                return;
                            }
                        }
                        // A disk miss or disk failure moves on to the remote stage; a null from
                        // the remote stage completes with null.
                        if (bitmap == null && _state == State.LOADING_FROM_DISK) {
                            _state = State.LOADING_REMOTE_RESOURCE;
                            updateCurrentLoadTask();
                        } else {
                            DpsLog.d(
                                    DpsLogCategory.PREVIEW_IMAGES,
                                    "[%s] [Request Context] [%s] Load task finished with bitmap [%s] in state [%s]",
                                    Process.myTid(), _descriptor, System.identityHashCode(bitmap), _state
                            );
                            handleCompletion(bitmap);
                        }
                    }
                }
            }
        }, MoreExecutors.directExecutor());
        // The new task is queued at the priority of the current highest request before the old
        // task is cancelled, so the old task's listener sees it is no longer current.
        PreviewLoadPriority currentHighestPriority = getHighestRequestPriority();
        DpsLog.d(
                DpsLogCategory.PREVIEW_IMAGES,
                "[%s] [Request Context] [%s] Starting task [%s]",
                Process.myTid(), _descriptor, System.identityHashCode(task)
        );
        loadScheduler.schedule(task, currentHighestPriority);
        FutureTask<RefCountedBitmap> previousTask = _currentTask;
        _currentTask = task;

        DpsLog.d(
                DpsLogCategory.PREVIEW_IMAGES,
                "[%s] [Request Context] [%s] Current task now [%s]",
                Process.myTid(), _descriptor, System.identityHashCode(task)
        );
        if (previousTask != null) {
            DpsLog.d(
                    DpsLogCategory.PREVIEW_IMAGES,
                    "[%s] [Request Context] [%s] Cancelling task [%s]",
                    Process.myTid(), _descriptor, System.identityHashCode(previousTask)
            );
            previousTask.cancel(true);
        }
    }

    /** Emit the done signal and clean everything up in response to the work finishing. */
    private synchronized void handleCompletion(RefCountedBitmap bitmap) {
        // DONE is set first so that removals made from listeners during dispatch are ignored.
        _state = State.DONE;
        for (RequestFuture future : _requestFutures) {
            DpsLog.d(
                    DpsLogCategory.PREVIEW_IMAGES,
                    "[%s] [Request Context] [%s] Setting bitmap [%s] on future [%s].",
                    Process.myTid(), _descriptor,
                    System.identityHashCode(bitmap), System.identityHashCode(future)
            );
            future.setFinalResult(bitmap);
        }
        _doneSignal.dispatch(new Result(this, bitmap));
        if (bitmap != null) {
            // This drops the fulfiller's own reference once futures and signal listeners have
            // received the bitmap.
            bitmap.release();
        }
        cleanUp();
    }

    private synchronized void cleanUp() {
        // Clearing the set and the current task before cancelling means a cancelled listener no
        // longer finds itself current.
        _requestFutures.clear();
        if (_currentTask != null) {
            DpsLog.d(
                    DpsLogCategory.PREVIEW_IMAGES,
                    "[%s] [Request Context] [%s] Cleaning up current task [%s]",
                    Process.myTid(),
                    _descriptor,
                    System.identityHashCode(_currentTask)
            );
            // A task that is still pending is cancelled, even after a normal completion.
            // Cancelling a task that has already finished has no effect.
            FutureTask<RefCountedBitmap> currentTask = _currentTask;
            _currentTask = null;
            currentTask.cancel(true);
        }
    }
}
