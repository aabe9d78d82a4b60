// Stand-in for the Adobe Reader engine's application state (com.adobe.reader.ARApp): keeps the context; its bitmap pool is empty, since the stand-in engine draws every page into a new bitmap.
package com.adobe.reader;

import android.content.Context;

public final class ARApp
{
	private static final PageBitmapPool BITMAP_POOL = new PageBitmapPool();
	private static Context _context = null;

	public static synchronized void init(Context context)
	{
		_context = context;
	}

	public static PageBitmapPool getBitmapPool()
	{
		return BITMAP_POOL;
	}

	public static final class PageBitmapPool
	{
		public void onNewPDFDocument()
		{
		}

		public void releaseResource()
		{
		}
	}
}
