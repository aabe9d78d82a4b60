/*
 * Checks the app's bundled assets for optional HTML content. Each method lists one asset folder
 * through the context's AssetManager and reports whether an index.html entry exists. A listing
 * failure is logged and reported as unavailable.
 */
package com.brironix.subaru.drive.android.utils;

import android.content.Context;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;

import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils
{
    private Context _context;

    @Inject
    public AssetUtils(final Context context)
    {
        _context = context;
    }

    public boolean evaluateBannerAvailability()
    {
        boolean entitlementBannerAvailable = false;
        try
        {
            // AssetManager.list returns the entries directly inside the folder, so an index.html
            // in a subfolder is not found.
            final String[] fileList = _context.getAssets().list("banner");
            for (final String file : fileList)
            {
                if ("index.html".equals(file))
                {
                    entitlementBannerAvailable = true;
                    break;
                }
            }

        }
        catch (final IOException e)
        {
            // On failure the method returns false, so the banner is treated as absent.
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of EntitlementBanner. No Banner will be shown.");
        }
        return entitlementBannerAvailable;
    }

    public boolean isHtmlLibraryAvailable()
    {
        boolean isHtmlLibraryAvailable = false;
        try
        {
            // This makes the same check as evaluateBannerAvailability, done with a list lookup
            // instead of a loop.
            isHtmlLibraryAvailable = Arrays.asList(_context.getAssets().list("library")).contains("index.html");
        }
        catch (final IOException e)
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
        }
        return isHtmlLibraryAvailable;
    }
}
