/*
 * Keeps the playback state of one video overlay, namely seek position, playing flag and the
 * position where playback last finished, and announces seek and play changes through two signals.
 * Seek time and the playing flag go through the inherited read/write lock, and the setters release
 * it before dispatching, so listeners can call the getters straight away. Each instance also owns
 * an analytics tracker for its overlay and article.
 */
package com.brironix.subaru.drive.android.folioview.model;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.analytics.overlays.VideoOverlayTracker;
import com.brironix.subaru.drive.android.content.overlays.CustomVideoView;
import com.brironix.subaru.drive.android.foliomodel.VideoOverlay;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.signal.SignalFactory;

public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay> {
	private int _seekTime = 0;
	private boolean _isPlaying = false;
	/**
	 * Stays -1 until setFinishedSeekTime is called; it is not guarded by the lock, and reset
	 * leaves it unchanged.
	 */
	private int _finishedPlayingSeekTime = -1;
	/**
	 * This initializer can use _signalFactory because the superclass constructor has already
	 * injected it by the time subclass fields are set up.
	 */
	private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal
			= _signalFactory.createSignal();
	private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal
			= _signalFactory.createSignal();

	private VideoOverlayTracker _tracker;
	
	public VideoOverlayViewModel(VideoOverlay overlay, Article article) {
		super(overlay, article);
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_tracker = new VideoOverlayTracker(overlay, article);
	}

	public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
		return _seekTimeChangedSignal;
	}

	/**
	 * Changes the seek time stored in this VideoOverlayViewModel in a thread-safe way.
	 * The videoPlayerView is only passed on with the seek time changed signal.
	 */
	public void setSeekTime(int seekTime, CustomVideoView videoPlayerView, DispatchChange willDispatchUpdate) {
		_writeLock.lock();
		try {
			_seekTime = seekTime;
		} finally {
			_writeLock.unlock();
		}

		// With DispatchChange.NO the value is stored without notifying listeners.
		if (willDispatchUpdate == DispatchChange.YES)
			_seekTimeChangedSignal.dispatch(videoPlayerView);
	}

	public int getSeekTime() {
		_readLock.lock();
		try {
			return _seekTime;
		} finally {
			_readLock.unlock();
		}
	}

	public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
		return _isPlayingChangedSignal;
	}

	/**
	 * Changes the playing state of the view model in a thread-safe manner.
	 */
	public void setPlaying(boolean isPlaying, Object sender, DispatchChange willDispatchUpdate) {
		_writeLock.lock();
		try {
			_isPlaying = isPlaying;
		} finally {
			_writeLock.unlock();
		}

		if (willDispatchUpdate == DispatchChange.YES)
			_isPlayingChangedSignal.dispatch(sender);
	}

	public boolean isPlaying() {
		_readLock.lock();
		try {
			return _isPlaying;
		} finally {
			_readLock.unlock();
		}
	}

	public void setFinishedSeekTime(int finishedSeekTime) {
		_finishedPlayingSeekTime = finishedSeekTime;
	}

	public int getFinishedSeekTime() {
		return _finishedPlayingSeekTime;
	}

	/**
	 * Restores seek time 0 and the not-playing state but dispatches neither signal, so listeners
	 * are not told about the reset.
	 */
	public void reset() {
		_writeLock.lock();
		try {
			_isPlaying = false;
			_seekTime = 0;
		} finally {
			_writeLock.unlock();
		}
	}

	public VideoOverlayTracker getTracker() {
		return _tracker;
	}
}
