/*
 * Shows an audio overlay as a view whose picture follows playback progress. The play and pause
 * image lists are fixed by orientation at construction, and the view reuses a matching
 * AudioPlayable from the playback manager or builds a new one. Progress reports from that playable
 * pick a frame proportional to progress, decode it on a background executor into a recycled bitmap
 * buffer, and onDraw swaps it in; the three stages share buffers under _swapLock. A lifecycle
 * delegate turns progress updates on when in view or near and off when far, outside or exiting,
 * recycling bitmaps when off. Single taps while in view toggle play and pause.
 */
package com.brironix.subaru.drive.android.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.brironix.subaru.drive.android.analytics.overlays.ITrackableOverlay;
import com.brironix.subaru.drive.android.analytics.overlays.OverlayTracker;
import com.brironix.subaru.drive.android.content.IPlayableContent;
import com.brironix.subaru.drive.android.content.MediaPlaybackManager;
import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle;
import com.brironix.subaru.drive.android.content.delegates.IPlayable;
import com.brironix.subaru.drive.android.content.overlays.binding.IOverlayActionTarget;
import com.brironix.subaru.drive.android.content.overlays.binding.OverlayBindingActionService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Asset;
import com.brironix.subaru.drive.android.foliomodel.AudioOverlay;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.OnEventOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.foliomodel.OverlayAction;
import com.brironix.subaru.drive.android.foliomodel.parser.OverlayType;
import com.brironix.subaru.drive.android.folioview.controller.WindowLocation;
import com.brironix.subaru.drive.android.folioview.gesture.HasOnDoubleTapListener;
import com.brironix.subaru.drive.android.folioview.gesture.HasOnGestureListener;
import com.brironix.subaru.drive.android.folioview.gesture.OnGestureListener;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.ActivityLifecycleService;
import com.brironix.subaru.drive.android.utils.BitmapUtils;
import com.brironix.subaru.drive.android.utils.MediaUtils;
import com.brironix.subaru.drive.android.utils.UiUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import java.util.List;

