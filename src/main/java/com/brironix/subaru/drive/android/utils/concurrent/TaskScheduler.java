package com.brironix.subaru.drive.android.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

/**
 * Provides a wrapper around a standard executor, allowing you to invoke {@link #schedule(Runnable)}
 * for your background task and this class will only execute a certain number of tasks at a time,
 * queueing the rest. Scheduling can be paused, and it provides you with a collection of tasks in
 * progress so you can cancel them.
 */
public class TaskScheduler
{
	// Set of all the running Runnables. since tasks are runnables we can determine
	// what's being processed (if anything).
	private final Set<Runnable> _runningTasks;

	// A queue of pending tasks
	private final BlockingQueue<Runnable> _queue;

	// Underlying executor for actually executing the background tasks
	private final Executor _executor;

	// Number of tasks that can run at a single time
	private final int _maxSimultaneousTasks;

	// This flag controls whether this class will run next incoming task or push it to the queue
	// to be run later.
	private boolean _isPaused;

	// Maps Runnables to a Listenable future so we can use the listener semantics to determine
	// when a task has been completed or cancelled. listenable futures of typed object 'Void' because
	// this only runs raw runnables and doesn't care if its successful or not, just that it's done.
	private Map<Runnable, ListenableFuture<Void>> _taskToWrapper;

	/**
	 * Package private access.
	 *
	 * @param executor Raw executor to actually run our tasks on.
	 * @param backlog Queue to manage the backlog of pending tasks.
	 * @param maxSimultaneousTasks maximum number of tasks we can run at any given time.
	 */
	TaskScheduler(Executor executor, BlockingQueue<Runnable> backlog, int maxSimultaneousTasks)
	{
		_runningTasks = new LinkedHashSet<>();
		_taskToWrapper = new LinkedHashMap<>();
		_isPaused = false;

		// With zero or fewer slots nothing could ever start, and every task would wait in the
		// queue forever.
		if (maxSimultaneousTasks < 1) {
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}

		_executor = executor;
		_queue = backlog;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}

	/**
	 * Runs a task now if there is capacity and we are not paused, otherwise queues it to run later.
	 *
	 * @param task Task to actually run (must be non-null)
	 */
	public synchronized void schedule(Runnable task)
	{
		// If we are paused or already running the maximum number of tasks we queue the task to run later.
		if (!hasCapacityToRun() || _isPaused) {
			// Queued tasks start only from runNextTask, on completion or resume. add throws if a
			// bounded backlog is full.
			_queue.add(task);
		} else {
			// Otherwise we construct a listener future, schedule it to be run by the underlying executor.
			// This provides us a reference of the future so we can actually cancel things.
			ListenableFutureTask<Void> wrapper = wrap(task);

			// Records are added before execute. With a same-thread executor, the completion
			// listener runs inside execute and removes them.
			_taskToWrapper.put(task, wrapper);
			_runningTasks.add(task);

			_executor.execute(wrapper);
		}
	}

	/**
	 * Resumes anything pending. If paused this must be called to restart/resume running any pending
	 * tasks.
	 */
	public synchronized void resume()
	{
		if (_isPaused) {
			_isPaused = false;

			// Starts queued tasks until the queue is empty or every slot is taken.
			while (!_isPaused && hasCapacityToRun() && !_queue.isEmpty()) {
				runNextTask();
			}
		}
	}

	/**
	 * Pauses starting new tasks; they are queued until {@link #resume()} is called. Currently running
	 * tasks are not affected.
	 */
	public synchronized void pause()
	{
		_isPaused = true;
	}

	/**
	 * @return true if this class is currently paused. False otherwise.
	 */
	public synchronized boolean isPaused()
	{
		return _isPaused;
	}

	/**
	 * Attempts to cancel a given task
	 *
	 * @param task Task to be cancelled.
	 */
	public synchronized void cancel(Runnable task)
	{
		ListenableFuture<Void> cancelTask = _taskToWrapper.get(task);

		if (cancelTask != null) {
			// Only started tasks have a wrapper, so a queued task is not affected. Cancelling
			// fires the listener, which frees the slot.
			cancelTask.cancel(true);
		}
	}

	/**
	 * Cancels all running and pending tasks
	 */
	public synchronized void cancelAll()
	{
		// The queue is cleared first so that the completion listeners fired by the cancels below
		// find nothing to start.
		_queue.clear();

		// Cancel everything that's running
		Iterator<Runnable> tasks = _runningTasks.iterator();

		while (tasks.hasNext()) {
			Runnable key = tasks.next();
			ListenableFuture<Void> cancelTask = _taskToWrapper.get(key);

			// Removed through the iterator first, so the listener's own removal from the set finds
			// nothing and this iteration stays valid.
			tasks.remove();
			cancelTask.cancel(true);
		}
	}

	/**
	 * Retrieves a list of the currently running tasks.
	 */
	synchronized Set<Runnable> getRunningTasks()
	{
		// A copy, so callers can iterate without holding the lock or seeing later changes.
		return new LinkedHashSet<>(_runningTasks);
	}

	/**
	 * @return true if we have extra capacity to run another task. False if to be queued.
	 */
	synchronized boolean hasCapacityToRun()
	{
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	/**
	 * Removes a finished task from the running records and tries to run the next pending one.
	 *
	 * @param task task that has finished or was cancelled.
	 */
	private synchronized void onTaskComplete(Runnable task)
	{
		// The mapping goes too, so a later cancel of a finished task does nothing.
		_taskToWrapper.remove(task);
		_runningTasks.remove(task);

		// We can try to run the next thing whether the task was success or failure, we know that once
		// this method gets called the task has run it's course.
		runNextTask();
	}

	/**
	 * Wraps a standard Runnable in a listenable future task
	 * @param task Task to be wrapped
	 * @return Wrapped task.
	 */
	private synchronized ListenableFutureTask<Void> wrap(final Runnable task)
	{
		// The result is null since the type is Void. The future ends normally, with the task's
		// exception, or cancelled.
		ListenableFutureTask<Void> wrapper = ListenableFutureTask.<Void>create(task, null);

		wrapper.addListener(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on success, failure and cancellation alike, on whichever thread completes
				// or cancels the future, and waits for this object's lock.
				onTaskComplete(task);
			}
		}, MoreExecutors.directExecutor());

		return wrapper;
	}

	/**
	 * Attempts to schedule the next item in the queue unless paused.
	 */
	private synchronized void runNextTask()
	{
		if (!_isPaused) {
			Runnable task = _queue.poll();

			if (task != null) {
				// Goes back through schedule so the capacity and pause checks apply again.
				schedule(task);
			}
		}
	}
}
