/*
 * A FrameLayout overlay with play/pause, fullscreen and seek controls that both drives and mirrors
 * an attached CustomVideoView. The two button clicks don't touch playback directly: they dispatch
 * signals for other code to act on. Seeking calls the video view directly, pausing it during a
 * drag and resuming it only if it had been playing. Callbacks from the video view update the seek
 * bar's range and position and the play icon. Each user action restarts a four-second timer that
 * hides the overlay.
 */
package com.brironix.subaru.drive.android.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.content.delegates.IPlayable;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;

import javax.inject.Inject;

public class CustomVideoControls extends FrameLayout
		implements SeekBar.OnSeekBarChangeListener, CustomVideoView.OnPlayStateChangeListener,
		CustomVideoView.OnProgressListener, CustomVideoView.OnReadyListener {

	public static enum FullscreenState {
		YES, NO
	}

	/**
	 * The payload is the requested state, which is the opposite of the current one.
	 */
	private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
	private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;

	@Inject
	SignalFactory _signalFactory;

	protected CustomVideoView _videoView;

	private final ImageButton _togglePlayButton;
	private final ImageButton _fullscreenButton;
	private final SeekBar _seekBar;

	/**
	 * Set only when a drag starts on a playing video and cleared when it ends, so only such drags
	 * resume playback.
	 */
	private boolean _wasPlaying;

	/**
	 * Applied in onReady once the seek bar max is the video duration; before that, SeekBar clamps
	 * progress to its old max, so 5000 against the default max of 100 would show as 100.
	 */
	private int _seekToWhenReady = 0;

	public CustomVideoControls(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inject dependencies
		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(CustomVideoControls.this);

		// Must follow the inject call above, because _signalFactory is null until then.
		_togglePlayClickedSignal = _signalFactory.createSignal();
		_fullscreenClickedSignal = _signalFactory.createSignal();

		// Inflate the layout
		inflate(getContext(), R.layout.view_layer_custom_video_controls, CustomVideoControls.this);

		_togglePlayButton = (ImageButton) findViewById(R.id.video_controls_toggle_playing);
		_togglePlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks made before setCustomVideoView do nothing.
				if (null != _videoView) {
					if (_videoView.isPlaying()) {

						// A playing video yields a request to pause it.
						_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);

					} else {
						_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
					}
					setHideTimerEnabled(true);
				}
			}
		});

		_fullscreenButton = (ImageButton) findViewById(R.id.video_controls_fullscreen);
		_fullscreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_fullscreenClickedSignal.dispatch(null);
				setHideTimerEnabled(true);
			}
		});

		_seekBar = (SeekBar) findViewById(R.id.video_controls_seekbar);
		_seekBar.setOnSeekBarChangeListener(CustomVideoControls.this);

	}

	/**
	 * Detaching the listeners stops the previous view from updating these controls; a null
	 * argument fails at the first add call below.
	 */
	public void setCustomVideoView(CustomVideoView videoView) {

		// Remove listeners from old video view, if applicable
		if (null != _videoView) {
			_videoView.removeOnReadyListener(CustomVideoControls.this);
			_videoView.removeOnProgressListener(CustomVideoControls.this);
			_videoView.removeOnPlayStateChangeListener(CustomVideoControls.this);
		}

		_videoView = videoView;

		_videoView.addOnReadyListener(CustomVideoControls.this);
		_videoView.addOnProgressListener(CustomVideoControls.this);
		_videoView.addOnPlayStateChangeListener(CustomVideoControls.this);
	}

	public int getSeekBarProgress() {
		return _seekBar.getProgress();
	}

	public void setSeekBarProgress(int progress) {
		// Kept for onReady, since the bar's max may not yet cover this value.
		_seekToWhenReady = progress;
		_seekBar.setProgress(progress);
	}

	private Runnable _hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Does nothing while the overlay is not visible. Removing before posting keeps at most one
	 * pending hide, so repeated calls push the deadline to 4000 ms after the latest call.
	 */
	public void setHideTimerEnabled(boolean enabled) {
		if (View.VISIBLE == getVisibility()) {
			if (enabled) {
				removeCallbacks(_hideControlsRunnable);
				postDelayed(_hideControlsRunnable, 4000L);
			} else {
				removeCallbacks(_hideControlsRunnable);
			}
		}
	}

	/**
	 * YES shows the minimize icon and NO shows the maximize icon; a null state throws.
	 */
	void setFullscreenState(FullscreenState state) {
		if (null == state) {
			throw new IllegalArgumentException("State must be non-null!");
		}

		if (FullscreenState.YES == state) {
			_fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.button_fullscreen_minimize));
		} else {
			_fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.button_fullscreen_maximize));
		}
	}

	Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
		return _togglePlayClickedSignal;
	}

	Signal<Void> getFullscreenClickedSignal() {
		return _fullscreenClickedSignal;
	}

	/* CustomVideoView listeners */

	@Override
	public void onReady() {
		if (null != _videoView) {
			// Using the duration as the max puts bar progress in the same units that seekTo
			// receives.
			_seekBar.setMax(_videoView.getDuration());
			_seekBar.setProgress(_seekToWhenReady);
		}
	}

	@Override
	public void onProgress(int progress) {
		// fromUser is false here, so onProgressChanged does not seek the video back.
		_seekBar.setProgress(progress);
	}

	@Override
	public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing currentState) {

		Resources resources = getResources();

		if (CustomVideoView.OnPlayStateChangeListener.Playing.YES == currentState) {
			_togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.button_pause));
		} else {
			_togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.button_play));
		}
	}

	/* OnSeekBarChangeListener */

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (null != _videoView && fromUser) {
			// Only user drags seek, and each one also restarts the hide timer.
			_videoView.seekTo(_seekBar.getProgress(), true);
			setHideTimerEnabled(true);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (null != _videoView) {
			// pause is called in every state, but only a PLAYING video sets the flag.
			if (CustomVideoView.State.PLAYING == _videoView.getState()) {
				_wasPlaying = true;
			}
			_videoView.pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (null != _videoView) {
			if (_wasPlaying) {
				_videoView.play();
			}
			// Reset so that a later drag over a paused video won't start playback.
			_wasPlaying = false;
		}
	}

}
