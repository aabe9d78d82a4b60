package com.brironix.subaru.drive.android.utils.concurrent;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * A {@link TaskScheduler} whose backlog runs in priority order: the smallest priority by compareTo
 * first, a null priority last, equal ones first come first served. Scheduling a queued task again
 * moves it to its new priority; a running task is left alone. With {@link PreemptionOptions#ALLOWED}
 * a task that finds every slot taken cancels the running task of the worst priority, if that is
 * worse than its own. Without an executor tasks run on the scheduling thread.
 */
public class PrioritizedTaskScheduler<T extends Comparable<T>> extends TaskScheduler
{
	public enum PreemptionOptions { ALLOWED, NOT_ALLOWED }

	private final Ranking<T> _ranking;
	private final Executor _executor;
	private final PreemptionOptions _preemption;
	/**
	 * This breaks ties between equal priorities in scheduling order. It is only touched under this
	 * object's lock.
	 */
	private long _sequence = 0;

	public PrioritizedTaskScheduler(Executor executor, int maxConcurrent)
	{
		this(executor, maxConcurrent, PreemptionOptions.NOT_ALLOWED);
	}

	public PrioritizedTaskScheduler(Executor executor, int maxConcurrent, PreemptionOptions preemption)
	{
		// The direct executor runs each task on the thread that starts it.
		this(executor != null ? executor : MoreExecutors.directExecutor(), maxConcurrent, preemption,
				new Ranking<T>());
	}

	private PrioritizedTaskScheduler(Executor executor, int maxConcurrent, PreemptionOptions preemption, Ranking<T> ranking)
	{
		// The base class draws its backlog from this queue, so Ranking decides the order.
		super(executor, ranking.queue, maxConcurrent);
		_ranking = ranking;
		_executor = executor;
		_preemption = preemption;
	}

	/**
	 * Runs the task now if a slot is free, else queues it by priority (re-prioritising it if it is
	 * already queued).
	 */
	public void schedule(Runnable task, T priority)
	{
		Runnable preempted = null;
		synchronized (this) {
			if (getRunningTasks().contains(task)) {
				return;
			}
			// The task is removed before its rank changes. PriorityBlockingQueue does not reorder
			// an element whose key changes while it is queued.
			_ranking.queue.remove(task);
			// A fresh sequence number puts a rescheduled task behind others of equal priority.
			_ranking.ranks.put(task, new Rank<T>(priority, _sequence++));
			// Checked before the new task is queued. A paused scheduler never preempts.
			if (_preemption == PreemptionOptions.ALLOWED && !isPaused() && !hasCapacityToRun()) {
				preempted = findPreemptable(priority);
			}
			schedule(task);
		}
		if (preempted != null) {
			// Cancelled on the executor, off the caller's locks: a cancelled task's listeners may
			// take their own locks and schedule again.
			final Runnable victim = preempted;
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					DpsLog.d(DpsLogCategory.PERFORMANCE, "PrioritizedTaskScheduler preempting %s", victim);
					if (victim instanceof Future) {
						((Future<?>) victim).cancel(true);
					}
					// The base class's cancel frees the slot, which then starts the best queued
					// task.
					cancel(victim);
				}
			});
		}
	}

	/**
	 * Also the path by which the base class starts queued tasks; a task scheduled without a
	 * priority ranks last.
	 */
	@Override
	public synchronized void schedule(Runnable task)
	{
		// A rank set by schedule(task, priority) is kept, so a queued task started by the base
		// class keeps its place.
		if (!_ranking.ranks.containsKey(task)) {
			_ranking.ranks.put(task, new Rank<T>(null, _sequence++));
		}
		super.schedule(task);
		// Ranks are kept only for queued and running tasks.
		Set<Runnable> tracked = getRunningTasks();
		tracked.addAll(_ranking.queue);
		// A task that has finished loses its rank, so scheduling it again without a priority ranks
		// it last.
		_ranking.ranks.keySet().retainAll(tracked);
	}

	/**
	 * Besides what the base class does, cancels the dropped queued tasks that are futures, so that
	 * nobody waits on them for ever.
	 */
	@Override
	public void cancelAll()
	{
		List<Runnable> dropped;
		synchronized (this) {
			// Copied before super.cancelAll empties the queue.
			dropped = new ArrayList<Runnable>(_ranking.queue);
			super.cancelAll();
			// Running tasks lose their ranks too, so findPreemptable can no longer pick them.
			_ranking.ranks.clear();
		}
		for (Runnable task : dropped) {
			if (task instanceof Future) {
				((Future<?>) task).cancel(false);
			}
		}
	}

	private Runnable findPreemptable(T priority)
	{
		Runnable worst = null;
		for (Runnable running : getRunningTasks()) {
			// A running task without a rank compares as the worst.
			if (worst == null || _ranking.compare(running, worst) > 0) {
				worst = running;
			}
		}
		Rank<T> worstRank = worst != null ? _ranking.ranks.get(worst) : null;
		// Only a strictly worse priority is preempted. An equal one is not, and a null priority
		// yields to any non-null one.
		return worstRank != null && Ranking.comparePriorities(worstRank.priority, priority) > 0 ? worst : null;
	}

	private static final class Rank<T>
	{
		final T priority;
		final long sequence;

		Rank(T priority, long sequence)
		{
			this.priority = priority;
			this.sequence = sequence;
		}
	}

	/**
	 * Orders the backlog by the ranks recorded for each task; used under the scheduler's lock.
	 */
	private static final class Ranking<T extends Comparable<T>> implements Comparator<Runnable>
	{
		final Map<Runnable, Rank<T>> ranks = new HashMap<Runnable, Rank<T>>();
		final PriorityBlockingQueue<Runnable> queue = new PriorityBlockingQueue<Runnable>(11, this);

		static <T extends Comparable<T>> int comparePriorities(T a, T b)
		{
			if (a == null || b == null) {
				// Null ranks last: comparePriorities(null, 3) is 1.
				return a == b ? 0 : (a == null ? 1 : -1);
			}
			return a.compareTo(b);
		}

		@Override
		public int compare(Runnable a, Runnable b)
		{
			Rank<T> rankA = ranks.get(a);
			Rank<T> rankB = ranks.get(b);
			if (rankA == null || rankB == null) {
				// A task without a rank sorts after every ranked task.
				return rankA == rankB ? 0 : (rankA == null ? 1 : -1);
			}
			int result = comparePriorities(rankA.priority, rankB.priority);
			return result != 0 ? result : Long.compare(rankA.sequence, rankB.sequence);
		}
	}
}