public class AudioOverlayView extends View implements
        ITrackableOverlay, IPlayableContent, IOverlayView, IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener {
    private final Article _article;
    private final AudioOverlay _overlay;
    private final ThreadUtils _threadUtils;
    private final com.brironix.subaru.drive.android.image.BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;
    /**
     * Image sequences for the orientation given at construction; either list may be null or empty.
     */
    private final List<Asset> _playAssets;
    private final List<Asset> _pauseAssets;
    /**
     * Bytes reported by getMemoryEstimate for IN_VIEW and NEAR; 0 when there are no pause assets
     * or the first one has no size.
     */
    private final int _memoryEstimate;
    private final OverlayLifecycleDelegate _lifecycle;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    /**
     * Buffers: _currentOptions holds the bitmap being drawn, _nextOptions a freshly decoded one
     * waiting for onDraw, and _swapOptions a retired buffer the decoder may decode into. All are
     * read and written only under _swapLock.
     */
    private BitmapFactory.Options _currentOptions = null;
    private Asset _currentAsset = null;
    private BitmapFactory.Options _nextOptions = null;
    private Asset _nextAsset = null;
    private BitmapFactory.Options _swapOptions = null;

    private final Object _swapLock = new Object();
    private final Rect _canvasRect = new Rect();

    /**
     * Latest progress seen while a decode was in flight; onDraw replays it after swapping in the
     * decoded frame.
     */
    private PendingProgressUpdate _pendingProgressUpdate = null;
    private AudioPlayable _audioPlayable = null;

    /**
     * Set only by enableProgressUpdates; it gates listener registration, drawing, and whether a
     * finished decode is published or recycled.
     */
    private boolean _progressUpdatesEnabled = false;

    /**
     * Throws IllegalArgumentException for any orientation other than PORTRAIT or LANDSCAPE, before
     * any playable or lifecycle is created.
     */
    public AudioOverlayView(Context context, Article article, AudioOverlay overlay, Orientation orientation,
                            OverlayBindingActionService overlayBindingActionService,
                            BackgroundExecutor executor, ActivityLifecycleService activityLifecycleService,
                            ThreadUtils threadUtils,
                            MediaUtils mediaUtils, MediaPlaybackManager playbackManager,
                            com.brironix.subaru.drive.android.image.BitmapFactory bitmapFactory,
                            BitmapUtils bitmapUtils,
                            SignalFactory signalFactory) {
        super(context);
        _article = article;
        _overlay = overlay;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _executor = executor;

        setContentDescription(_overlay.contentDescriptionForAutomation);

        switch (orientation) {
            case PORTRAIT:
                _playAssets = _overlay.portraitPlayAssets;
                _pauseAssets = _overlay.portraitPauseAssets;
                break;
            case LANDSCAPE:
                _playAssets = _overlay.landscapePlayAssets;
                _pauseAssets = _overlay.landscapePauseAssets;
                break;
            default:
                throw new IllegalArgumentException("Unsupported orientation " + orientation + " for overlay " + _overlay.id);
        }

        // Estimate memory for at most two pause asset bitmaps.
        if (_pauseAssets == null || _pauseAssets.isEmpty()) {
            _memoryEstimate = 0;
        } else {
            // The first pause asset's size is applied to each counted frame. For example, with 5
            // pause assets of 100x100 only 2 are counted, giving twice the estimate for one
            // 100x100 bitmap; with a single asset the count is 1.
            final Dimension size = _pauseAssets.get(0).size;
            if (size == null) {
                _memoryEstimate = 0;
            } else {
                final int maxCount = Math.min(_pauseAssets.size(), 2);
                _memoryEstimate = bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height) * maxCount;
            }
        }

        // Adopt an existing playable only if it belongs to this article and this overlay id, so
        // playback already under way for this overlay is continued. Background-playing overlays
        // look in the background slot; others look at the current focus content.
        if (_overlay.continuePlayingInBackground) {
            final AudioPlayable backgroundAudioPlayable = playbackManager.getBackgroundAudioPlayable();
            if (backgroundAudioPlayable != null
                    && backgroundAudioPlayable.getArticle().getId().equals(_article.getId())
                    && backgroundAudioPlayable.getAudioOverlay().id.equals(_overlay.id))
                _audioPlayable = backgroundAudioPlayable;
        } else {
            final IPlayableContent playableContent = playbackManager.getFocusContent();
            if (playableContent instanceof AudioPlayable
                    && ((AudioPlayable) playableContent).getArticle().getId().equals(_article.getId())
                    && ((AudioPlayable) playableContent).getAudioOverlay().id.equals(_overlay.id))
                _audioPlayable = (AudioPlayable) playableContent;
        }
        // No match was found, so a new playable is built with its own tracker, passing the pause
        // asset count (0 when the list is null).
        if (_audioPlayable == null) {
            final OverlayTracker tracker =
                    new OverlayTracker(overlay, article, OverlayType.AUDIO);
            _audioPlayable = new AudioPlayable(_article, _overlay,
                    _pauseAssets == null ? 0 : _pauseAssets.size(), tracker,
                    threadUtils, mediaUtils, playbackManager);
        }

        // Lifecycle subclass that ties progress updates to visibility. Updates are on for in view
        // and near and off for far, outside and exit far. It also decides what losing focus does
        // to the player.
        _lifecycle = new OverlayLifecycleDelegate(this,
                overlayBindingActionService,
                _overlay.autoStart,
                _overlay.autoStartDelay,
                executor,
                activityLifecycleService,
                signalFactory) {

            @Override
            public void onInView() {
                super.onInView();
                enableProgressUpdates(true);
            }

            @Override
            public void onNear(int direction, WindowLocation location) {
                super.onNear(direction, location);
                enableProgressUpdates(true);
            }

            @Override
            public void onFar(int direction, WindowLocation location) {
                super.onFar(direction, location);
                enableProgressUpdates(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                enableProgressUpdates(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                enableProgressUpdates(false);
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Unless the overlay keeps playing in the background, losing focus resets and
                // releases the player.
                if (!_overlay.continuePlayingInBackground) {
                    _audioPlayable.getPlayDelegate().reset();
                    _audioPlayable.getPlayDelegate().release();
                }
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();

                // Only start if we're not resuming.
                if (_audioPlayable.getProgress() <= 0) {
                    // Tracking and play run on the UI thread. Calls arriving on another thread are
                    // posted there with no delay.
                    if (!_threadUtils.isMainThread()) {
                        _threadUtils.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _audioPlayable.getTracker().trackStart(true);
                                _audioPlayable.getPlayDelegate().play();
                            }
                        }, 0, false);
                    } else {
                        _audioPlayable.getTracker().trackStart(true);
                        _audioPlayable.getPlayDelegate().play();
                    }
                }
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // Reports FULL readiness in every case.
                return IContentLifecycle.ReadyState.FULL;
            }

            @Override
            public boolean addVisibilityBlocker(Object obj) {
                // While PLAYING, new visibility blockers are refused and false is returned. In any
                // other state they go to the base delegate.
                if (_audioPlayable.getPlayDelegate().getPlayState() != IPlayable.PlayState.PLAYING) {
                    return super.addVisibilityBlocker(obj);
                }

                return false;
            }
        };

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true only in IN_VIEW means the gesture sequence is accepted only while
                // the overlay is in view.
                return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed tap while in view marks a manual start and toggles the player. RESET
                // or PAUSED plays, PLAYING pauses, and any other state throws.
                if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    _lifecycle.manuallyStart();
                    final IPlayable playDelegate = _audioPlayable.getPlayDelegate();
                    switch (playDelegate.getPlayState()) {
                        case RESET:
                        case PAUSED:
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
                            playDelegate.play();
                            break;
                        case PLAYING:
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
                            playDelegate.pause();
                            break;
                        default:
                            throw new IllegalStateException("Unhandled play state: " + playDelegate.getPlayState());
                    }
                    return true;
                }

                return false;
            }
        };
    }

    /**
     * Each direction acts only on a real change of _progressUpdatesEnabled, so repeated calls with
     * the same value do nothing.
     */
    private void enableProgressUpdates(boolean enabled) {
        if (enabled) {
            if (!_progressUpdatesEnabled) {
                _progressUpdatesEnabled = true;
                // Enabling removes the view's own visibility blocker; disabling adds it back.
                _lifecycle.removeVisibilityBlocker(this);

                // The listener is attached only when there is at least one image to show;
                // otherwise progress is never mapped to frames.
                if ((_playAssets != null && _playAssets.size() > 0) ||
                        (_pauseAssets != null && _pauseAssets.size() > 0)) {
                    _audioPlayable.setProgressListener(_progressListener);
                }
            }
        } else {
            if (_progressUpdatesEnabled) {
                _progressUpdatesEnabled = false;
                _lifecycle.addVisibilityBlocker(this);

                // Disabling detaches the listener before clearing state. Then, under the lock, it
                // forgets the queued and shown assets and recycles the bitmaps held by the next,
                // current and swap buffers. Clearing _currentAsset lets the first report after
                // re-enabling queue a decode even for the same frame.
                _audioPlayable.setProgressListener(null);
                synchronized (_swapLock) {
                    _nextAsset = null;
                    if (_nextOptions != null && _nextOptions.inBitmap != null) {
                        _nextOptions.inBitmap.recycle();
                        _nextOptions = null;
                    }
                    _nextOptions = null;
                    _currentAsset = null;
                    if (_currentOptions != null && _currentOptions.inBitmap != null) {
                        _currentOptions.inBitmap.recycle();
                        _currentOptions = null;
                    }
                    _currentOptions = null;
                    if (_swapOptions != null && _swapOptions.inBitmap != null) {
                        _swapOptions.inBitmap.recycle();
                        _swapOptions = null;
                    }
                }
            }
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _audioPlayable.getPlayDelegate();
    }

    @Override
    public OverlayTracker getTracker() {
        return _audioPlayable.getTracker();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Returns false without changing the view's layer type.
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState desiredLifecycleState) {
        // Memory is claimed only for IN_VIEW and NEAR, the same states in which the lifecycle
        // enables progress updates and bitmaps. Every other state reports 0.
        switch (desiredLifecycleState) {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
        }
        return 0;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void executeAction(final OverlayAction action, final IOverlayActionTarget.ExecutionDelegate delegate,
                              final OnEventOverlayBinding.Type triggeringEvent) {
        // The action runs on the UI thread, and the delegate is told it is done immediately
        // afterwards, in the same posted runnable.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                _audioPlayable.executeAction(action, delegate, triggeringEvent);
                delegate.done();
            }
        }, 0, false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Consumes a waiting decoded buffer if there is one; otherwise it redraws the current
        // buffer.
        Bitmap bitmap = null;
        synchronized (_swapLock) {
            if (_nextOptions != null) {
                // Draw the newly decoded bitmap.
                bitmap = _nextOptions.inBitmap;

                // Hand the old buffer back so the background thread can reuse it for decoding.
                _swapOptions = _currentOptions;

                // Swap buffers to update the view.
                _currentOptions = _nextOptions;
                _currentAsset = _nextAsset;

                _nextOptions = null;
                _nextAsset = null;

                // If we got a progress update while a bitmap was being decoded, then
                // trigger a progress update for the decoded image.
                if (_pendingProgressUpdate != null) {
                    // The lock is reentrant and the next fields are already cleared, so this
                    // replay is not deferred again. It may pick and queue the following frame, and
                    // it clears _pendingProgressUpdate.
                    _progressListener.onProgress(_pendingProgressUpdate.isPlaying,
                            _pendingProgressUpdate.currentProgress,
                            _pendingProgressUpdate.maxProgress);
                }
            } else if (_currentOptions != null && _currentOptions.inBitmap != null) {
                bitmap = _currentOptions.inBitmap;
            }

            // Once updates are disabled nothing is drawn, even if a bitmap is still referenced.
            if (bitmap != null && _progressUpdatesEnabled) {
                // Fit-inside scaling, centred. For example, a 200x100 bitmap in a 300x300 view
                // gives scale min(1.5, 3) = 1.5, is drawn 300x150, and is offset (0, 75).
                final float scale = Math.min(
                        (float) getMeasuredWidth() / (float) bitmap.getWidth(),
                        (float) getMeasuredHeight() / (float) bitmap.getHeight());

                final int realWidth = Math.round(bitmap.getWidth() * scale);
                final int realHeight = Math.round(bitmap.getHeight() * scale);

                final int xOffset = Math.round((getMeasuredWidth() - realWidth) / 2);
                final int yOffset = Math.round((getMeasuredHeight() - realHeight) / 2);

                _canvasRect.set(xOffset, yOffset, xOffset + realWidth, yOffset + realHeight);

                canvas.drawBitmap(bitmap, null, _canvasRect, null);

            }
        }
    }

    /**
     * Maps a progress report to one frame and queues its decode. It does all its work under
     * _swapLock, so it never overlaps a swap in onDraw.
     */
    private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener() {
        @Override
        public void onProgress(boolean isPlaying, int currentProgress, int maxProgress) {
            synchronized (_swapLock) {
                // If we're currently waiting for an asset to be decoded, then post that we have a pending
                // progress update so that we can update after the image has been swapped.
                if (_nextAsset != null || _nextOptions != null) {
                    if (_pendingProgressUpdate == null) {
                        _pendingProgressUpdate = new PendingProgressUpdate();
                    }

                    _pendingProgressUpdate.isPlaying = isPlaying;
                    _pendingProgressUpdate.currentProgress = currentProgress;
                    _pendingProgressUpdate.maxProgress = maxProgress;

                    return;
                }

                // We're no longer waiting for an image to be decoded
                _pendingProgressUpdate = null;

                Asset asset = null;

                // Frames come from the pause list while playing with nonzero progress; otherwise,
                // including at progress 0, they come from the play list.
                final List<Asset> search = (isPlaying && currentProgress != 0)
                        ? _pauseAssets
                        : _playAssets;

                if (search != null && !search.isEmpty()) {

                    // Pick the asset proportionally to the playback progress.
                    final float percentage = maxProgress <= 0 ? 0 : (float) currentProgress / maxProgress;
                    int position = (int) (percentage * (float) search.size());
                    position = Math.max(0, Math.min(position, search.size() - 1));
                    asset = search.get(position);
                    // Assets are compared by reference. A decode is queued only when the frame
                    // differs from both the queued and the shown one, so repeated reports for the
                    // same frame cost nothing.
                    if (asset != null && asset != _nextAsset && asset != _currentAsset) {
                        _nextAsset = asset;
                        _executor.execute(_decodeRunnable);
                        DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s", isPlaying, currentProgress, maxProgress, _nextAsset.uri);
                    }
                }
            }
        }
    };

    private final Runnable _decodeRunnable = new Runnable() {
        // The run method is synchronized on the runnable, so runs submitted close together decode
        // one at a time.
        public synchronized void run() {
            Asset asset;
            BitmapFactory.Options swapOptions;

            synchronized (_swapLock) {
                asset = _nextAsset;
                // Nothing is queued, because onDraw already consumed it or a disable cleared it.
                if (asset == null) {
                    return;
                }

                swapOptions = _swapOptions;
                // Taking the swap buffer also clears it, so two decodes never write into the same
                // bitmap. It stays null until a drawn buffer has been retired by onDraw.
                _swapOptions = null;
            }

            // Decoding happens outside the lock, so onDraw and progress reports are not held up
            // while the bitmap is produced.
            final BitmapFactory.Options nextOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay, _lifecycle.getLifecycleState(), asset, swapOptions);
            synchronized (_swapLock) {
                // If updates were disabled during the decode, the result is recycled instead of
                // published, because the disable path has already released the other buffers.
                if (_progressUpdatesEnabled) {
                    _nextOptions = nextOptions;
                    UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
                } else {
                    if (nextOptions.inBitmap != null) {
                        nextOptions.inBitmap.recycle();
                    }
                }
            }
        }
    };

    /**
     * Mutable holder for the deferred progress values; one instance is reused until a non-deferred
     * report clears it.
     */
    private class PendingProgressUpdate {
        public boolean isPlaying;
        public int currentProgress;
        public int maxProgress;
    }
}
