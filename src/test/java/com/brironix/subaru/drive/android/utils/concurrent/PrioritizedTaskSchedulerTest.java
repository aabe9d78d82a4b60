/*
 * Tests the scheduler with an executor that only queues what it is given. The test runs each task
 * by hand, so it sees exactly when the scheduler hands over the next waiting task and in what
 * order.
 */
package com.brironix.subaru.drive.android.utils.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class PrioritizedTaskSchedulerTest {

	private final List<Runnable> submitted = new ArrayList<Runnable>();
	private final List<String> ran = new ArrayList<String>();

	private Runnable task(final String name) {
		return new Runnable() {
			@Override
			public void run() {
				ran.add(name);
			}
		};
	}

	@Test
	public void runsAtMostTheLimitLowestPriorityFirstAndMovesARescheduledTask() {
		PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(new Executor() {
			@Override
			public void execute(Runnable command) {
				submitted.add(command);
			}
		}, 2);
		// With a limit of 2, first and second go straight to the executor while the rest wait.
		// Rescheduling late at 0 puts it ahead of early at 1, and a null priority comes last,
		// giving first, second, late, early, none.
		scheduler.schedule(task("first"), 5);
		scheduler.schedule(task("second"), 9);
		Runnable late = task("late");
		scheduler.schedule(late, 3);
		scheduler.schedule(task("none"), null);
		scheduler.schedule(task("early"), 1);
		scheduler.schedule(late, 0);

		assertEquals(2, submitted.size());
		while (!submitted.isEmpty()) {
			submitted.remove(0).run();
			// Running one task may hand over at most one more, so the queue never holds more than
			// the limit.
			assertTrue(submitted.size() <= 2);
		}
		assertEquals(Arrays.asList("first", "second", "late", "early", "none"), ran);
	}
}
