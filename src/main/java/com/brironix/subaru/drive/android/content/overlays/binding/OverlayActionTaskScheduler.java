/*
 * Caps how many overlay action runnables run at once on an executor and holds the rest in a FIFO
 * queue. Each started runnable is wrapped in a future whose completion listener drops it from the
 * running bookkeeping and starts the next queued entry, so success, failure and cancellation all
 * free a slot the same way. Entries carry an id and an event type so they can be cancelled
 * selectively. All methods lock the scheduler, and the listener re-enters it on whichever thread
 * finishes or cancels the task.
 */
package com.brironix.subaru.drive.android.content.overlays.binding;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.OnEventOverlayBinding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

class OverlayActionTaskScheduler
{

	private final BlockingQueue<QueuedRunnable> _queue;
	private final Executor _executor;

	private final Set<Runnable> _runningTasks;
	private final int _maxSimultaneousTasks;
	private boolean _isPaused;

	/**
	 * Maps each running runnable to its wrapper, so cancellation can reach the future and the id
	 * and event it was scheduled with.
	 */
	private Map<Runnable, Wrapper> _runnableToWrapper;

	/**
	 * @param executor
	 *            where to run {@link Runnable}'s
	 * @param maxSimultaneousTasks
	 *            how many tasks we can run at the same time. Must be greater than 0.
	 */
	public OverlayActionTaskScheduler( Executor executor, int maxSimultaneousTasks )
	{
		_queue = new LinkedBlockingQueue<>();
		_runningTasks = new LinkedHashSet<>();
		_isPaused = false;
		_runnableToWrapper = new LinkedHashMap<Runnable, OverlayActionTaskScheduler.Wrapper>();

		if( maxSimultaneousTasks < 1 )
		{
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}

		_executor = executor;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}

	public synchronized void schedule( Runnable runnable, String id, OnEventOverlayBinding.Type event )
	{
		// With a maximum of 2 and two tasks running, a third call fails this test and is queued;
		// it starts once one of the two completes.
		if( hasCapacityToRun() && !_isPaused )
		{
			Wrapper wrapper = wrap(runnable, id, event);
			_runnableToWrapper.put(runnable, wrapper);
			_runningTasks.add(runnable);
			_executor.execute(wrapper.task);
		}
		else
		{
			if( !_queue.offer(new QueuedRunnable(runnable, id, event)) )
			{
				DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
			}
		}
	}

	public synchronized void cancelTasksById( String id )
	{
		// The queue is pruned before the running tasks are cancelled, so the slots those
		// cancellations free cannot promote a matching queued entry.
		Iterator<QueuedRunnable> queueIt = _queue.iterator();
		while( queueIt.hasNext() )
		{
			if( queueIt.next().id.equals(id) )
			{
				queueIt.remove();
			}
		}

		// Iterates over a copy because cancelling fires the task's listener on this thread, which
		// re-enters onTaskComplete and changes the running set.
		Iterator<Runnable> runningIterator = new ArrayList<>(_runningTasks).iterator();
		while( runningIterator.hasNext() )
		{
			Runnable runningTask = runningIterator.next();
			Wrapper wrapper = _runnableToWrapper.get(runningTask);
			if( wrapper != null && wrapper.id.equals(id) )
			{
				// Bookkeeping is cleared before cancel, so the listener's removal finds nothing
				// and only starts the next queued task.
				_runnableToWrapper.remove(runningTask);
				_runningTasks.remove(runningTask);
				wrapper.cancel();
			}
		}
	}

	public synchronized void cancelTasksByIdAndEventType( String id, OnEventOverlayBinding.Type event )
	{
		Iterator<QueuedRunnable> queueIt = _queue.iterator();
		while( queueIt.hasNext() )
		{
			QueuedRunnable r = queueIt.next();
			if( r.id.equals(id) && r.event == event )
			{
				queueIt.remove();
			}
		}

		Iterator<Runnable> runningIterator = new ArrayList<>(_runningTasks).iterator();
		while( runningIterator.hasNext() )
		{
			Runnable runningTask = runningIterator.next();
			Wrapper wrapper = _runnableToWrapper.get(runningTask);
			if( wrapper != null && wrapper.id.equals(id) && wrapper.event == event )
			{
				_runnableToWrapper.remove(runningTask);
				_runningTasks.remove(runningTask);
				wrapper.cancel();
			}
		}
	}

	public synchronized void cancelAll()
	{
		// The queue is cleared first, so the listener fired by each cancel finds nothing to start.
		_queue.clear();

		Iterator<Runnable> runningIterator = _runningTasks.iterator();
		while( runningIterator.hasNext() )
		{
			Wrapper wrapper = _runnableToWrapper.get(runningIterator.next());
			// The entry is removed before cancel, so the listener's own remove on the set misses
			// and does not disturb this iterator.
			runningIterator.remove();
			if( wrapper != null )
			{
				wrapper.cancel();
			}
		}
		_runnableToWrapper.clear();
	}

	private synchronized boolean hasCapacityToRun()
	{
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	private synchronized void onTaskComplete( Runnable runnable, String id )
	{
		_runnableToWrapper.remove(runnable);
		_runningTasks.remove(runnable);

		runNextTask();
	}

	private synchronized Wrapper wrap( final Runnable runnable, final String id, final OnEventOverlayBinding.Type event )
	{
		// The null result makes a Void future; its listener runs on the completing thread after
		// normal completion, an exception or cancellation.
		ListenableFutureTask<Void> task = ListenableFutureTask.create(runnable, null);
		task.addListener(new Runnable()
		{

			public void run()
			{
				onTaskComplete(runnable, id);

			}
		}, MoreExecutors.directExecutor());

		return new Wrapper(task, id, event);
	}

	private synchronized void runNextTask()
	{
		if( _isPaused ) { return; }

		QueuedRunnable nextRunnable = _queue.poll(); // Poll returns null when the queue is now empty
		if( nextRunnable != null )
		{
			// Goes back through schedule, which checks capacity again; the completed task has
			// already freed a slot, so the polled entry normally starts instead of being queued
			// again.
			schedule(nextRunnable.runnable, nextRunnable.id, nextRunnable.event);
		}
	}

	private static final class Wrapper
	{

		final ListenableFutureTask<Void> task;
		final String id;
		final OnEventOverlayBinding.Type event;

		Wrapper( ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event )
		{
			this.task = task;
			this.id = id;
			this.event = event;
		}

		void cancel()
		{
			// Passing true allows the thread running the task to be interrupted.
			this.task.cancel(true);
		}
	}

	private static final class QueuedRunnable
	{

		final Runnable runnable;
		final String id;
		final OnEventOverlayBinding.Type event;

		QueuedRunnable( Runnable runnable, String id, OnEventOverlayBinding.Type event )
		{
			this.runnable = runnable;
			this.id = id;
			this.event = event;
		}
	}
}
