/*
 * Shows one video overlay of an article page. When the model's playInContext is set, it plays in
 * place through a CustomVideoView with controls; otherwise it hands playback to a full-screen
 * activity. Play, pause, reset and release requests go through a ContentPlayDelegate subclass,
 * which lets the base class update state and then schedules the view's private method of the same
 * name through runOnUiThread. An OverlayLifecycleDelegate subclass prepares, tracks and unloads
 * the video as the page moves near, into and out of view. Playing and seek state is shared in
 * VideoOverlayViewModel; the view listens to its signals between prepare and unload and ignores
 * changes whose source is its own video view.
 */
package com.brironix.subaru.drive.android.content.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.analytics.overlays.ITrackableOverlay;
import com.brironix.subaru.drive.android.analytics.overlays.OverlayTracker;
import com.brironix.subaru.drive.android.analytics.overlays.VideoOverlayTracker;
import com.brironix.subaru.drive.android.content.IPlayableContent;
import com.brironix.subaru.drive.android.content.MediaPlaybackManager;
import com.brironix.subaru.drive.android.content.delegates.ContentPlayDelegate;
import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle;
import com.brironix.subaru.drive.android.content.delegates.IPlayable;
import com.brironix.subaru.drive.android.content.overlays.binding.IOverlayActionTarget;
import com.brironix.subaru.drive.android.content.overlays.binding.OverlayBindingActionService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.OnEventOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.OverlayAction;
import com.brironix.subaru.drive.android.foliomodel.PauseOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.StartOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.StopOverlayAction;
import com.brironix.subaru.drive.android.foliomodel.VideoOverlay;
import com.brironix.subaru.drive.android.folioview.controller.WindowLocation;
import com.brironix.subaru.drive.android.folioview.gesture.FolioViewGestureDetector;
import com.brironix.subaru.drive.android.folioview.gesture.HasOnDoubleTapListener;
import com.brironix.subaru.drive.android.folioview.gesture.HasOnGestureListener;
import com.brironix.subaru.drive.android.folioview.gesture.OnGestureListener;
import com.brironix.subaru.drive.android.folioview.model.ContentViewModel;
import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.folioview.model.VideoOverlayViewModel;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.ActivityLifecycleService;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Video overlay view.
 */
