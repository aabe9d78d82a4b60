package com.brironix.subaru.drive.android.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.HorizontalJustification;
import com.brironix.subaru.drive.android.foliomodel.ScalingBehavior;
import com.brironix.subaru.drive.android.foliomodel.VerticalJustification;
import com.brironix.subaru.drive.android.image.RefCountedBitmap;
import com.brironix.subaru.drive.android.utils.concurrent.PrioritizedTaskScheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public abstract class AbstractRenderer {

    private final PrioritizedTaskScheduler<LoadPriority> _taskScheduler;
    private LoadPriority _loadPriority = null;
    private ListenableFutureTask<RefCountedBitmap> _renderTask = null;

    /**
     * Creates a renderer that schedules its rendering on the given scheduler
     */
    public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority> taskScheduler) {
        _taskScheduler = taskScheduler;
    }

    /**
     * Schedules the asynchronous rendering task, if not already scheduled, and
     * returns a ListenableFuture<RefCountedBitmap>
     */
    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> onRenderCompleteHandler) {
        // setLoadPriority must be called before the first render request, because scheduling needs
        // a priority.
        if (_loadPriority == null) {
            throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
        }

        ListenableFutureTask<RefCountedBitmap> task;
        // A task already pending is shared, and the new handler is not attached to it; only the
        // caller that created the task gets its callback.
        if (_renderTask != null) {
            task = _renderTask;
        }
        else {
            task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
                @Override
                public RefCountedBitmap call() throws Exception {
                    return AbstractRenderer.this.render();
                }
            });

            // FutureCallbacks attached to the ListenableFutureTask will be
            // invoked directly on the thread that executes the underlying
            // Callable task.
            Futures.addCallback(task, new FutureCallback<RefCountedBitmap>() {
                @Override
                public void onFailure(Throwable t) {
                    // Clearing on both outcomes lets the next renderAsync call start a fresh
                    // render instead of returning the finished future.
                    clearRenderTask();
                }

                @Override
                public void onSuccess(RefCountedBitmap result) {
                    clearRenderTask();
                }
            }, com.google.common.util.concurrent.MoreExecutors.directExecutor());
            if (onRenderCompleteHandler != null) {
                Futures.addCallback(task, onRenderCompleteHandler, com.google.common.util.concurrent.MoreExecutors.directExecutor());
            }

            // The task is scheduled before it is stored; both happen under the lock, so a
            // completion callback cannot clear it before it is set.
            _taskScheduler.schedule(task, _loadPriority);

            _renderTask = task;
        }

        return task;
    }

    /**
     * Reprioritizes the asynchronous rendering task with the newly supplied
     * LoadPriority
     */
    public synchronized void setLoadPriority(LoadPriority priority) {
        if (priority != _loadPriority) {
            if (_renderTask != null) {
                // Scheduling the same task again with the new priority is how reprioritization is
                // done; it relies on the scheduler handling a task that is already queued.
                _taskScheduler.schedule(_renderTask, priority);
            }
            _loadPriority = priority;
        }
    }

    /**
     * Attempts to cancel the asynchronous rendering task.
     */
    public synchronized void cancel() {
        if (_renderTask != null) {
            // Attempt to interrupt the task if it is already running.
            _renderTask.cancel(true);
        }
        _renderTask = null;
    }

    private synchronized void clearRenderTask() {
        _renderTask = null;
    }

    /**
     * Renders its contents to a Bitmap. This method will be invoked as a
     * {@link Callable}
     * 
     * @return RefCountedBitmap
     * @throws ExecutionException
     * @throws InterruptedException
     * @throws OutOfMemoryError
     */
    public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;

    public void unload() {}

    public boolean isViewportScalable() {
        return false;
    }

    public void setScalingFactor(float xScalingFactor, float yScalingFactor) {}

    public Rect getViewport() {
        return null;
    }

    public void setViewport(Rect visiblePage) {}

    public void setContentDeclaredSize(Dimension contentDeclaredSize) {}

    public void setScalingBehavior(ScalingBehavior scalingBehavior) {}

    public void setWindowSize(Dimension windowSize) {}

    public void setHorizontalJustification(HorizontalJustification justification) {}

    public void setVerticalJustification(VerticalJustification justification) {}
}
