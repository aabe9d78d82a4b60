// Stand-in for the Adobe Reader engine's viewer (com.adobe.reader.ARViewer): runs posted work in order on one worker thread; it caches no pages, so trimming frees nothing.
package com.adobe.reader;

import android.content.Context;

import com.brironix.subaru.drive.android.pdf.TetraPdfLibrary;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ARViewer
{
	private final ExecutorService _worker = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable runnable)
		{
			Thread thread = new Thread(runnable, "ARViewerWorkerThread");
			thread.setDaemon(true);
			return thread;
		}
	});

	public ARViewer(Context context, TetraPdfLibrary library)
	{
	}

	public void postToWorkerThread(Runnable runnable)
	{
		_worker.execute(runnable);
	}

	public void trimCache(ARDocViewManager manager)
	{
	}
}
