/*
 * Tracks play state and volume for a playable item in memory, without driving any media itself.
 * Play, pause and reset each change the state only when that transition applies, and each reports
 * whether it changed. The single registered listener is notified with the new state.
 */
package com.brironix.subaru.drive.android.content.delegates;

import com.brironix.subaru.drive.android.content.IPlayableContent;

/**
 * A basic IPlayable content implementation of playable.
 */
public class ContentPlayDelegate implements IPlayable {

    /**
     * Starts RESET with full volume.
     */
    private PlayState _state = PlayState.RESET;
    private float _volume = 1.0f;
    private final IPlayableContent _playable;

    /**
     * One listener at most, replaced by each set call; it may be null, so every notification is
     * guarded.
     */
    private OnPlayStateChangedListener _listener;

    public ContentPlayDelegate(IPlayableContent playableContent) {
        _playable = playableContent;
    }

    @Override
    public boolean play() {
        boolean change = false;

        // Play succeeds from RESET or PAUSED; calling it while already PLAYING returns false and
        // notifies nothing.
        if (_state != PlayState.PLAYING) {
            _state = PlayState.PLAYING;
            change = true;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.PLAYING);
            }
        }

        return change;
    }

    @Override
    public boolean pause() {
        boolean change = false;

        // Pause works only from PLAYING, so pausing a RESET item returns false.
        if (_state == PlayState.PLAYING) {
            _state = PlayState.PAUSED;
            change = true;
            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.PAUSED);
            }
        }

        return change;
    }

    @Override
    public void release() {
        if (_state == PlayState.PLAYING) {
        }
    }

    @Override
    public boolean reset() {
        boolean change = false;

        // Reset succeeds from PLAYING or PAUSED.
        if (_state != PlayState.RESET) {
            _state = PlayState.RESET;
            change = true;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.RESET);
            }
        }

        return change;
    }

    @Override
    public PlayState getPlayState() {
        return _state;
    }

    @Override
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        _listener = listener;
    }

    @Override
    public boolean changeVolume(float volume) {
        boolean change = false;

        // Accepts 0 through 1 inclusive; e.g. from 1.0, changeVolume(0.5) returns true, repeating
        // it returns false, and 1.5 throws.
        if (!(volume < 0.0f || volume > 1.0f)) {
            if (_volume != volume) {
                change = true;
                _volume = volume;
            }
        } else {
            throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
        }

        return change;
    }

    @Override
    public float getVolume() {
        return _volume;
    }
}
