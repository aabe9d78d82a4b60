/*
 * Plays a video overlay full screen, taking its view model from the injected FolioViewModel and
 * wiring a CustomVideoView and FullscreenCustomVideoControls to it. The lifecycle drives the
 * player: onResume prepares the view, onReady seeks to the stored position and may start playback,
 * and onPause stores progress in the model and unprepares the view. Analytics go through the
 * overlay's tracker, and a flag holds back the start events until the first play after a resume.
 * The activity finishes when the fullscreen button is pressed, playback ends or fails, or the
 * model reports playback stopped from another source.
 */
package com.brironix.subaru.drive.android.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.analytics.overlays.VideoOverlayTracker;
import com.brironix.subaru.drive.android.content.delegates.IPlayable;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.VideoOverlay;
import com.brironix.subaru.drive.android.folioview.model.ContentViewModel;
import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.folioview.model.VideoOverlayViewModel;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.DpsActivity;

import javax.inject.Inject;

public class FullscreenVideoActivity extends DpsActivity implements
		CustomVideoView.OnErrorListener,
		CustomVideoView.OnFinishedListener, CustomVideoView.OnReadyListener {

	@Inject
	FolioViewModel _folioViewModel;

	@Inject
	DeviceUtils _deviceUtils;

	private CustomVideoView _videoView = null;
	private FullscreenCustomVideoControls _videoControls = null;
	private VideoOverlayViewModel _videoViewModel;
	private boolean _isFirstTimeBeingReady = true;

	private boolean _needsAnalyticsStartEvent = false;
	private VideoOverlayTracker _tracker;

	private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void value) {
			finish();
		}
	};

	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {

		@Override
		public void onDispatch(Object value) {

			// Inside this anonymous class, this is the handler itself, so a dispatch carrying this
			// handler counts as self-originated; any other source that leaves the model not
			// playing closes the player and leaves fullscreen.
			final boolean isDispatcher = value == this;
			if (!isDispatcher && !_videoViewModel.isPlaying()) {

				_videoView.close();
				finish();

			}

		}

	};

	private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
		@Override
		public void onDispatch(IPlayable.PlayState state) {


			if (state == IPlayable.PlayState.PLAYING) {
				// onResume sets this flag, so the first play press after a resume also sends the
				// start events, and later presses only report a resume; onReady clears the flag
				// when it starts playback itself.
				if(_needsAnalyticsStartEvent) {
					_needsAnalyticsStartEvent = false;
					_tracker.trackStart(false);
					_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
				}
				_tracker.trackVideoResume(_videoView.getProgress());
				_videoView.play();
			} else if (state == IPlayable.PlayState.PAUSED) {
				_tracker.trackVideoPause(_videoView.getProgress());
				_videoView.pause();
			} else {
				// The controls are expected to report only PLAYING or PAUSED.
				throw new IllegalArgumentException("Unexpected play state: " + state);
			}

		}

	};

	private final boolean _immersiveModeEnabled;

	public FullscreenVideoActivity() {
		// Injection runs in the constructor, before onCreate, because the final
		// _immersiveModeEnabled is read from the injected DeviceUtils on the next line.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_videoViewModel = _folioViewModel.getFullscreenVideoOverlay();
		// Without a fullscreen overlay in the model there is nothing to play, so creation fails at
		// once.
		if (_videoViewModel == null) {
			throw new IllegalStateException("View model did not contain the video overlay");
		}

		_tracker = _videoViewModel.getTracker();

		_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

		VideoOverlay model = _videoViewModel.model;
		final int playerLayoutResourceId = R.layout.fullscreen_custom_videoplayer;
		setContentView(playerLayoutResourceId);

		_videoView = (CustomVideoView) findViewById(R.id.videoView);
		_videoView.setDataUri(model.uri);

		_videoView.addOnReadyListener(this);
		_videoView.addOnFinishedListener(this);
		_videoView.addOnErrorListener(this);
		_videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (_videoViewModel.model.allowPause) {
					toggleControlVisibility();
				}
			}
		});

		_videoControls = (FullscreenCustomVideoControls) findViewById(R.id.videoControls);
		_videoControls.setCustomVideoView(_videoView);
		// The controls start hidden; taps on the video toggle them only when the overlay allows
		// pausing.
		_videoControls.setVisibility(View.INVISIBLE);
		_videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
		_videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
		_videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

		// onFinishedPlaying records the end position as the finished seek time, so an equal seek
		// time means the video was played to its end and is reset instead of reopening there.
		if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) {
			_videoViewModel.reset();
		}
	}

	@Override
	public void onReady() {

		adjustVideoControlsPositionInImmersiveMode();

		// The view is ready to play, set the seek position if we have one
		final int seekTime = _videoViewModel.getSeekTime();
		_videoView.seekTo(seekTime, true);
		_videoControls.setSeekBarProgress(seekTime);

		// && binds tighter than ||, so playback starts if the model is already playing, or on the
		// first ready of an overlay not played in context; a playInContext overlay paused in the
		// article therefore opens paused.
		if (_videoViewModel.isPlaying()
			|| !_videoViewModel.model.playInContext && _isFirstTimeBeingReady) {

			// Playback starts here without a button press, so the next press must not send the
			// start events again.
			_needsAnalyticsStartEvent = false;
			if (!_videoViewModel.model.playInContext) {
				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
			} else {
				_tracker.trackVideoResume(_videoView.getProgress());
			}
			_videoView.play();
		}

		// onReady runs again after each resume re-prepares the view; from then on only a playing
		// model restarts playback.
		_isFirstTimeBeingReady = false;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		adjustVideoControlsPositionInImmersiveMode();
	}

	@Override
	public void onFinishedPlaying() {
		_tracker.trackVideoStop(_videoView.getProgress());
		// Recording the end position lets onCreate recognise a finished video the next time it is
		// opened.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
		_videoViewModel.reset();
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (_videoView.isPrepared()) {
			// Stored without dispatch; onDestroy re-sets the same values with DispatchChange.YES
			// once the activity is really finishing.
			_videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);

			// When the activity is paused without finishing, stop playing the video
			if (!isChangingConfigurations() && !isFinishing()) {
				// Going to the background records the video as stopped; on a configuration change
				// or finish the actual playing state is kept so the recreated activity or the
				// model's listeners can continue it.
				_videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
			} else {
				_videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING ? true : false, _videoView,
					ContentViewModel.DispatchChange.NO);
			}
		}

		if (_videoView.getState() == CustomVideoView.State.PLAYING) {
			_tracker.trackVideoPause(_videoView.getProgress());
			_videoView.pause();
		}
		// Pairs with prepare in onResume, which makes the view report ready again.
		_videoView.unprepare();
	}

	@Override
	protected void onResume() {
		super.onResume();

		_needsAnalyticsStartEvent = true;
		_videoView.prepare();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (isFinishing()) {
			// Re-setting the current values with DispatchChange.YES publishes the final state to
			// listeners only when closing, not on rotation.
			_videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);
			_videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);
			if(!_videoViewModel.model.playInContext) {
				_tracker.trackVideoStop(_videoView.getProgress());
			}
		}

		_videoView.close();

		// Pairs with the add in onCreate, so a destroyed activity no longer receives play-state
		// changes.
		_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);

	}

	@Override
	public void finish() {
		super.finish();
		// Zero resources turn off the exit animation.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		recreate();
	}

	@Override
	public void onError(MediaPlayer mediaPlayer, int what, int extra) {
		DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what,
			extra);
		// A playback error is handled like reaching the end: stop is tracked, the model is reset
		// and the activity closes.
		onFinishedPlaying();
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		boolean result = super.dispatchTouchEvent(ev);

		// The touch is dispatched first; while the controls are visible, a finger held down stops
		// the auto-hide timer and lifting it restarts the timer.
		if (_videoControls.getVisibility() == View.VISIBLE) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				_videoControls.setHideTimerEnabled(false);
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
				_videoControls.setHideTimerEnabled(true);
			}
		}
		return result;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Only leaving for the background is tracked here; a finishing activity tracks its stop in
		// onDestroy, and a configuration change tracks nothing.
		if (!isChangingConfigurations() && !isFinishing()) {
			_tracker.trackVideoStop(_videoView.getProgress());
		}

	}

	private void toggleControlVisibility() {

		_tracker.trackStart(false);
		if (_videoControls.getVisibility() == View.VISIBLE) {
			_videoControls.setHideTimerEnabled(false);
			_videoControls.setVisibility(View.INVISIBLE);
		} else {
			_videoControls.setVisibility(View.VISIBLE);
			_videoControls.setHideTimerEnabled(true);
		}

	}

	@SuppressLint("NewApi")
	private void adjustVideoControlsPositionInImmersiveMode() {
		if (_immersiveModeEnabled) {
			// the _videoControls are placed above the navigation bar
			Point size = new Point();
			// getRealSize includes the navigation bar area, which is why its height is subtracted
			// below; e.g. height 1920, controls 120, bar 144 give topMargin 1656, so the controls
			// end at 1776.
			getWindowManager().getDefaultDisplay().getRealSize(size);

			final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, _videoControls.getHeight());
			layoutParams.topMargin = size.y - _videoControls.getHeight() - _deviceUtils.getSoftNavigationBarHeight();

			_videoControls.setLayoutParams(layoutParams);
		}
	}
}
