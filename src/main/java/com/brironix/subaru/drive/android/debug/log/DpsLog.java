/*
 * Static wrappers over android.util.Log that write under a DpsLogCategory's tag only when that
 * category is enabled. Messages are formatted printf-style first. Each method checks isEnabled,
 * builds the text with createFormattedString and passes it, with any Throwable, to the matching
 * Log call. toast also shows the message on screen through the application context. The private
 * constructor keeps the class from being instantiated.
 */
package com.brironix.subaru.drive.android.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.brironix.subaru.drive.android.MainApplication;

import java.util.Locale;

public final class DpsLog
{
	public static void e(final DpsLogCategory logCategory, final Throwable tr)
	{
		if(logCategory.isEnabled())
		{
			// With only a throwable, an empty message is logged and the stack trace carries the
			// content.
			Log.e(logCategory.getTag(), "", tr);
		}
	}


	public static void e(final DpsLogCategory logCategory, final String msg, final Object... args)
	{
		if(logCategory.isEnabled())
		{
			Log.e(logCategory.getTag(), createFormattedString(msg, args));
		}
	}


	public static void e(final DpsLogCategory logCategory, final Throwable tr, final String msg, final Object... args)
	{
		if(logCategory.isEnabled())
		{
			Log.e(logCategory.getTag(), createFormattedString(msg, args), tr);
		}
	}


	public static void w(final DpsLogCategory logCategory, final Throwable tr)
	{
		if(logCategory.isEnabled())
		{
			Log.w(logCategory.getTag(), tr);
		}
	}


	public static void i(final DpsLogCategory logCategory, final String msg, final Object... args)
	{
		if(logCategory.isEnabled())
		{
			Log.i(logCategory.getTag(), createFormattedString(msg, args));
		}
	}


	public static void i(final DpsLogCategory logCategory, final Throwable tr, final String msg, final Object... args)
	{
		if(logCategory.isEnabled())
		{
			Log.i(logCategory.getTag(), createFormattedString(msg, args), tr);
		}
	}


	public static void w(final DpsLogCategory logCategory, final String msg, final Object... args)
	{
		if(logCategory.isEnabled())
		{
			Log.w(logCategory.getTag(), createFormattedString(msg, args));
		}
	}


	public static void w(final DpsLogCategory logCategory, final Throwable tr, final String msg, final Object... args)
	{
		if(logCategory.isEnabled())
		{
			Log.w(logCategory.getTag(), createFormattedString(msg, args), tr);
		}
	}


	public static void d(final DpsLogCategory logCategory, final String msg, final Object... args)
	{
		if(logCategory.isEnabled())
		{
		}
	}


	public static void d(final DpsLogCategory logCategory, final Throwable tr, final String msg, final Object... args)
	{
		if(logCategory.isEnabled())
		{
		}
	}


	public static void v(final DpsLogCategory logCategory, final String msg, final Object... args)
	{
		if(logCategory.isEnabled())
		{
		}
	}


	public static void v(final DpsLogCategory logCategory, final Throwable tr, final String msg, final Object... args)
	{
		if(logCategory.isEnabled())
		{
		}
	}


	public static void toast(final DpsLogCategory logCategory, final String msg, final Object... args)
	{
		// Unlike the other methods, toast accepts a null category and does nothing in that case.
		if(logCategory != null && logCategory.isEnabled())
		{
			String message = null;

			// A null msg skips formatting and message stays null; the warning is still logged, but
			// no toast is shown.
			if(msg != null)
			{
				message = createFormattedString(msg, args);
			}

			Log.w(logCategory.getTag(), message);

			if(message != null)
			{
				// The application context is used, so showing the toast does not depend on a live
				// activity.
				Toast.makeText(MainApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
			}
		}
	}


	public static void wtf(final DpsLogCategory logCategory, final Throwable tr, final String msg, final Object... args)
	{
		if(logCategory.isEnabled())
		{
			Log.wtf(logCategory.getTag(), createFormattedString(msg, args), tr);
		}
	}


	public static void wtf(final DpsLogCategory logCategory, final String msg, final Object... args)
	{
		if(logCategory.isEnabled())
		{
			Log.wtf(logCategory.getTag(), createFormattedString(msg, args));
		}
	}


	private DpsLog() { }


	/**
	 * Formats with Locale.US so numbers read the same on every device: "%.2f" with 1.5 gives 1.50
	 * rather than 1,50.
	 */
	private static String createFormattedString(final String message, final Object... args)
	{
		String result = null;

		try
		{
			result = String.format(Locale.US, message, args);
		}
		catch(final Exception exc)
		{
			// Any formatting failure becomes the log text instead of propagating. "%d" with a
			// String argument yields the IllegalFormatConversionException text, and a null message
			// yields the NullPointerException text, so a bad log call never throws to its caller.
			result = exc.toString();
		}

		return result;
	}
}