public class VideoOverlayView extends FrameLayout
		implements ITrackableOverlay,
					IPlayableContent,
					CustomVideoView.OnErrorListener,
					CustomVideoView.OnFinishedListener,
					CustomVideoView.OnPlayStateChangeListener,
					CustomVideoView.OnReadyListener,
					IOverlayView,
					IOverlayActionTarget,
					HasOnDoubleTapListener,
					HasOnGestureListener {

	/**
	 * Set by the Dagger members injection in the constructor and null before that call.
	 */
	@Inject FolioViewGestureDetector _gestureDetector;
	@Inject FolioViewModel _folioViewModel;
	@Inject BackgroundExecutor _executor;
	@Inject MediaPlaybackManager _mediaManager;
	@Inject ThreadUtils _threadUtils;

	private final Article _article;
	private final ContentPlayDelegate _playDelegate;
	private final OverlayLifecycleDelegate _lifecycleDelegate;
	private final VideoOverlayViewModel _videoViewModel;
	private final VideoOverlayTracker _tracker;
	private final Orientation _orientation;
	private CustomVideoView _videoView;
	private CustomVideoControls _videoControls;
	private View _videoContainer;
	/**
	 * True while the seek and playing handlers are registered on the view model, from prepare
	 * until unload; it keeps them from being added twice.
	 */
	private boolean _listeningToViewModel;
	/**
	 * Completion handle of the latest authored start action. It is marked done when the video
	 * finishes, and cancelled by a newer start, by play, by reset or by a playback error.
	 */
	private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate;
	/**
	 * Set by play and cleared by reset. It decides whether a tap starts playback or toggles, and
	 * whether onReady may seek to the shared priming time.
	 */
	private boolean _hasPlayedSinceLastReset;
	/**
	 * True only for the duration of launchFullScreenActivity, so a release reached during the
	 * handoff skips stop tracking.
	 */
	private boolean _launchingFullScreen;

	/**
	 * Constructor.
	 * 
	 * @param context - context
	 * @param article - article
	 * @param videoViewModel - video view model
	 * @param orientation - orientation
	 * @param actionService - action service
	 * @param lifecycleService - lifecycle service
	 * @param signalFactory - signal factory
	 */
	public VideoOverlayView(final Context context,
							final Article article,
							final VideoOverlayViewModel videoViewModel,
							final Orientation orientation,
							final OverlayBindingActionService actionService,
							final ActivityLifecycleService lifecycleService,
							final SignalFactory signalFactory) {
		super(context);
		_videoView = null;
		_videoControls = null;
		_videoContainer = null;
		_listeningToViewModel = false;
		_currentExecutionDelegate = null;
		_hasPlayedSinceLastReset = false;
		_launchingFullScreen = false;
		_article = article;
		_videoViewModel = videoViewModel;
		_orientation = orientation;

		// Injection must come before the delegates are built: the lifecycle delegate receives
		// _executor and the play delegate's overrides use _threadUtils.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_tracker = _videoViewModel.getTracker();

		// If the model has no bounds for this orientation, initView logs and returns early, and no
		// child layout is inflated.
		initView();
		if (_videoViewModel.model.contentDescriptionForAutomation != null) {
			setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
		}

		// Each override calls the base method first and schedules the view's own work only when
		// the base reports a change (release always schedules it). The private methods therefore
		// run on the UI thread whichever thread called the delegate.
		_playDelegate = new ContentPlayDelegate(this) {
			@Override
			public boolean play() {
				// A video that does not play in context still goes to play() when super.play()
				// returns false, so a later request can open the full-screen activity again.
				if (super.play() || !_videoViewModel.model.playInContext) {
					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							VideoOverlayView.this.play();
						}
					});
					return true;
				}
				return false;
			}

			@Override
			public boolean pause() {
				if (super.pause()) {
					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							VideoOverlayView.this.pause();
						}
					});
					return true;
				}
				return false;
			}

			@Override
			public void release() {
				super.release();
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						VideoOverlayView.this.release();
					}
				});
			}

			@Override
			public boolean reset() {
				if (super.reset()) {
					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							VideoOverlayView.this.reset();
						}
					});
					return true;
				}
				return false;
			}

			@Override
			public boolean changeVolume(float volume) {
				return super.changeVolume(volume);
			}
		};

		// Being near or in view subscribes to the view model. Exiting far or losing focus closes
		// the player and unsubscribes, and losing focus also resets playback first.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this,
			actionService,
			_videoViewModel.model.autoStart,
			_videoViewModel.model.autoStartDelay,
			_executor,
			lifecycleService,
			signalFactory) {

			@Override
			public void onNear(final int distToNearest, final WindowLocation reason) {
				super.onNear(distToNearest, reason);
				prepare();
			}

			@Override
			public void onInView() {
				super.onInView();
				_tracker.trackView();
				prepare();
			}

			@Override
			public void onAutoStart() {
				// Auto starts are tracked with true and then take the same play delegate path as
				// taps and authored actions.
				_tracker.trackStart(true);
				getPlayDelegate().play();
			}

			@Override
			public void onExitFar() {
				super.onExitFar();
				unload();
			}

			@Override
			public void onUnfocus() {
				super.onUnfocus();
				_playDelegate.reset();
				unload();
			}

			@Override
			public IContentLifecycle.ReadyState getReadyState() {
				// Reports FULL readiness whatever the player's preparation state.
				return IContentLifecycle.ReadyState.FULL;
			}

			@Override
			public boolean addVisibilityBlocker(final Object blocker) {
				// While the video is playing, new visibility blockers are refused by returning
				// false without adding them.
				if (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
					return false;
				} else {
					return super.addVisibilityBlocker(blocker);
				}
			}
		};

		// If the shared view model is already in the playing state, playback starts through the
		// delegate; play() itself still acts only when the overlay is IN_VIEW.
		if (_videoViewModel.isPlaying()) {
			_playDelegate.play();
		}
	}

	/**
	 * Initialize view.
	 */
	@SuppressWarnings("deprecation")
	private void initView() {
		// The authored rectangle for the current orientation sizes both this layout and the video
		// surface.
		final Rect boundsRect =
				(_orientation == Orientation.PORTRAIT)
						? _videoViewModel.model.portraitBounds
						: _videoViewModel.model.landscapeBounds;

		if (boundsRect == null) {
			DpsLog.e(DpsLogCategory.OVERLAYS,
					"VideoOverlayView: called for non-existent orientation");
			return;
		}
		setLayoutParams(new FrameLayout.LayoutParams(boundsRect.width(),
				boundsRect.height()));
		// With this as root, inflate attaches the layout and returns this view, so the lookups
		// below search inside the overlay.
		final View video = inflate(getContext(), R.layout.video, this);

		_videoControls = (CustomVideoControls) video.findViewById(R.id.video_controls);
		// Only in-context videos get a player, listeners and wired controls; otherwise the
		// inflated controls stay unattached and hidden.
		if (_videoViewModel.model.playInContext) {
			_videoView = (CustomVideoView) video.findViewById((R.id.video));

			// Initialize the video
			_videoView.setDataUri(_videoViewModel.model.uri);
			_videoView.addOnFinishedListener(this);
			_videoView.addOnReadyListener(this);
			_videoView.addOnErrorListener(this);
			_videoView.addOnPlayStateChangeListener(this);
			_videoView.setSize(new Dimension(boundsRect.width(), boundsRect.height()));

			_videoControls.setCustomVideoView(_videoView);
			_videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
			_videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);

			// Just before a media player is created, the handler makes this overlay the focus
			// content of MediaPlaybackManager.
			_videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
		}

		_videoContainer = video.findViewById(R.id.video_container);
		// Both start hidden: playVideo shows the container, and taps or reset change the controls.
		_videoContainer.setVisibility(View.INVISIBLE);
		_videoControls.setVisibility(View.INVISIBLE);
	}

	/**
	 * Prepare the video for the playing based on folio view model.
	 */
	private void prepare() {
		// Repeated near and in-view callbacks only subscribe once, and videos that do not play in
		// context never subscribe.
		if (!_videoViewModel.model.playInContext || _listeningToViewModel) {
			return;
		}

		_videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
		_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
		_listeningToViewModel = true;
	}

	/**
	 * Unload the video from the playing based on folio view model.
	 */
	public void unload() {
		if (_videoViewModel.model.playInContext) {
			// The player is closed on every call, but the handlers are removed only if prepare
			// added them, so repeated calls do not remove them twice.
			_videoView.close();
			if (_listeningToViewModel) {
				_videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
				_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
				_listeningToViewModel = false;
			}
		}
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean setLayerType(final int layerType) {
		return false;
	}

	@Override
	public int getMemoryEstimate(final IContentLifecycle.LifecycleState state) {
		return 0;
	}

	/**
	 * Play the video.
	 */
	private void play() {
		// Only play while the overlay is in view.
		if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
			_tracker.trackStart(false);
			if (_currentExecutionDelegate != null) {
				_currentExecutionDelegate.cancel();
				_currentExecutionDelegate = null;
			}
			// After this, a tap on an in-context video pauses it or shows controls instead of
			// starting it; the lifecycle delegate is told the start was manual.
			_hasPlayedSinceLastReset = true;
			_lifecycleDelegate.manuallyStart();

			// Non-context videos never touch _videoView here; playback always goes through the
			// full-screen activity.
			if (_videoViewModel.model.playInContext) {
				playVideo();
			} else {
				launchFullScreenActivity();
			}
		}
	}

	/**
	 * Share play state with a full screen activity.
	 */
	private void launchFullScreenActivity() {
		// Picks the playing state to hand over. A prepared in-place player reports its real state,
		// an unprepared one keeps the model's flag, and a non-context video always opens playing.
		// Example: a prepared player that is paused hands over false even if the model says true.
		boolean playing = _videoViewModel.isPlaying();
		if (_videoViewModel.model.playInContext) {
			if (_videoView.isPrepared()) {
				playing = _videoView.getState() == CustomVideoView.State.PLAYING;
			}
			_videoView.pause();
		} else {
			playing = true;
		}
		// The flag brackets the handoff so that any release reached during these steps skips stop
		// tracking. It is cleared right after startActivity, which only requests the launch.
		_launchingFullScreen = true;
		_mediaManager.setFocusContent(null);
		// Both writes use DispatchChange.NO so no signal listeners fire. The folio view model is
		// then given this overlay's view model as the full-screen video.
		_videoViewModel.setPlaying(playing, _videoView, ContentViewModel.DispatchChange.NO);
		_videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, ContentViewModel.DispatchChange.NO);
		_folioViewModel.setFullscreenVideoOverlay(_videoViewModel);
		final Intent intent = new Intent(getContext(), FullscreenVideoActivity.class);
		// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing FullscreenVideoActivity in the task
		// forward instead of starting a second instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		getContext().startActivity(intent);
		_launchingFullScreen = false;
	}

	/**
	 * Play the video.
	 */
	private void playVideo() {
		_videoContainer.setVisibility(View.VISIBLE);
		// An unprepared player cannot report its duration yet; onReady tracks the start instead
		// once the player is ready and playing.
		if (_videoView.getState() != CustomVideoView.State.UNPREPARED) {
			_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
		}
		_videoView.play();
	}

	/**
	 * Pause the video.
	 */
	private void pause() {
		if (_videoViewModel.model.playInContext) {
			_videoView.pause();
		}
		// The playing flag is cleared with dispatch so other listeners update. This view's own
		// handler ignores it because the source is _videoView.
		_videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.YES);
	}

	/**
	 * Release video resources.
	 */
	private void release() {
		if (_videoViewModel.model.playInContext) {
			// No stop is tracked during a full-screen handoff, or when nothing was prepared.
			if (_videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen) {
				_tracker.trackVideoStop(_videoView.getProgress());
			}
			_videoView.unprepare();
		}
	}

	/**
	 * Returns the overlay to its initial state: it cancels any pending start action, tracks a
	 * stop, rewinds to 0 without resuming, hides video and controls, and resets the shared model
	 * so the next tap starts playback again.
	 */
	private void reset() {
		if (_currentExecutionDelegate != null) {
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}
		_hasPlayedSinceLastReset = false;
		if (_videoViewModel.model.playInContext) {
			_tracker.trackVideoStop(_videoView.getProgress());
			_videoView.pause();
			_videoView.seekTo(0, false);
			_videoControls.setVisibility(View.INVISIBLE);
			_videoContainer.setVisibility(View.INVISIBLE);
		}
		_videoViewModel.reset();
	}

	/**
	 * Called when finished playing video.
	 * 
	 * @see CustomVideoView.OnFinishedListener
	 */
	@Override
	public void onFinishedPlaying() {
		if (_videoViewModel.model.playInContext) {
			_tracker.trackVideoStop(_videoView.getProgress());
		}
		// The final progress is stored as the finished seek time. The toggle handler compares
		// against it to restart from 0, and the seek handler uses it to detect the end.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
		// With hideWhenFinishedPlaying the overlay resets, which rewinds and hides it; otherwise
		// the video only pauses at its end.
		if (_videoViewModel.model.hideWhenFinishedPlaying) {
			_playDelegate.reset();
		} else {
			_playDelegate.pause();
		}
		// A pending authored start action completes only here, when its video finishes playing.
		if (_currentExecutionDelegate != null) {
			_currentExecutionDelegate.done();
			_currentExecutionDelegate = null;
		}
	}

	@Override
	public VideoOverlay getData() {
		return _videoViewModel.model;
	}

	@Override
	public Article getArticle() {
		return _article;
	}

	@Override
	public void onReady() {
		// The start is tracked here only if playback is already running when preparation
		// completes, which covers the case playVideo skipped.
		if (_videoViewModel.model.playInContext && _videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying()) {
			_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
		}
		// Before any play since the last reset, the player is primed to the shared seek time.
		// Example: a model seek time of 5000 with progress 0 seeks to 5000. Once the video has
		// played, the player's own position is kept.
		if (!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress()) {
			// Seek to priming seek time if not already playing
			_videoView.seekTo(_videoViewModel.getSeekTime(), true);
		}
	}

	/**
	 * Actions are posted to this view's message queue, so they run after the current event. Pause
	 * and stop report done at once, without waiting for the posted work.
	 */
	@Override
	public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type type) {
		if (action instanceof StartOverlayAction) {
			// A start action while already playing is ignored, and its delegate is completed at once
			// without being stored.
			if (!_videoViewModel.model.playInContext || !_videoView.isPlaying()) {
				// A previous pending start is cancelled before the new delegate takes its place.
				if (_currentExecutionDelegate != null) {
					_currentExecutionDelegate.cancel();
				}
				_currentExecutionDelegate = delegate;
				post(new Runnable() {
					@Override
					public void run() {
						_playDelegate.play();
					}
				});
			} else {
				delegate.done();
			}
		} else if (action instanceof PauseOverlayAction) {
			post(new Runnable() {
				@Override
				public void run() {
					_playDelegate.pause();
				}
			});
			delegate.done();
		} else if (action instanceof StopOverlayAction) {
			post(new Runnable() {
				@Override
				public void run() {
					_playDelegate.reset();
				}
			});
			delegate.done();
		}
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}

	@Override
	public OverlayTracker getTracker() {
		return _tracker;
	}

	@Override
	public void onError(final MediaPlayer mp, final int what, final int extra) {
		DpsLog.e(DpsLogCategory.VIDEO,
				"An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)",
				what,
				extra,
				_videoViewModel.model.id);
		// On error, any pending start action is cancelled. The player is unloaded and rewound only
		// if the delegate's pause returns true, so an error on an already paused video leaves it
		// loaded.
		if (_currentExecutionDelegate != null) {
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}
		if (_playDelegate.pause()) {
			unload();
			_videoView.seekTo(0, false);
		}
	}

	@Override
	public OverlayLifecycleDelegate getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public IPlayable getPlayDelegate() {
		return _playDelegate;
	}

	@Override
	public void onPlayStateChange(final CustomVideoView.OnPlayStateChangeListener.Playing playing) {
		// State changes coming from the player, such as its built-in controls, are mirrored into
		// the play delegate and tracked as pause or resume.
		if (!_videoViewModel.model.playInContext) {
			return;
		}
		if (playing == CustomVideoView.OnPlayStateChangeListener.Playing.NO) {
			_playDelegate.pause();
			_tracker.trackVideoPause(_videoView.getProgress());
		} else {
			_playDelegate.play();
			_tracker.trackVideoResume(_videoView.getProgress());
		}
	}

	private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
		@Override
		public void onDispatch(IPlayable.PlayState data) {
			// The toggle carries the requested state. Example: if progress equals the recorded
			// finished seek time, a play request first seeks to 0 so playback restarts from the
			// beginning.
			if (data == IPlayable.PlayState.PLAYING) {
				if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime()) {
					_videoView.seekTo(0, true); // If playing when the play has been
					// completed
				}
				_playDelegate.play();
			} else if (data == IPlayable.PlayState.PAUSED) {
				_playDelegate.pause();
			} else {
				// Only PLAYING and PAUSED are valid toggle requests; any other state throws.
				throw new IllegalArgumentException("Unexpected play state: " + data);
			}
		}
	};

	private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(final Void data) {
			launchFullScreenActivity();
		}
	};

	private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>() {
		@Override
		public void onDispatch(final CustomVideoView touch) {
			_mediaManager.setFocusContent(VideoOverlayView.this);
		}
	};

	private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {
		@Override
		public void onDispatch(final CustomVideoView videoView) {
			// Changes this view dispatched itself are skipped. If another source moved the seek
			// time to the finished time on a hide-when-finished video, the overlay resets;
			// otherwise the player and seek bar follow the new time.
			if (videoView != _videoView) {
				if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime() &&
						_videoViewModel.model.hideWhenFinishedPlaying) {
					_playDelegate.reset();
				} else {
					final int seekTime = _videoViewModel.getSeekTime();
					_videoView.seekTo(seekTime, true);
					_videoControls.setSeekBarProgress(seekTime);
				}
			}
		}
	};

	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
		@Override
		public void onDispatch(final Object videoView) {
			// Same source check as the seek handler: it plays only when the model says playing and
			// the video is in context, and pauses otherwise.
			if (videoView != _videoView) {
				if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext) {
					_playDelegate.play();
				} else {
					_playDelegate.pause();
				}
			}
		}
	};

	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
		@Override
		public boolean onDown(final MotionEvent event) {
			// Touching visible controls suspends their auto-hide timer, and onUp enables it again.
			if (_videoControls.getVisibility() == View.VISIBLE) {
				_videoControls.setHideTimerEnabled(false);
			}
			return true;
		}

		@Override
		public boolean onUp(final MotionEvent event) {
			if (_videoControls.getVisibility() == View.VISIBLE) {
				_videoControls.setHideTimerEnabled(true);
			}
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent event) {
			boolean consumed = false;
			// allowPause false is honoured only for in-context autostart videos, which ignore taps
			// entirely. Any other combination logs a warning and is then handled as if pausing
			// were allowed.
			if (!_videoViewModel.model.allowPause) {
				// Autostarting in-context videos without pause ignore taps
				if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
					return consumed;
				}
				DpsLog.w(DpsLogCategory.VIDEO,
						"video properties invalid: allowPause == false preconditions not met");
			}
			// The first tap since a reset starts playback, and so does any tap on a non-context
			// video. Later taps either toggle the controls when showControlsByDefault is set, or
			// toggle play and pause.
			if (!_videoViewModel.model.playInContext || !_hasPlayedSinceLastReset) {
				_playDelegate.play();
				consumed = true;
			} else {
				if (!_videoViewModel.model.allowPause) {
					if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
						return consumed;
					} else {
						DpsLog.w(DpsLogCategory.VIDEO,
								"Video authoring is incorrect: video does not support allowPause == false");
					}
				}
				if (_videoViewModel.model.showControlsByDefault) {
					_tracker.trackStart(false);
					_videoControls.setVisibility(_videoControls.getVisibility() == View.VISIBLE
							? View.INVISIBLE : View.VISIBLE);
					// Newly shown controls arm their hide timer so they disappear again without a
					// second tap.
					if (_videoControls.getVisibility() == View.VISIBLE) {
						_videoControls.setHideTimerEnabled(true);
					}
					consumed = true;
				} else {
					if (_videoView.getState() == CustomVideoView.State.PLAYING) {
						_playDelegate.pause();
					} else {
						_playDelegate.play();
					}
					consumed = true;
				}
			}
			return consumed;
		}
	};

	@Override
	public void onWindowSystemUiVisibilityChanged(final int visibility) {
		// Runs only on API level 16, while the in-place player is playing and the fullscreen
		// system UI flag is set.
		if (Build.VERSION.SDK_INT == 16 && _videoView != null && _videoView.isPlaying()
				&& ((visibility & SYSTEM_UI_FLAG_FULLSCREEN) != 0)) {
			// Work around video freezing on API 16 when the system UI is hidden
			postDelayed(new Runnable() {
				@Override
				public void run() {
					DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
					_videoView.invalidate();
				}
			}, 400L);
		}
	}
}
