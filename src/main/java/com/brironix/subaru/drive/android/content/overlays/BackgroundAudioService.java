/*
 * Started service that shows an ongoing foreground notification for the playable that the
 * MediaPlaybackManager holds as background audio, with a title, a subtitle and play/pause and stop
 * buttons. Each start command refreshes the notification from the manager and then maps the
 * intent's action onto the playable's delegate. The notification buttons send those same actions
 * back to this service. When the manager has no playable, or playback has been reset, the service
 * stops itself.
 */
package com.brironix.subaru.drive.android.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.content.MediaPlaybackManager;
import com.brironix.subaru.drive.android.content.delegates.IPlayable;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class BackgroundAudioService extends Service {

    /**
     * Intent actions the service responds to; the play/pause and stop buttons are built with the
     * TOGGLE and STOP actions.
     */
    private static final String TOGGLE_BACKGROUND_AUDIO = "TOGGLE_BACKGROUND_AUDIO";
    private static final String PLAY_BACKGROUND_AUDIO = "PLAY_BACKGROUND_AUDIO";
    private static final String PAUSE_BACKGROUND_AUDIO = "PAUSE_BACKGROUND_AUDIO";
    private static final String STOP_BACKGROUND_AUDIO = "STOP_BACKGROUND_AUDIO";
    private static final String UPDATE_BACKGROUND_AUDIO_NOTIFICATION = "UPDATE_BACKGROUND_AUDIO_NOTIFICATION";
    /**
     * Passing the same id to every startForeground call replaces the one notification instead of
     * posting a new one.
     */
    private static final int NOTIFICATION_ID = 11;
    public static final String PACKAGE_NAME = MainApplication.getApplication().getPackageName();
    public static final String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();
    @Inject
    MediaPlaybackManager _mediaPlaybackManager;
    @Inject
    OverlayFactory _overlayFactory;
    private AudioPlayable _playable = null;
    private RemoteViews _remoteView = null;
    private NotificationCompat.Builder _builder = null;

    /*
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        // Injection must come first, because _overlayFactory and _mediaPlaybackManager are used
        // right after it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // Build the view of the notification
        _remoteView = _overlayFactory.getViewForAudioNotification();
        _remoteView.setImageViewResource(R.id.audioImage, R.drawable.ic_appicon);
        _builder = _overlayFactory.getBuilderForAudioNotification(this);
        _builder.setSmallIcon(R.drawable.ic_notification);
        _builder.setOngoing(true);
        _builder.setContent(_remoteView);
        updatePlayable();
    }

    private void updatePlayable() {
        // The playable is read again on each call, so a new background overlay set on the manager
        // replaces the one shown.
        _playable = _mediaPlaybackManager.getBackgroundAudioPlayable();
        if (_playable != null) {
            final String displayTitle = _playable.getDisplayTitle();
            _builder.setTicker(displayTitle);
            _remoteView.setTextViewText(R.id.audioTitle, displayTitle);
            _remoteView.setTextViewText(R.id.audioSubtitle, _playable.getDisplaySubtext());

            // Play/Pause button
            Intent playPause = new Intent(TOGGLE_BACKGROUND_AUDIO);
            playPause.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            playPause.setClassName(PACKAGE_NAME, CLASS_NAME);
            // Both PendingIntents use request code 0 but differ in action, so FLAG_UPDATE_CURRENT
            // updates each one separately instead of merging them.
            _remoteView.setOnClickPendingIntent(R.id.audioPlayPause,
                    PendingIntent.getService(MainApplication.getAppContext(), 0, playPause, PendingIntent.FLAG_UPDATE_CURRENT));

            // Stop button
            Intent stop = new Intent(STOP_BACKGROUND_AUDIO);
            stop.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            stop.setClassName(PACKAGE_NAME, CLASS_NAME);
            _remoteView.setOnClickPendingIntent(R.id.audioStop,
                    PendingIntent.getService(MainApplication.getAppContext(), 0, stop, PendingIntent.FLAG_UPDATE_CURRENT));

            // startForeground also posts the notification; when there is no playable, the service
            // stops instead of showing it.
            startForeground(NOTIFICATION_ID, _builder.build());
        } else {
            DpsLog.e(DpsLogCategory.AUDIO, "Failed to retrieve background audio playable for notification. Will not display notification.");
            stopSelf();
        }
    }

    private void updatePlayState() {
        // Swaps the play/pause icon to match the delegate's state; a RESET state stops the service
        // without reposting the notification.
        switch (_playable.getPlayDelegate().getPlayState()) {
        case PLAYING:
            _remoteView.setImageViewResource(R.id.audioPlayPause, R.drawable.ic_pause);
            break;

        case PAUSED:
            _remoteView.setImageViewResource(R.id.audioPlayPause, R.drawable.ic_play);
            break;

        case RESET:
            stopSelf();
            return;
        }

        startForeground(NOTIFICATION_ID, _builder.build());

    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent.
        final String action = intent != null ? intent.getAction() : null;

        // Ensure we have the latest playable.
        updatePlayable();

        // A null intent or an unknown action only refreshes the notification.
        if (_playable != null) {
            IPlayable playDelegate = _playable.getPlayDelegate();
            // Toggle flips between playing and paused, and stops the service once the playable has
            // been reset.
            if (TOGGLE_BACKGROUND_AUDIO.equals(action)) {
                switch (playDelegate.getPlayState()) {
                case PAUSED:
                    playDelegate.play();
                    break;

                case PLAYING:
                    playDelegate.pause();
                    break;

                case RESET:
                    stopSelf();
                    break;
                }
            } else if (PLAY_BACKGROUND_AUDIO.equals(action)) {
                playDelegate.play();
            } else if (PAUSE_BACKGROUND_AUDIO.equals(action)) {
                playDelegate.pause();
            } else if (UPDATE_BACKGROUND_AUDIO_NOTIFICATION.equals(action)) {
                updatePlayState();
            } else if (STOP_BACKGROUND_AUDIO.equals(action)) {
                // Clearing the manager's background playable keeps updatePlayable from finding
                // this playable again on later start commands.
                playDelegate.reset();
                _mediaPlaybackManager.setBackgroundAudioPlayable(null);
                stopSelf();
            }
        }

        // START_STICKY lets the system recreate the service after it is killed; the restarted call
        // only refreshes the notification.
        return START_STICKY;
    }
}
