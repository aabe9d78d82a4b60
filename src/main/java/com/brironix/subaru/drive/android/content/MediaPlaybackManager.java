/*
 * Coordinates two audio slots: a foreground focus playable and a background AudioPlayable that can
 * keep playing across articles. Setting either slot to a new value stops its previous holder, and
 * when the new value is non-null it stops the other slot too. The background playable is mirrored
 * to a RemoteControlClient and to a background audio service through MediaUtils, and a play-state
 * listener keeps both in step. As a BroadcastReceiver it pauses audio when output becomes noisy
 * and turns media button presses into service commands. A handler on the activity paused signal
 * pauses focus content when a FolioActivity pauses.
 */
package com.brironix.subaru.drive.android.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.content.delegates.IPlayable;
import com.brironix.subaru.drive.android.content.overlays.AudioPlayable;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.AudioOverlay;
import com.brironix.subaru.drive.android.folioview.FolioActivity;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.ActivityLifecycleService;
import com.brironix.subaru.drive.android.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Used to keep track of audio playback
 * while you visit one article after the next
 * with audio playing throughout.
 */

@Singleton
public class MediaPlaybackManager extends BroadcastReceiver {

    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject MediaUtils _mediaUtils;

    /**
     * Static, so the background playable is held at class level. stopPlayables pauses and releases
     * it but never clears it.
     */
    private static AudioPlayable _backgroundAudioPlayable = null;
    private IPlayableContent _foregroundPlayable = null;

    private RemoteControlClient _backgroundAudioRemoteControlClient = null;

    @Inject
    public MediaPlaybackManager(){
        // Self-injection is skipped when no application exists, which leaves both injected fields
        // null until something such as the adapter's injectMembers sets them.
        if(MainApplication.getApplication() != null) {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        if(_activityLifecycleService != null
                && _activityLifecycleService.getActivityPausedSignal() != null) {

            // Field initialisers run before this constructor body, so the handler added here is
            // already non-null.
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        }
    }

    private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener() {

        @Override
        public void onPlayStateChange(IPlayableContent playable, IPlayable.PlayState newState) {
            // Events from any playable other than the current background one are ignored. The
            // update command re-sends the playable to the background audio service. Every state
            // other than PLAYING is reported to the remote control as paused.
            if (_backgroundAudioPlayable == playable) {
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");
                if (_backgroundAudioRemoteControlClient != null) {
                    _backgroundAudioRemoteControlClient.setPlaybackState(newState == IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
                }
            }
        }
    };

    public void setFocusContent(final IPlayableContent content){
        // A repeated call with the same content does nothing. Otherwise the old focus content is
        // always paused, released and cleared. Background audio is stopped only when the new
        // content is non-null, so clearing focus leaves background audio running.
        if(_foregroundPlayable != content){
            stopPlayables(content != null, true);
            _foregroundPlayable = content;
        }
    }

    public void setBackgroundAudioPlayable(final AudioPlayable audioPlayable) {

        if(_backgroundAudioPlayable != audioPlayable){
            // Mirror of setFocusContent: the old background playable is always stopped, and the
            // focus content only when a new background playable is being set.
            stopPlayables(true, audioPlayable != null);

            if(_backgroundAudioPlayable != null) {
                    _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
            }

            _backgroundAudioPlayable = audioPlayable;

            if(_backgroundAudioPlayable != null) {
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);

                // Calling the listener by hand pushes the new playable's current state to the
                // notification and remote control without waiting for its first change.
                _backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
            }
        }

        // This block runs even when the playable did not change, so a repeated call registers the
        // remote control client again and rewrites its metadata.
        if (_backgroundAudioPlayable != null) {
            _backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);

            final String displaySubtext = _backgroundAudioPlayable.getDisplaySubtext();

            // Update the remote controls
            _backgroundAudioRemoteControlClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
                    .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, displaySubtext)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, displaySubtext)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, displaySubtext)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration())
                    .apply();

            _backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }
        else if (_backgroundAudioRemoteControlClient != null) {
            _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
            _backgroundAudioRemoteControlClient = null;
        }
    }

    private void stopPlayables(boolean stopBackgroundAudio, boolean stopFocusContent){
        if(_backgroundAudioPlayable != null && stopBackgroundAudio){
            _backgroundAudioPlayable.getPlayDelegate().pause();
            _backgroundAudioPlayable.getPlayDelegate().release();
        }
        if(_foregroundPlayable != null && stopFocusContent){
            _foregroundPlayable.getPlayDelegate().pause();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    public IPlayableContent getFocusContent() {
        return _foregroundPlayable;
    }

    public AudioPlayable getBackgroundAudioPlayable() {
        return _backgroundAudioPlayable;
    }

    public void onFocusArticleChanged() {
        if(_foregroundPlayable != null){
            // Unlike the other stop paths, this one resets the focus content rather than pausing
            // it before release, and it leaves background audio untouched.
            _foregroundPlayable.getPlayDelegate().reset();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The key event is read for every broadcast but is used only in the media button branch.
        final KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            // Only focus content that is an AudioPlayable is paused; other focus content keeps its
            // state.
            if (_foregroundPlayable instanceof AudioPlayable) {
                IPlayable _playable = _foregroundPlayable.getPlayDelegate();
                AudioOverlay audioOverlay = ((AudioPlayable) _foregroundPlayable).getAudioOverlay();

                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", audioOverlay.id);
                _playable.pause();
            }

            if (_backgroundAudioPlayable != null) {
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);

                _backgroundAudioPlayable.getPlayDelegate().pause();
            }
        }
        else if(Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            // Media buttons are ignored unless background audio is set.
            if (_backgroundAudioPlayable == null) {
                return;
            }

            // Each press delivers both a down and an up event, so acting only on ACTION_UP handles
            // each press once.
            if (event.getAction() != KeyEvent.ACTION_UP) {
                return;
            }

            // Headset hook and play/pause both toggle. Any other key leaves command null, and
            // nothing is sent.
            String command = null;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    command = "STOP_BACKGROUND_AUDIO";
                    break;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    command = "TOGGLE_BACKGROUND_AUDIO";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    command = "PLAY_BACKGROUND_AUDIO";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    command = "PAUSE_BACKGROUND_AUDIO";
                    break;
                default:
                    break;
            }

            if (command != null) {
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, command);
            }
        }
    }

    public void informOfArchive(Folio folio) {
        stopBackgroundAudio(folio);
    }

    public void informOfDownloadCancellation(Folio folio) {
        stopBackgroundAudio(folio);
    }

    private void stopBackgroundAudio(Folio folio) {
        // The folio is matched by reference. Only a stop command is sent to the service; the
        // background field itself is not cleared here.
        if (_backgroundAudioPlayable != null && _backgroundAudioPlayable.getArticle().getFolio() == folio) {
            _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "STOP_BACKGROUND_AUDIO");
        }
    }

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(final Activity activity) {
            // Pauses of other activities are ignored. The focus reference is cleared only when the
            // activity is finishing, so after a pause that is not a finish, the released content
            // remains the focus content.
            if(activity instanceof FolioActivity) {
                if(_foregroundPlayable != null){
                    _foregroundPlayable.getPlayDelegate().pause();
                    _foregroundPlayable.getPlayDelegate().release();

                    if(activity.isFinishing()){
                        _foregroundPlayable = null;
                    }
                 }
            }
        }
    };
}
