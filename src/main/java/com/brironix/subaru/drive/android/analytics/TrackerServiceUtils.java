/*
 * Asks the user whether usage tracking may be enabled and stores the answer as a boolean
 * preference under userPrefTrackerEnabled, where Yes writes true and No writes false. The last
 * dialog shown is kept so that a call made while that prompt is still visible does nothing.
 */
package com.brironix.subaru.drive.android.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.utils.AlertUtils;
import com.brironix.subaru.drive.android.utils.PreferencesService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton public class TrackerServiceUtils
{
    protected static String USAGE_TRACKING_PREFERENCES_KEY = "UsageTrackingSetting";
    protected static String USAGE_TRACKING_PREFERENCES_ENABLE_KEY = "Enabled";

    private AlertUtils _alertUtils;
    private PreferencesService _preferenceService;
    /**
     * Null until the first prompt; used only to tell whether a prompt is still on screen.
     */
    private AlertDialog _usagePromptDialog;

    @Inject
    public TrackerServiceUtils(AlertUtils alertUtils, PreferencesService preferencesService)
    {
        _alertUtils = alertUtils;
        _preferenceService = preferencesService;
    }

    /**
     * displays prompt if user wants to enable usage tracking
     * @param activity context activity to use
     */
    public void showEnableUsageTrackerPrompt(final Activity activity)
    {   
        // A new dialog is built when none exists yet or the earlier one is no longer showing, so
        // repeated calls cannot stack prompts.
        if(_usagePromptDialog==null || !_usagePromptDialog.isShowing()){
            AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
            builder.setTitle(activity.getResources().getString(R.string.usageTrackingPromtStartupDisclaimerTitle));
            builder.setMessage(activity.getResources().getString(R.string.usageTrackingPromtStartupDisclaimerMessage));
            builder.setPositiveButton(R.string.buttonTitleYes, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                	// The button click dismisses the dialog, so this listener only records the
                	// answer.
                	_preferenceService.setBoolean(R.string.userPrefTrackerEnabled,true);
                }
            });
            builder.setNegativeButton(R.string.buttonTitleNo,  new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                	_preferenceService.setBoolean(R.string.userPrefTrackerEnabled,false);
                }
            });
           
            _usagePromptDialog = builder.show();
            // Applied to the dialog once it is shown, so a tap outside its window does not dismiss
            // it without an answer.
            _usagePromptDialog.setCanceledOnTouchOutside(false);
        }
    }


}
