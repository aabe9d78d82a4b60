package com.brironix.subaru.drive.android.content.delegates;

import com.brironix.subaru.drive.android.content.IPlayableContent;

/**
 * An delegate to play/pause audio/video/animation/etc.
 */
public interface IPlayable {

    /** Play/resume act/play/b/animation. */
    boolean play();
    /** Pause an act/play/b/animation. */
    boolean pause();
    /** Release any system resources if needed */
    void release();
    /**
     * Reset the act/play/b/animation to the fist frame but without clearing all content.
     * @return True if it changed state with this reset
     */
    boolean reset();
    /** Get the current play state for the act/play/b/animation. */
    PlayState getPlayState();
    /** Set a call back on play state changed. */
    void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);

    /**
     * Change the volume of the act/play/b/animation. must be between 0 and 1 inclusive.
     * @param volume Must be between 0 and 1 inclusive
     * @return True if the value actually changes
     */
    boolean changeVolume(float volume);
    /** Get the current volume. */
    float getVolume();

    /** Scenarios for changing a play state */
    public enum PlayState {
        /**
         * Order matters only where code compares ordinals; none is compared here.
         */
        RESET,
        PLAYING,
        PAUSED
    }

    /** Event listener for changing play states. */
    public interface OnPlayStateChangedListener {

        /**
         * Called when the play state changes with a new status
         * @param owner The owner of this playable.
         * @param playState The play to set
         */
        void onPlayStateChange(IPlayableContent owner, PlayState playState);
    }

}
