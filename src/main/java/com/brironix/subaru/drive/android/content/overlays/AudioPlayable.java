/*
 * Plays the audio of a single overlay through a MediaPlayer and reports its start and stop to an
 * analytics tracker. Playback commands arrive through the anonymous ContentPlayDelegate, which
 * creates the player and prepares it asynchronously on the first play(). The onPrepared,
 * onCompletion and onAudioFocusChange callbacks feed player and system events back into that same
 * delegate. The delegate, the progress runnable and the callbacks share _mediaPlayer,
 * _isMediaPlayerPrepared and _seekProgress, so release() keeps the position for the next prepare
 * while reset() zeroes it. The delegate's play, pause, release and reset must be called on the
 * main thread.
 */
package com.brironix.subaru.drive.android.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.analytics.overlays.OverlayTracker;
import com.brironix.subaru.drive.android.content.IPlayableContent;
import com.brironix.subaru.drive.android.content.MediaPlaybackManager;
import com.brironix.subaru.drive.android.content.delegates.ContentPlayDelegate;
import com.brironix.subaru.drive.android.content.delegates.IPlayable;
import com.brironix.subaru.drive.android.content.overlays.binding.IOverlayActionTarget;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.AudioOverlay;
import com.brironix.subaru.drive.android.foliomodel.OnEventOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.OverlayAction;
import com.brironix.subaru.drive.android.foliomodel.PauseOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.StartOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.StopOverlayAction;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.utils.MediaUtils;
import com.brironix.subaru.drive.android.utils.concurrent.CalledFromWrongThreadException;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

public class AudioPlayable implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, IPlayableContent, IOverlayActionTarget {

    /**
     * Divides the duration in onPrepared to shorten the progress update interval; a value of zero
     * or less leaves the interval at its default.
     */
    private final int _pauseAssetCount;
    private final OverlayTracker _tracker;
    private final ThreadUtils _threadUtils;
    private final MediaUtils _mediaUtils;
    private final AudioManager _audioManager;
    private final MediaPlaybackManager _mediaPlaybackManager;
    private final Article _article;
    private final AudioOverlay _audioOverlay;
    private final IPlayable _playDelegate;
    private MediaPlayer _mediaPlayer = null;
    /**
     * Last known playback position in milliseconds; release() stores the player's position here
     * and onPrepared seeks back to it, so a play after a release resumes, while reset() sets it to
     * 0.
     */
    private int _seekProgress = 0;
    /**
     * Duration in milliseconds reported by the prepared player; it stays 0 until the first
     * onPrepared.
     */
    private int _duration = 0;
    /**
     * Set only when requestAudioFocus is granted, so abandonFocus gives up focus at most once per
     * grant.
     */
    private boolean _hasDeviceAudioFocus = false;
    /**
     * True from onPrepared until the next release or reset; the progress runnable and changeVolume
     * touch the player only while it is set.
     */
    private boolean _isMediaPlayerPrepared = false;
    private ProgressListener _progressListener = null;
    /**
     * Delay in milliseconds between progress callbacks while playing; onPrepared may lower it. For
     * example, a 10000 ms track with _pauseAssetCount 20 gives 10000 / 20 / 2 = 250, and min(314,
     * 250) = 250.
     */
    private int _progressUpdateInterval = 314;
    /**
     * Reports progress to the listener and reposts itself every _progressUpdateInterval ms while
     * the player is playing, so the loop ends on its own once playback pauses or stops.
     */
    private final Runnable _progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (_progressListener != null) {
                if (_mediaPlayer != null && _isMediaPlayerPrepared) {
                    boolean isPlaying = false;
                    // If the player throws IllegalStateException, isPlaying stays false and the
                    // last stored _seekProgress is reported, which also ends the repost loop.
                    try {
                        isPlaying = _mediaPlayer.isPlaying();
                        _seekProgress = _mediaPlayer.getCurrentPosition();
                    } catch (IllegalStateException e) {
                    }
                    _progressListener.onProgress(isPlaying, _seekProgress, _duration);

                    if (isPlaying) {
                        _threadUtils.postOnUiThread(this, _progressUpdateInterval, true);
                    }
                } else {
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }
            }

