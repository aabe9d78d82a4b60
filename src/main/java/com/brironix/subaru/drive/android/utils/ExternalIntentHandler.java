/*
 * Opens URIs and intents in other apps through the current Activity, and records analytics for
 * HTTP links. handleUriWithAnalytics records a URL click and then calls handleUri, which builds
 * ACTION_VIEW intents and passes them to handleIntent. The public handleIntent looks up the
 * current Activity, and the private overload uses PackageManager to check that some activity
 * resolves the intent before starting it. canHandleUri runs the same resolution check without
 * launching anything. These methods return false when there is no current Activity or no resolving
 * activity.
 */
package com.brironix.subaru.drive.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.analytics.TrackerService;
import com.brironix.subaru.drive.android.analytics.UrlDestination;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.parser.OverlayType;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Facade for external intent access.
 */
@Singleton
public class ExternalIntentHandler
{
	@Inject
	TrackerService _trackerService;

	public ExternalIntentHandler()
	{
		// The constructor fills its own @Inject fields from the application graph, so instances
		// created with new also get a TrackerService.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	public boolean handleUriWithAnalytics(Uri uri, String sourceUrl, OverlayType overlayType)
	{
		// Analytics.
		if (UriUtils.isHttpUri(uri))
		{
			// Only track when there is a current Activity.
			Activity currentActivity = MainApplication.getCurrentActivity();
			// A click with no foreground Activity goes untracked, but the URI is still handled
			// below.
			if (currentActivity != null)
			{
				_trackerService.trackURLClicks(uri.toString(), UrlDestination.IN_DEVICE_BROWSER, sourceUrl, overlayType);
			}
		}
		else
		{
			DpsLog.d(DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", uri);
		}
		
		return handleUri(uri);
	}
	
	public boolean handleUri(Uri uri)
	{
		boolean isSuccess = true;
		
		// The MIME type travels with the URI so receiving apps can match on it. It may be null,
		// which the html check guards against.
		String mimeType = UriUtils.getMimeType(uri);
		
		// For local HTML files, explicitly target Chrome, then the stock browser.
		if (UriUtils.isFileUri(uri) && mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html"))
		{
			Intent webViewIntent = new Intent(Intent.ACTION_VIEW);
			webViewIntent.setDataAndType(uri, mimeType);
			webViewIntent.setClassName("com.android.chrome", "com.android.chrome.Main");
			
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setDataAndType(uri, mimeType);
			browserIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			
			// Short-circuit: the stock browser intent is tried only if nothing resolves the Chrome
			// intent, and the result is false only when neither resolves.
			isSuccess = handleIntent(webViewIntent) || handleIntent(browserIntent);
		}
		else
		{
			// Use a simple intent for all other URIs.
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, mimeType);
			isSuccess = handleIntent(intent);
		}
		
		if (!isSuccess)
		{
			DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
		}
		return isSuccess;
	}
	
	public boolean canHandleUri(Uri uri)
	{
		boolean canHandle = false;
		
		if (uri != null)
		{
			Context context = MainApplication.getCurrentActivity();
			if (context != null)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				PackageManager packageManager = context.getPackageManager();
				List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
				
				// True when at least one activity resolves a plain VIEW intent for the URI. This
				// intent carries no MIME type, unlike the ones handleUri builds, so the two can
				// resolve differently.
				canHandle = (activities != null && !activities.isEmpty());
			}
		}
		
		return canHandle;
	}
	
	public boolean handleIntent(Intent intent)
	{
		boolean isSuccess = false;

		// Get an Activity context for launching the external intent.
		Activity currentActivity = MainApplication.getCurrentActivity();
		if (currentActivity == null)
		{
			DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: " + intent.getDataString());
		}
		else
		{
			isSuccess = handleIntent(intent, currentActivity);
		}
		return isSuccess;
	}
	
	private boolean handleIntent(Intent intent, Context context)
	{
		boolean isSuccess = false;
		
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		
		// Querying first avoids starting an intent that nothing can receive.
		if (activities != null && !activities.isEmpty())
		{
			// There's at least one Activity that can perform the specified URI intent.
			try
			{
				context.startActivity(intent);
			}
			catch(ActivityNotFoundException e)
			{
				DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
			}
			
			// Success is reported once resolution finds a match, even when startActivity throws
			// ActivityNotFoundException and that exception is only logged.
			isSuccess = true;
		}
		else
		{
			DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
		}

		return isSuccess;
	}
}
