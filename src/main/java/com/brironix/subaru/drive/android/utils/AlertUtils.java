/*
 * Shows a confirmation dialog before a download on a metered connection. The dialog is skipped
 * when a stored preference says not to warn. createAlertBuilder ties dialogs to the application's
 * current activity. The warning method either runs the download action directly or posts the
 * dialog to the UI thread, where the chosen button decides which action runs and whether to stop
 * warning.
 */
package com.brironix.subaru.drive.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils
{
    /**
     * These fields are filled by injection after construction and are null until then.
     */
    @Inject
    PreferencesService _preferencesService;
    @Inject
    NetworkUtils       _networkUtils;
    @Inject
    ThreadUtils        _threadUtils;

    /**
     * Returns null when there is no current activity, so callers must check before building the
     * dialog.
     */
    public AlertDialog.Builder createAlertBuilder()
    {
        AlertDialog.Builder alertBuilder = null;

        final Activity activity = MainApplication.getCurrentActivity();
        if (activity != null)
        {
            alertBuilder = new AlertDialog.Builder(activity);
        }
        else
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null" );
        }

        return alertBuilder;
    }

    @Inject
    public AlertUtils() { }

    public void warnUserIfMeteredConnectionBeforeDownload(final Runnable positiveRunnable,
                                                          final Runnable negativeRunnable)
    {
        // The dialog appears only when the preference is false, which is its default, and the
        // network is metered. Otherwise the download runs immediately. A preference value of true
        // means the user has turned the warning off.
        if (!_preferencesService.getBoolean(R.string.preference_Download_WarnOnMeteredConnection, false) &&
          _networkUtils.isNetworkMetered())
        {
            // Dialogs must be built and shown on the UI thread. In this branch, positiveRunnable
            // therefore runs on the UI thread, while the else branch runs it on the caller's
            // thread.
            _threadUtils.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    // If no activity is current, no dialog is shown and neither runnable runs.
                    final AlertDialog.Builder alertBuilder = createAlertBuilder();
                    if (alertBuilder != null)
                    {
                        alertBuilder.setTitle(R.string.dialog_download_meteredConnection_Title);
                        alertBuilder.setMessage(R.string.dialog_download_meteredConnection_Message);
                        // The dialog is not cancelable, so it can only be closed through one of
                        // the three buttons.
                        alertBuilder.setCancelable(false);
                        alertBuilder.setPositiveButton(R.string.button_warnOnMeteredConnection_DownloadNow,
                                                       new DialogInterface.OnClickListener()
                                                       {
                                                           @Override
                                                           public void onClick(final DialogInterface dialog,
                                                                               final int which)
                                                           {
                                                               positiveRunnable.run();
                                                               dialog.dismiss();
                                                           }
                                                       });

                        alertBuilder.setNeutralButton(R.string.button_warnOnMeteredConnection_DisableWarning,
                                                      new DialogInterface.OnClickListener()
                                                      {
                                                          @Override
                                                          public void onClick(final DialogInterface dialog,
                                                                              final int which)
                                                          {
                                                              // Storing true makes the check above skip the dialog
                                                              // on every later call, and the download then
                                                              // proceeds at once.
                                                              _preferencesService.setBoolean(R.string.preference_Download_WarnOnMeteredConnection, true);
                                                              positiveRunnable.run();
                                                              dialog.dismiss();
                                                          }
                                                      });

                        alertBuilder.setNegativeButton(R.string.button_warnOnMeteredConnection_DownloadLater,
                                                       new DialogInterface.OnClickListener()
                                                       {
                                                           @Override
                                                           public void onClick(final DialogInterface dialog,
                                                                               final int which)
                                                           {
                                                               // negativeRunnable may be null, while
                                                               // positiveRunnable must not be.
                                                               if (negativeRunnable != null)
                                                               {
                                                                   negativeRunnable.run();
                                                               }
                                                               dialog.dismiss();
                                                           }
                                                       });
                        alertBuilder.show();
                    }
                }
            });
        }
        else
        {
            positiveRunnable.run();
        }
    }
}
