package com.brironix.subaru.drive.android.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Central place for thread-based utility methods.
 */
@Singleton
public class ThreadUtils
{
	private final static Handler _uiHandler;

	static
	{
		// Bound to the main looper, so anything posted here runs on the UI thread whichever thread
		// posts it.
		_uiHandler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Helper method to create a named thread factory. This allows you to give prefixed names to your
	 * threads and they get suffixed correctly by a incrementing counter.
	 *
	 * @param threadPrefix prefix used for the names of all your threads.
	 * @return ThreadFactory. Should be used in the proper thread factory parameter when creating
	 * your thread pool executor.
	 */
	public static ThreadFactory getNamedThreadFactory(final String threadPrefix)
	{
		return new ThreadFactory()
		{
			// Each thread from this factory gets a distinct suffix starting at 0, for example
			// "Pool-Thread-0", then "Pool-Thread-1".
			private int count = 0;

			@Override
			public Thread newThread(Runnable runnable)
			{
				// The default factory supplies non-daemon threads at normal priority; only the
				// name is replaced.
				Thread newThread = Executors.defaultThreadFactory().newThread(runnable);

				newThread.setName(threadPrefix + "-Thread-" + count++);
				return newThread;
			}
		};
	}
	
	/**
	 * This class SHOULD only be created via dependency injection where needed.
	 */
	@Inject
	public ThreadUtils(){}

	public boolean isMainThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public void runOnUiThread(Runnable task)
	{
		if (Looper.getMainLooper() == Looper.myLooper()) {
			// Already on the main thread, so the task runs before this method returns.
			task.run();
		} else {
			_uiHandler.post(task);
		}
	}

	/**
	 * Runs a task on the ui thread.
	 * @param task Task to be run
	 * @param delayMillis time to delay before running this. If <= 0 it is posted without delay
	 * @param cancelPending True if this should cancel any pending runnable otherwise false.
	 */
	public void postOnUiThread(Runnable task, long delayMillis, boolean cancelPending)
	{
		if(cancelPending)
		{
			// Removes only earlier posts of this same Runnable instance, so the new post replaces
			// rather than duplicates them.
			_uiHandler.removeCallbacks(task);
		}
		
		if(delayMillis > 0)
		{
			_uiHandler.postDelayed(task, delayMillis);
		}
		else
		{
			_uiHandler.post(task);
		}
	}

	public void post(View v, Runnable task)
	{
		v.post(task);
	}

	/**
	 * Removes any scheduled runnable for the ui thread.
	 * @param toRemove runnable to be removed
	 */
	public void removeUiThreadRunnable(Runnable toRemove)
	{
		_uiHandler.removeCallbacks(toRemove);
	}
}
