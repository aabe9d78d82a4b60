/*
 * Wraps notification building, posting and cancelling so callers reach these platform calls
 * through an injected object. The NotificationManager is taken once from the application context
 * when the helper is created.
 */
package com.brironix.subaru.drive.android.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.brironix.subaru.drive.android.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationHelper {
    private NotificationManager _notificationManager =
            (NotificationManager)MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

    @Inject public NotificationHelper() { }

    // Thin proxies around Notification.Builder and NotificationManager

    @SuppressLint("NewApi")
    public Notification.Builder getNewBuilder() {
        return new Notification.Builder(MainApplication.getAppContext());
    }

    @SuppressLint("NewApi")
    public void managerNotify(int id, Notification notification) {
        // Posting again with the same id replaces the notification already shown under that id,
        // and managerCancel removes it by that same id.
        _notificationManager.notify(id, notification);
    }

    @SuppressLint("NewApi")
    public void managerCancel(int id) {
        _notificationManager.cancel(id);
    }
}
