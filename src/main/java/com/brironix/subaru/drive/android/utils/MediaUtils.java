/*
 * Wraps the platform AudioManager for media-button and lock-screen transport control, hands out
 * MediaPlayer instances and starts the background audio service. One AudioManager is taken from
 * the application context when the object is built, and every method shares it. Callers register a
 * receiver and keep the RemoteControlClient that registerRemoteControlClient returns. They later
 * pass that same client to unregisterRemoteControlClient.
 */
package com.brironix.subaru.drive.android.utils;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.content.overlays.AudioPlayable;
import com.brironix.subaru.drive.android.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaUtils {
    @Inject public MediaUtils() { }

    private final AudioManager _audioManager
        = (AudioManager)MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);

    /**
     * Registers the given receiver's class as the media button event receiver.
     * @param mediaButtonEventReceiverClass
     */
    public void registerMediaButtonEventReceiver(BroadcastReceiver mediaButtonEventReceiverClass) {
        // Only the app package and the receiver's runtime class name go into the component, so the
        // instance passed in is used just for its class name.
        ComponentName mediaButtonReceiver = new ComponentName(MainApplication.getAppContext().getPackageName()
                                                            , mediaButtonEventReceiverClass.getClass().getName());
        _audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
    }

    /**
     * Calls registerMediaButtonEventReceiver and registers a remote control client with its transport
     * controls (play/pause/stop).
     * @param mediaButtonEventReceiverClass
     * @return a RemoteControlClient
     */
    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver mediaButtonEventReceiverClass) {
        //register the MediaButtonBroadcastReceiver with the AudioManager
        registerMediaButtonEventReceiver(mediaButtonEventReceiverClass);

        //set up a remote control client
        ComponentName mediaButtonReceiver = new ComponentName(MainApplication.getAppContext().getPackageName()
                , mediaButtonEventReceiverClass.getClass().getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiver);
        // Request code 0 and flags 0 mean a later call for the same receiver class matches the
        // existing PendingIntent and reuses it instead of creating a distinct one.
        PendingIntent mediaPendingIntent
                = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, mediaButtonIntent, 0);
        RemoteControlClient remoteControlClient = new RemoteControlClient(mediaPendingIntent);
        _audioManager.registerRemoteControlClient(remoteControlClient);

        //specify the media transport controls that you wish to receive
        remoteControlClient.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                        | RemoteControlClient.FLAG_KEY_MEDIA_STOP);

        // The caller owns the returned client and must keep it to pass to
        // unregisterRemoteControlClient.
        return remoteControlClient;
    }

    @SuppressLint("NewApi")
    public void unregisterRemoteControlClient(RemoteControlClient remoteControlClient) {
        // Removes only the client; the media button receiver registered alongside it is left
        // registered with the AudioManager.
        _audioManager.unregisterRemoteControlClient(remoteControlClient);
    }

    public AudioManager getAudioManager() {
        return _audioManager;
    }

    public MediaPlayer getMediaPlayer() {
        // Each call returns a new, unprepared player, which the caller must configure and release.
        return new MediaPlayer();
    }

    public void startBackgroundAudioService(AudioPlayable audio, String action) {
        Intent musicPlayIntent = new Intent(action);
        // String.valueOf turns a null uri into the text "null" rather than failing; the uri
        // travels as text under the playable_uri key.
        musicPlayIntent.putExtra("playable_uri", String.valueOf(audio.getAudioOverlay().uri));
        // The target is set by explicit package and class name, so the action string alone does
        // not choose the service.
        musicPlayIntent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        MainApplication.getAppContext().startService(musicPlayIntent);
    }
}
