/*
 * Hosts a TextureView and a MediaPlayer and moves them through four states. prepare() adds the
 * texture view, the surface callback builds the player and starts asynchronous preparation,
 * onPrepared moves to READY (and plays if play() was called early), and unprepare() or close()
 * release the player. The last known position is kept in _seekProgress, so a player rebuilt after
 * unprepare() seeks back to where the old one stopped. A snapshot taken before release is drawn
 * over the texture until playback resumes. Measure and layout letterbox the texture to the video's
 * aspect ratio, and audio focus is requested on play and given up on pause.
 */
package com.brironix.subaru.drive.android.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A GUI component that manages playback of videos.
 */
public class CustomVideoView extends ViewGroup implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener {
    /**
     * Listener that will fire when the video view is ready to be played.
     */
    public interface OnReadyListener {
        /**
         * Called whenever the video view is ready to be played.
         *
         * @see CustomVideoView#play()
         */
        void onReady();
    }

    /**
     * Listener that will fire when the video view has finished playing.
     */
    public interface OnFinishedListener {
        /**
         * Called whenever the video view has finished playing.
         */
        void onFinishedPlaying();
    }

    /**
     * Listener that will fire when the video view's playing state has changed.
     */
    public interface OnPlayStateChangeListener {
        /**
         * @see #onPlayStateChange(Playing)
         */
        enum Playing {YES, NO}

        /**
         * Called whenever the play state of the video view has changed.
         */
        void onPlayStateChange(Playing newState);
    }

    /**
     * Listener that will fire when the video view's progress has changed.
     */
    public interface OnProgressListener {
        /**
         * Called roughly every 300 milliseconds while the video view (and therefore the video) is playing.
         */
        void onProgress(int progress);
    }

    /**
     * Listener that will fire when the video view's internal Android MediaPlayer has signalled an error.
     */
    public interface OnErrorListener {
        /**
         * Called whenever the video view's internal Android MediaPlayer has signalled an error.
         */
        void onError(MediaPlayer mp, int what, int extra);
    }

    /**
     * UNPREPARED holds after construction, unprepare(), close() or a failed player setup;
     * PREPARING means prepare() ran but the player has not reported ready; isPrepared() treats
     * READY and PLAYING as prepared.
     */
    public enum State {UNPREPARED, PREPARING, READY, PLAYING}

    /**
     * Filled by the application graph's inject call in the constructor and used there to create
     * the media-player signal.
     */
    @Inject
    SignalFactory _signalFactory;

    /**
     * Exists only between createMediaPlayer and unprepare() or close(); uses elsewhere are guarded
     * by isPrepared() or a null check.
     */
    private MediaPlayer _mediaPlayer = null;
    private TextureView _textureView = null;
    private Uri _dataUri = null;
    private Dimension _size = null;
    private State _state = null;
    /**
     * Position in milliseconds that a newly prepared player seeks to, and the value getProgress()
     * reports while not prepared; updateProgress() refreshes it from the player, so it also holds
     * the last reported position.
     */
    private int _seekProgress = 0;
    /**
     * Set when play() is called before preparation finishes; onPrepared consumes it to start
     * playback, while pause() and a failed player setup clear it.
     */
    private AtomicBoolean _needsPlayOnPrepared = new AtomicBoolean(false);
    /**
     * Native video size, read once from a prepared player and then kept; nothing in this class
     * resets it.
     */
    private Dimension _videoDimensions = null;
    /**
     * Last duration read from a prepared player, returned by getDuration() while unprepared; 0
     * until the first prepared read.
     */
    private int _videoDuration = 0;
    /**
     * Dispatched with this view just before each new MediaPlayer is built, and exposed in the
     * package through getCreatingMediaPlayerSignal().
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;

    @Inject
    MediaUtils _mediaUtils;
    private final AudioManager _audioManager;
    /**
     * Becomes true once a prepared media has an audio track, or always on API level 15 and below;
     * play() and pause() touch audio focus only when it is set, and nothing here sets it back to
     * false.
     */
    private boolean _shouldRequestAudioFocus;
    /**
     * Last frame captured by unprepare(), drawn over the texture view by dispatchDraw until
     * play(), onPrepared or close() recycles it.
     */
    private Bitmap _screenshot = null;
    /**
     * Reused destination rectangle, so dispatchDraw allocates none per frame.
     */
    private final Rect _screenshotCanvasRect = new Rect(0,0,0,0);

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Injection must run first, because the next two lines read the injected _signalFactory
        // and _mediaUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _creatingMediaPlayerSignal = _signalFactory.createSignal();
        _audioManager = _mediaUtils.getAudioManager();