            // Runs even without a listener, so the tick that finds playback ended reports a stop
            // to the tracker.
            if (_mediaPlayer == null || !_mediaPlayer.isPlaying()) {
                _tracker.trackStop();
            }
        }
    };

    public AudioPlayable(final Article article, final AudioOverlay overlay, final int pauseAssetCount, final OverlayTracker overlayTracker, final ThreadUtils threadUtils,
            final MediaUtils mediaUtils, final MediaPlaybackManager mediaPlaybackManager) {
        _pauseAssetCount = pauseAssetCount;
        _tracker = overlayTracker;
        _threadUtils = threadUtils;
        _mediaUtils = mediaUtils;
        _audioManager = _mediaUtils.getAudioManager();
        _mediaPlaybackManager = mediaPlaybackManager;
        _article = article;
        _audioOverlay = overlay;
        // Wraps the base delegate: each override first lets super decide whether the state change
        // is accepted, and only then acts on the MediaPlayer.
        _playDelegate = new ContentPlayDelegate(this) {

            @Override
            public boolean play() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call play() on main thread");
                }

                boolean result = true;
                if (super.play()) {
                    _tracker.trackStart(false);
                    // The first play creates the player, registers this playable with the playback
                    // manager and prepares asynchronously; playback itself starts in onPrepared if
                    // the delegate is still PLAYING.
                    if (_mediaPlayer == null) {
                        try {
                            DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s",
                                    _audioOverlay.continuePlayingInBackground, _audioOverlay.id);
                            // Background overlays are handed to the manager as the background
                            // playable; all others become the focus content.
                            if (_audioOverlay.continuePlayingInBackground) {
                                _mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
                            } else {
                                _mediaPlaybackManager.setFocusContent(AudioPlayable.this);
                            }

                            _mediaPlayer = _mediaUtils.getMediaPlayer();
                            _mediaPlayer.setOnCompletionListener(AudioPlayable.this);
                            _mediaPlayer.setOnErrorListener(AudioPlayable.this);
                            _mediaPlayer.setOnPreparedListener(AudioPlayable.this);
                            _mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
                            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // prepareAsync returns at once; until onPrepared runs, a further
                            // play() falls through both branches and does nothing, because the
                            // player is not null but not yet prepared.
                            _mediaPlayer.prepareAsync();
                        } catch (Exception e) {
                            DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);
                            // These are the delegate's own reset and release, which zero the
                            // position and drop the half-built player so the next play() starts
                            // over.
                            reset();
                            release();
                        }
                    } else if (_isMediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
                        gainFocusAndStartPlaying();
                    }
                } else {
                    result = false;
                }

                return result;
            }

            @Override
            public boolean pause() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call pause() on main thread");
                }

                boolean result = true;
                // The tracker is told of a stop whenever the delegate accepts the pause, even if
                // the player was not playing or is null.
                if (super.pause()) {
                    if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                        DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
                        _mediaPlayer.pause();
                    }

                    _tracker.trackStop();
                } else {
                    result = false;
                }

                return result;
            }

            @Override
            public void release() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call release() on main thread");
                }

                super.release();

                if (_mediaPlayer != null) {
                    DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);

                    // The listener gets the position stored before this release, reported as not
                    // playing; the fresh position is read just after.
                    if (_progressListener != null) {
                        _progressListener.onProgress(false, _seekProgress, _duration);
                    }

                    // Saving the position before release lets the next play() resume here, since
                    // onPrepared seeks to _seekProgress.
                    _seekProgress = _mediaPlayer.getCurrentPosition();
                    _mediaPlayer.release();
                    _mediaPlayer = null;
                    _isMediaPlayerPrepared = false;

                    abandonFocus();
                }
            }

            @Override
            public boolean reset() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call reset() on main thread");
                }

                // The position is zeroed and reported before super.reset() is asked, so even a
                // refused reset rewinds the stored position.
                _seekProgress = 0;
                if (_progressListener != null) {
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }
                boolean result = true;
                if (super.reset()) {
                    DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);
                    // The player is released directly rather than through release(), so the
                    // current position is not copied back over the zero just set.
                    if (_mediaPlayer != null) {
                        _mediaPlayer.release();
                        _mediaPlayer = null;
                        _isMediaPlayerPrepared = false;

                        abandonFocus();
                    }
                } else {
                    result = false;
                }

                return result;
            }

            @Override
            public boolean changeVolume(float volume) {
                boolean result = true;
                if (super.changeVolume(volume)) {
                    // An unprepared player gets the volume later, when onPrepared reads it back
                    // from the delegate.
                    if (_mediaPlayer != null && _isMediaPlayerPrepared) {
                        _mediaPlayer.setVolume(volume, volume);
                    }
                } else {
                    result = false;
                }

                return result;
            }
        };
    }

    /**
     * Posting the runnable at once gives a new listener an immediate update; a null listener stops
     * future callbacks.
     */
    public void setProgressListener(ProgressListener listener) {
        _progressListener = listener;
        if (_progressListener != null) {
            _threadUtils.postOnUiThread(_progressRunnable, 0, true);
        }
    }

    /**
     * @return the audioOverlay
     */
    public AudioOverlay getAudioOverlay() {
        return _audioOverlay;
    }

    /**
     * @return the article
     */
    public Article getArticle() {
        return _article;
    }

    private void gainFocusAndStartPlaying() {
        DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);
        // Playback starts only if the system grants focus for STREAM_MUSIC; the progress loop is
        // restarted because it ends whenever playback stops.
        if (_audioManager.requestAudioFocus(AudioPlayable.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            _hasDeviceAudioFocus = true;
            _mediaPlayer.start();

            if (_progressListener != null) {
                _threadUtils.postOnUiThread(_progressRunnable, 0, true);
            }
        } else {
            // A refused request moves the delegate to paused, which also reports a stop to the
            // tracker.
            _playDelegate.pause();
        }
    }

    private void abandonFocus() {
        if (_hasDeviceAudioFocus) {
            // Only abandon focus if we already have it.
            _hasDeviceAudioFocus = false;
            _audioManager.abandonAudioFocus(AudioPlayable.this);
        }
    }

    /**
     * @return the _tracker
     */
    public OverlayTracker getTracker() {
        return _tracker;
    }

    /**
     * @return the displayTitle
     */
    public String getDisplayTitle() {
        String displayContent = _article.getTitle();
        // A null or blank article title falls back to the overlay id, and the result is trimmed.
        if (displayContent == null || displayContent.trim().isEmpty()) {
            displayContent = _audioOverlay.id;
        }
        return displayContent.trim();
    }

    /**
     * @return the displaySubtext
     */
    public String getDisplaySubtext() {
        String displayContent = null;
        final Folio folio = _article.getFolio();
        if (folio != null) {
            displayContent = folio.getFolioNumber();
            // Prefers the folio number, then the magazine title, and gives an empty string when
            // there is no folio or neither value is set.
            if (displayContent == null || displayContent.trim().isEmpty()) {
                displayContent = folio.getMagazineTitle();
            }
        }
        if (displayContent == null) {
            displayContent = "";
        }
        return displayContent.trim();
    }

    /**
     * @return the duration
     */
    public int getDuration() {
        return _duration;
    }

    /**
     * @return the seekProgress
     */
    public int getProgress() {
        return _seekProgress;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type eventBinding) {
        // Start plays, Pause pauses, and Stop resets and then releases, which discards the player
        // and leaves the position at 0; any other action is ignored.
        if (action instanceof StartOverlayAction) {
            _playDelegate.play();
        } else if (action instanceof PauseOverlayAction) {
            _playDelegate.pause();
        } else if (action instanceof StopOverlayAction) {
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player other than the current one, such as one already released and
        // replaced, are ignored.
        if (mp != null && _mediaPlayer == mp) {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);
            _isMediaPlayerPrepared = true;
            _duration = _mediaPlayer.getDuration();
            // Both values must be positive, which also keeps the division away from a zero
            // divisor; for example, 60000 ms with a count of 4 gives 7500, so the default of 314
            // stays.
            if (_duration > 0 && _pauseAssetCount > 0) {
                _progressUpdateInterval = Math.min(314, _duration / _pauseAssetCount / 2);
            }
            // Restores the position saved by release(), or 0 after a reset, and applies the
            // delegate's current volume to both channels.
            _mediaPlayer.seekTo(_seekProgress);
            _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());
            // If the delegate was paused or reset while the player was preparing, the player stays
            // prepared but silent until the next play().
            switch (_playDelegate.getPlayState()) {
            case PLAYING:
                gainFocusAndStartPlaying();
                break;

            case PAUSED:
            case RESET:
            default:
                break;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        // Resetting before releasing means release() finds no player and the stored position stays
        // 0, so the next play starts from the beginning.
        if (mp != null && _mediaPlayer == mp) {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
            _tracker.trackStop();
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
     */
    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)", what, extra, _audioOverlay.id);
        // Returning false lets MediaPlayer follow up with onCompletion, which resets and releases
        // this playable.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.media.AudioManager.OnAudioFocusChangeListener#onAudioFocusChange(int)
     */
    @Override
    public void onAudioFocusChange(final int focusChange) {
        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            // Lost focus for a short time, but it's ok to keep playing
            // at an attenuated level
            DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _audioOverlay.id);
            _playDelegate.changeVolume(0.2f);
            break;

        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // Lost focus for a short time, but we have to stop
            // playback. We don't release the media player because playback
            // is likely to resume
            DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);
            _playDelegate.pause();
            break;

        case AudioManager.AUDIOFOCUS_LOSS:
            // Lost focus for an unbounded amount of time: stop playback and
            // release media player
            DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);
            // Pausing before releasing keeps the current position, which release() stores for a
            // later play(); release() also abandons focus.
            _playDelegate.pause();
            _playDelegate.release();
            break;

        case AudioManager.AUDIOFOCUS_GAIN:
            // Gained focus after loss of focus that lowered volume.
            // Restore volume back to normal.
            DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);
            _playDelegate.changeVolume(1.0f);
            break;

        default:
            DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
            break;
        }
    }

    /**
     * Classes interested in knowing when the progress changes should implement this interface
     * and register with this class.
     */
    public static interface ProgressListener {

        /**
         * Will be called when the progress or duration changes for this asset
         * 
         * @param isPlaying True if the player is playing, otherwise false;
         * @param progress The current progress. 0 if no audio data was sent to the engine yet.
         * @param duration The duration of the media in milliseconds.
         */
        public void onProgress(final boolean isPlaying, final int progress, final int duration);
    }
}
