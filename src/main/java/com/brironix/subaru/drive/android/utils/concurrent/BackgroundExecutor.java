/*
 * Executor that forwards every task to a cached thread pool built once in the constructor.
 */
package com.brironix.subaru.drive.android.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A singleton wrapper around {@link Executors#newCachedThreadPool()}.
 */
@Singleton
public class BackgroundExecutor implements Executor
{
	private Executor _instance;

	@Inject
	public BackgroundExecutor()
	{
		// Cached pools reuse idle threads and start new ones when none are free; names come from
		// ThreadUtils, e.g. BackgroundExecutor-Thread-0.
		_instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));
	}

	@Override
	public void execute(Runnable runnable)
	{
		_instance.execute(runnable);
	}
}