        // The listener lists are still null at this point; going from null to UNPREPARED involves
        // no PLAYING state, so setState notifies nobody and never touches them.
        setState(State.UNPREPARED);
        _dataUri = Uri.parse("");
        _size = Dimension.NULL;

        _readyListeners = new ArrayList<>();
        _finishedListeners = new ArrayList<>();
        _progressListeners = new ArrayList<>();
        _errorListeners = new ArrayList<>();
        _playStateChangeListeners = new ArrayList<>();

        /* disable sound effects such as "dploott" when using controls */
        setSoundEffectsEnabled(false);
    }

    /**
     * Makes all underlying playable resources available for play.
     */
    public void prepare() {
        // Acts only from UNPREPARED, so repeated calls while preparing or prepared do nothing.
        if (_state == State.UNPREPARED) {
            setState(State.PREPARING);

            // The texture view is built once and kept across unprepare(); its player is created by
            // onSurfaceTextureAvailable once the surface exists.
            if (_textureView == null) {
                ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                _textureView = new TextureView(this.getContext());
                _textureView.setLayoutParams(layoutParams);
                _textureView.setSurfaceTextureListener(this);

                // A tiny scale so that the texture view gets its size recomputed.
                _textureView.setScaleX(1.00001f);

                addView(_textureView);
            }
            else {
                // Reuses the existing texture view. Its SurfaceTexture may still be null, in which
                // case createMediaPlayer returns, the state stays PREPARING and the availability
                // callback builds the player later.
                createMediaPlayer(_textureView.getSurfaceTexture());
            }
        }
    }

    /**
     * Makes all underlying playable resources available to be freed.
     */
    public void unprepare() {
        // Stores the current position in _seekProgress before the player is released, so the next
        // onPrepared seeks back to it; progress listeners get one last call.
        updateProgress();

        if (_mediaPlayer != null) {
            // The snapshot is taken only above API level 17 and while the surface is available; a
            // failure is logged and the teardown continues. dispatchDraw then shows this frame
            // instead of an empty texture.
            if (android.os.Build.VERSION.SDK_INT > 17) {
                if (_textureView.isAvailable()) {
                    try {
                        _screenshot = _textureView.getBitmap();
                    } catch (Throwable e) {
                        DpsLog.e(DpsLogCategory.VIDEO, e, "Failed to generate a video snapshot. This may result in a black screen.");
                    }
                }
            }

            _mediaPlayer.release();
            _mediaPlayer = null;
        }

        // Leaving PLAYING this way sends NO to play-state listeners.
        setState(State.UNPREPARED);
    }

    /**
     * Complete whatever cleanup is needed now that this view is ending its useful life.
     */
    public void close() {
        if (_mediaPlayer != null) {
            if(_state != State.UNPREPARED) {
                _mediaPlayer.release();
            }
            _mediaPlayer = null;
        }

        if(_screenshot != null) {
            _screenshot.recycle();
            _screenshot = null;
        }

        // Removing the texture view means a later prepare() builds a new one and waits for its
        // surface.
        if (_textureView != null)
        {
            _textureView.setKeepScreenOn(false);
            removeView(_textureView);
            _textureView = null;
        }

        setState(State.UNPREPARED);
    }

    /**
     * Instructs the video view to play back the content.
     */
    public void play() {
        // Before preparation, the request is recorded and preparation starts if idle; onPrepared
        // calls play() again once READY.
        if (!isPrepared()) {
            _needsPlayOnPrepared.set(true);

            if(_state != CustomVideoView.State.UNPREPARED) {
                // It's been preparing, but not prepared, so we don't need to call 'prepare' again.
                return;
            }

            // After prepare() from UNPREPARED, _textureView exists, so the keep-screen-on call
            // after the if/else can use it.
            prepare();
        }
        else {
            // Returns before keep-screen-on and the progress post, so calling play() while PLAYING
            // does not start a second polling loop.
            if (_state == CustomVideoView.State.PLAYING) {
                return;
            }

            // The snapshot is no longer needed once live frames are shown.
            if (_screenshot != null) {
                _screenshot.recycle();
                _screenshot = null;
            }

            // Focus is requested only for media with audio and only when not already held; the
            // volume is set to full whatever the request returns.
            if (!_hasDeviceAudioFocus && _shouldRequestAudioFocus) {
                int result = _audioManager.requestAudioFocus(_onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    _hasDeviceAudioFocus = true;
                }
                else {
                    DpsLog.e(DpsLogCategory.AUDIO, "Request for audio focus refused. %s", _dataUri);
                }

                _mediaPlayer.setVolume(1, 1);
            }
            else {
                DpsLog.i(DpsLogCategory.AUDIO, "Audio focus NOT requested. Either we already have audio focus (%s) or the video does not have an audio track (%s). %s",
                        _hasDeviceAudioFocus, _shouldRequestAudioFocus, _dataUri);
            }

            _mediaPlayer.start();
            setState(State.PLAYING);
        }

        // A progress run queued here while still preparing stops after one call, because
        // sendProgressUpdate reposts only while PLAYING.
        _textureView.setKeepScreenOn(true);
        postDelayed(_progressUpdate, 300);
    }

    /**
     * Instructs the video view to pause playback of the content. Playback may be resumed from this point.
     */
    public void pause() {
        // Cancels any play() still waiting on preparation.
        _needsPlayOnPrepared.set(false);

        // When not playing, only the audio focus part below has any effect.
        if ((_state == State.PLAYING) && (_mediaPlayer != null)) {
            _mediaPlayer.pause();
            _textureView.setKeepScreenOn(false);
            setState(State.READY);
        }

        // Focus is abandoned whenever the media has audio, even if it was never granted;
        // _hasDeviceAudioFocus drops only when focus was held and the abandon was granted, so a
        // failed abandon leaves it true and play() will not request again.
        if (_shouldRequestAudioFocus) {
            int result = _audioManager.abandonAudioFocus(_onAudioFocusChangeListener);

            if (_hasDeviceAudioFocus) {
                switch (result) {
                    case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                        DpsLog.v(DpsLogCategory.AUDIO, "Just abandoned audio focus. %s", _dataUri);
                        _hasDeviceAudioFocus = false;
                        break;

                    case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                        DpsLog.e(DpsLogCategory.AUDIO, "Unable to abandon audio focus. %s", _dataUri);
                        break;

                    default:
                        DpsLog.e(DpsLogCategory.AUDIO, "Unexpected abandonAudioFocus response: %d. %s", result, _dataUri);
                        break;
                }
            }
        }
    }

    /**
     * Seeks the video progress to the specified time in milliseconds.
     *
     * @param milliseconds Time to seek progress to.
     * @param prepareIfDelayed If 'true' instructs the video view to prepare playback (if not already) if seeking would be delayed
     *                         until prepared.
     */
    public void seekTo(int milliseconds, boolean prepareIfDelayed) {
        // Stored first so the target survives until preparation: onPrepared seeks to _seekProgress
        // and getProgress() reports it meanwhile. While PREPARING the value is only stored.
        _seekProgress = milliseconds;

        if (!isPrepared()) {
            if((_state == State.UNPREPARED) && (prepareIfDelayed)) {
                prepare();
            }
        }
        else {
            // The post sends one progress update so listeners see the new position even when
            // paused; it repeats only while PLAYING.
            _mediaPlayer.seekTo(milliseconds);
            post(_progressUpdate);
        }
    }

    public void addOnReadyListener(OnReadyListener listener) {
        _readyListeners.add(listener);
    }

    public void addOnFinishedListener(OnFinishedListener listener) {
        _finishedListeners.add(listener);
    }

    public void addOnProgressListener(OnProgressListener listener) {
        _progressListeners.add(listener);
    }

    public void addOnErrorListener(OnErrorListener listener) {
        _errorListeners.add(listener);
    }

    public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateChangeListeners.add(listener);
    }

    public void removeOnReadyListener(OnReadyListener listener) {
        _readyListeners.remove(listener);
    }

    public void removeOnProgressListener(OnProgressListener listener) {
        _progressListeners.remove(listener);
    }

    public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateChangeListeners.remove(listener);
    }

    /**
     * Falls back to the stored position until prepared; for example, seekTo(5000, false) while
     * UNPREPARED makes this return 5000.
     */
    public int getProgress() {
        if (!isPrepared() || (_mediaPlayer == null)) {
            return _seekProgress;
        }
        else {
            return _mediaPlayer.getCurrentPosition();
        }
    }

    public Uri getDataUri() {
        return _dataUri;
    }

    public Dimension getDisplayedVideoSize() {
        return _size;
    }

    public State getState() {
        return _state;
    }

    /**
     * Refreshes the cached duration while prepared, so the last known value is still returned
     * after unprepare().
     */
    public int getDuration() {
        if(isPrepared()) {
            _videoDuration = _mediaPlayer.getDuration();
        }
        return _videoDuration;
    }

    public void setDataUri(Uri uri) {
        _dataUri = uri;
    }

    public void setSize(Dimension size) {
        _size = size;
    }

    public boolean isPrepared() {
        return (_state != State.UNPREPARED && _state != State.PREPARING);
    }

    /**
     * A pending play request counts as playing, so callers see true between play() and onPrepared.
     */
    public boolean isPlaying() {
        return (_state == State.PLAYING) || _needsPlayOnPrepared.get();
    }

    Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
        return _creatingMediaPlayerSignal;
    }

    /* *********************************************************************************************
     * PRIVATE MEMBERS
     ********************************************************************************************* */
    private final List<OnReadyListener> _readyListeners;
    private final List<OnFinishedListener> _finishedListeners;
    private final List<OnProgressListener> _progressListeners;
    private final List<OnErrorListener> _errorListeners;
    private final List<OnPlayStateChangeListener> _playStateChangeListeners;

    /**
     * Each run reports progress and, while PLAYING, reschedules itself 300 ms later. pause() and
     * unprepare() do not remove it; the loop ends when a run finds the state is not PLAYING.
     */
    private Runnable _progressUpdate = new Runnable() {
        @Override
        public void run() {
            sendProgressUpdate();
        }
    };

    private void sendProgressUpdate() {
        updateProgress();

        if (_state == State.PLAYING) {
            postDelayed(_progressUpdate, 300);
        }
    }

    /**
     * Uses getProgress(), which is the player position when prepared and the stored value
     * otherwise, writes it back to _seekProgress and notifies every progress listener.
     */
    private void updateProgress() {
        _seekProgress = this.getProgress();

        for (OnProgressListener listener : _progressListeners) {
            listener.onProgress(_seekProgress);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onPrepared(MediaPlayer mp) {
        // A prepared callback arriving after unprepare() or close() is ignored.
        if (_state != CustomVideoView.State.UNPREPARED) {
            if (_mediaPlayer != mp) {
            }

            boolean recycledScreenShot = false;

            // The snapshot is dropped before seeking, and the flag records this for the redraw
            // below.
            if (_screenshot != null) {
                _screenshot.recycle();
                _screenshot = null;
                recycledScreenShot = true;
            }

            // Restores the stored position, so a rebuilt player resumes where unprepare() captured
            // it, or at a seekTo() target set while unprepared.
            _mediaPlayer.seekTo(_seekProgress);
            post(_progressUpdate);

            // Below API level 21, after a snapshot is dropped, the invisible/visible toggle makes
            // the texture view redraw, as in onSurfaceTextureSizeChanged.
            if (android.os.Build.VERSION.SDK_INT < 21) {
                if (recycledScreenShot) {
                    _textureView.setVisibility(View.INVISIBLE);
                    _textureView.setVisibility(View.VISIBLE);
                }
            }

            // From API level 16 the track list decides whether audio focus is used, and one audio
            // track is enough; older levels lack getTrackInfo, so they always use focus.
            if (android.os.Build.VERSION.SDK_INT > 15) { //JELLY_BEAN
                MediaPlayer.TrackInfo[] mediaTracks = _mediaPlayer.getTrackInfo();

                for (MediaPlayer.TrackInfo trackInfo : mediaTracks) {
                    if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                        _shouldRequestAudioFocus = true;
                        break;
                    }
                }
            }
            else {
                _shouldRequestAudioFocus = true;
            }

            // READY is set before the listeners run and before play(), because play() starts the
            // player only when prepared.
            setState(State.READY);

            for (OnReadyListener listener : _readyListeners) {
                listener.onReady();
            }

            // getAndSet clears the request atomically, so it triggers at most one play().
            if (_needsPlayOnPrepared.getAndSet(false)) {
                play();
            }
            else if (_state != State.PLAYING && android.os.Build.VERSION.SDK_INT >= 21) {
                // Start and immediately pause the player while staying paused
                _mediaPlayer.start();
                // No setState call here, so the view stays READY and play-state listeners are not
                // notified.
                _mediaPlayer.pause();
            }

            // A new layout pass lets getScaledVideoDimensions read the video size now that the
            // player is prepared, which letterboxes the texture view.
            requestLayout();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        for (OnErrorListener listener : _errorListeners) {
            listener.onError(mp, what, extra);
        }

        // Returning 'true' prevents the normal Android OnCompletionListener from being invoked
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion returns a prepared view to READY, sending NO if it was PLAYING; the player is
        // kept, so play() can start it again.
        if (this.isPrepared()) {
            setState(State.READY);
        }

        for (OnFinishedListener listener : _finishedListeners) {
            listener.onFinishedPlaying();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The first surface of a texture view added by prepare() arrives here and triggers player
        // creation.
        createMediaPlayer(surface);
    }

    private void createMediaPlayer(SurfaceTexture surface) {
        try {
            // Returns for a surface that appears after unprepare() or close(), or for a null
            // surface passed from prepare(); in the null case the state stays PREPARING until the
            // availability callback.
            if (_state == CustomVideoView.State.UNPREPARED || surface == null) {
                return;
            }

            // Subscribers are notified before the new player is constructed.
            _creatingMediaPlayerSignal.dispatch(this);

            _mediaPlayer = new MediaPlayer();
            // This view receives the completion, error and prepared callbacks of every player it
            // builds.
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            _mediaPlayer.setOnPreparedListener(this);

            _mediaPlayer.setDataSource(this.getContext(), _dataUri);
            _mediaPlayer.setSurface(new Surface(surface));
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Completion is reported through onPrepared or onError. If an earlier step throws, the
            // player is released, the state returns to UNPREPARED and error listeners are told.
            _mediaPlayer.prepareAsync();
        }
        catch (Exception ex) {
            DpsLog.e(DpsLogCategory.VIDEO, ex, "Exception thrown while preparing MediaPlayer. %s", _dataUri);
            // Kept so error listeners receive the failed instance; it has already been released by
            // the time they see it, and it may be null.
            MediaPlayer failedPlayer = _mediaPlayer;
            if (_mediaPlayer != null) {
                _mediaPlayer.release();
                _mediaPlayer = null;
            }
            _needsPlayOnPrepared.set(false);
            // Returning to UNPREPARED lets a later prepare() or play() start over from scratch.
            setState(State.UNPREPARED);
            onError(failedPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (_textureView != null) {
            if ((android.os.Build.VERSION.SDK_INT < 17) /* JELLY_BEAN_MR1 */
                    && (_textureView.getVisibility() == VISIBLE)) {
                /* Resetting the visibility of a visible texture view after a size change
                   makes it redraw the video at its new size.
                */
                _textureView.setVisibility(INVISIBLE);
                _textureView.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself; this view
        // keeps reusing the same texture view across prepare() calls.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Per the override's documentation, surface is the 'SurfaceTexture that is updated'
    }

    /**
     * Notifies only on moves into or out of PLAYING: entering PLAYING sends YES, leaving it for
     * READY or UNPREPARED sends NO, and other changes send nothing. Listeners run before _state is
     * updated, so getState() inside them still returns the old state.
     */
    private void setState(State newState) {
        if (_state != newState) {
            if (newState == State.PLAYING) {
                notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.YES);
            }
            else if (_state == State.PLAYING) {
                notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.NO);
            }

            _state = newState;
        }
    }

    private void notifyOfPlayStateChange(OnPlayStateChangeListener.Playing isPlaying) {
        for (OnPlayStateChangeListener listener : _playStateChangeListeners) {
            listener.onPlayStateChange(isPlaying);
        }
    }

    /**
     * Fits the native video size inside the measured view while keeping its aspect ratio, or
     * returns null when the size is unknown or the view is not yet measured. For a 1000x500 view
     * and a 1920x1080 video, scale = min(0.521, 0.463) = 0.463, which gives 889x500.
     */
    private Dimension getScaledVideoDimensions() {
        if (_videoDimensions == null && isPrepared()) {
            _videoDimensions = new Dimension(_mediaPlayer.getVideoWidth(), _mediaPlayer.getVideoHeight());
        }

        if (_videoDimensions != null) {
            float width = (float)this.getMeasuredWidth();
            float height = (float)this.getMeasuredHeight();

            if (width <= 0 || height <= 0) {
                return null;
            }

            float scale = Math.min((width / _videoDimensions.width), (height / _videoDimensions.height));
            int w = Math.round(_videoDimensions.width * scale);
            int h = Math.round(_videoDimensions.height * scale);
            return new Dimension(w,h);
        }

        return null;
    }

    /**
     * The view takes the full size from the specs; the texture view gets the letterboxed size when
     * it is known, and the whole view otherwise.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        if (_textureView != null) {
            Dimension scaledDims = this.getScaledVideoDimensions();

            if (scaledDims != null) {
                _textureView.measure(scaledDims.width, scaledDims.height);
            }
            else {
                _textureView.measure(width, height);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (_textureView != null) {
            Dimension scaledDims = this.getScaledVideoDimensions();

            if (scaledDims != null) {
                // Centres the texture: for 889x500 content in a 1000x500 view, l = (1000 - 889) /
                // 2 = 55 by integer division, and t = 0.
                int l = Math.round((this.getMeasuredWidth() - scaledDims.width) / 2);
                int t = Math.round((this.getMeasuredHeight() - scaledDims.height) / 2);
                _textureView.layout(l, t, l + scaledDims.width, t + scaledDims.height);
            }
            else {
                _textureView.layout(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The snapshot is drawn after the children so it covers the texture view, in the same
        // centred rectangle that onLayout uses.
        super.dispatchDraw(canvas);

        if (_screenshot != null) {
            int width = this.getMeasuredWidth();
            int height = this.getMeasuredHeight();
            Dimension scaledDims = this.getScaledVideoDimensions();

            if (scaledDims == null) {
                _screenshotCanvasRect.set(0, 0, width, height);
            }
            else {
                int left = Math.round((width - scaledDims.width) / 2);
                int top = Math.round((height - scaledDims.height) / 2);
                _screenshotCanvasRect.set(left, top, left + scaledDims.width, top + scaledDims.height);
            }

            // A null source rectangle draws the whole bitmap, scaled to the destination.
            canvas.drawBitmap(_screenshot, null, _screenshotCanvasRect, null);
        }
    }

    /**
     * True while a granted focus request has not been abandoned; play() skips requesting focus
     * while it is set.
     */
    private boolean _hasDeviceAudioFocus = false;

    /**
     * The same listener object is passed to both the request and the abandon, so both calls refer
     * to this view's focus.
     */
    private AudioManager.OnAudioFocusChangeListener _onAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Full gain restores the volume. Permanent or transient loss calls pause(), which also
            // abandons focus. A duckable loss lowers both channels to 0.2 until gain returns.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _dataUri);

                    if (_mediaPlayer != null) {
                        _mediaPlayer.setVolume(1f, 1f);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    DpsLog.d(DpsLogCategory.AUDIO, "Permanently lost audio focus. Pausing the video. %s", _dataUri);
                    CustomVideoView.this.pause();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Pausing the video. %s", _dataUri);
                    CustomVideoView.this.pause();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. " +
                            "Decreasing the audio volume until focus is restored. %s", _dataUri);

                    if (_mediaPlayer != null) {
                        _mediaPlayer.setVolume(0.2f, 0.2f);
                    }
                    break;

                default:
                    DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _dataUri);
                    break;
            }
        }
    };
}
