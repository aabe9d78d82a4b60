package com.brironix.subaru.drive.android.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

/**
 * The SlideshowAnimator class is used to animate between two views in a cross-fade transition. It
 * performs the transition by manipulating the alpha value of two StateView objects.
 */
public class SlideshowAnimator implements Animator.AnimatorListener {
    private final Object _synchronizer;
    private final MultiStateOverlayView _msoView;
    private final StateView _fadeInView;
    private final StateView _fadeOutView;
    private final AnimatorSet _animatorSet;
    /**
     * Set once in the constructor and compared against the device API level, so every later check
     * reads the same answer without calling Build again.
     */
    private final boolean _needsSoftwareRendering;
    /**
     * True only after cancel() ran before completion; once set, terminate() ignores any further
     * call, including the onAnimationEnd() that AnimatorSet.end() triggers.
     */
    private boolean _isCanceled = false;
    /**
     * Set on the first terminate(), whether by cancel() or by completion; start() checks it so a
     * cancelled animator never runs.
     */
    private boolean _isTerminated = false;
    private Signal.Handler<StateView> _handler;

    @Inject
    AnimatorSetFactory _animatorSetFactory;

    /**
     * Constructor
     * @param msoView Parent view, used for framing visibility blockers. Should be the MSO view.
     * @param fadeInView The view to fade in. May be null if fadeOutView is not null.
     * @param fadeOutView The view to fade out. May be null if fadeInView is not null.
     * @param duration How long to animate, in milliseconds.
     * @param signalFactory Not used by this class.
     * @param synchronizer Object used to synchronize state so operation is thread-safe. Note that
     *                     this lock object is shared rather than created by this animator. It
     *                     should be shared by the overall multi-view system, whose state will be
     *                     manipulated by this object and its calling environment. Thus the same
     *                     object should be used throughout.
     */
    public SlideshowAnimator(
            MultiStateOverlayView msoView,
            StateView fadeInView,
            StateView fadeOutView,
            int duration,
            SignalFactory signalFactory,
            Object synchronizer) {

        // Injection must run before the animator set is created below, because _animatorSetFactory
        // is filled only by this call.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Protect against meaningless use
        if ((fadeInView == null) && (fadeOutView == null)) {
            // With both views null there would be nothing to animate and playTogether() would
            // receive an empty collection.
            throw new InvalidParameterException("Cannot create a crossfade animation without " +
                                                "at least one view object.");
        }

        // Remember state for later use
        _msoView = msoView;
        _fadeInView = fadeInView;
        _fadeOutView = fadeOutView;
        _synchronizer = synchronizer;

        // Create and configure the animation set
        _animatorSet = _animatorSetFactory.createAnimatorSet();

        // Compose the animations
        Collection<Animator> animators = new ArrayList<>();
        if (fadeInView != null) {
            // The fade-in view goes from fully transparent to opaque, so its alpha is 0 at the
            // start even if it was visible before.
            Animator animation = ObjectAnimator.ofFloat(_fadeInView, "alpha", 0, 1);
            animation.setDuration(duration);
            animators.add(animation);
        }
        if (fadeOutView != null) {
            Animator animation = ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1, 0);
            animation.setDuration(duration);
            animators.add(animation);
        }

        // Configure the animation set
        _animatorSet.addListener(this);
        // Both fades share one duration and run in parallel, so a cross-fade keeps the total alpha
        // visually balanced at every point.
        _animatorSet.playTogether(animators);

        // Honor software rendering requirements
        _needsSoftwareRendering = (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
    }

    /**
     * Sets a handler for receiving a notification regarding successful completion of the overall
     * crossfade animation.
     * @param handler Object used to get completion notifications.
     */
    public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler) {
        _handler = handler;
    }

    /**
     * Starts animator set if it hasn't been terminated (after which time it will not run).
     */
    public void start() {
        // The lock is shared with the overlay system, so starting, cancelling and the
        // visibility-blocker changes never interleave with other state changes.
        synchronized (_synchronizer) {

            // Don't start a terminated animation
            if (!_isTerminated) {

                // Use software layers during the fade on API level 15
                if (_fadeInView != null) {
                    if (_needsSoftwareRendering) {
                        // Software layers are used only on API level 15; terminate() restores
                        // hardware layers, but only on the cancel path.
                        _fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }

                    // Be sure that element is visible for fade-in
                    _fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
                }

                if ((_fadeOutView != null) && (_needsSoftwareRendering)) {
                    _fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                }

                _animatorSet.start();
            }
        }
    }

    /**
     * Ends any running animations without notifying the completion handler.
     */
    public void cancel() {
        // Passing false marks the animation as cancelled and keeps the completion handler from
        // being called.
        terminate(false);
    }

    /*
     * Returns canceled state of animation. This is only true after cancel() was called before the
     * animations completed; it does not mean the same as "!isRunning()".
     */
    public boolean isCanceled() {
        return _isCanceled;
    }

    /**
     * Terminates the animation and restores the views for reuse.
     * @param animationsCompleted True if forced by onAnimationEnd(). False if stopped through a
     *                            call to cancel().
     */
    private void terminate(boolean animationsCompleted) {
        synchronized (_synchronizer) {

            // Nothing more to do once canceled
            if (!_isCanceled) {

                // Checked by start(); once true, a later start() does nothing.
                _isTerminated = true; // <-- _isTerminated is forcibly set on the first receipt of
                                      // either cancel() or onAnimationEnd()

                // Override manual cancellation if completion occurred
                if (!animationsCompleted) {

                    _isCanceled = true; // <-- only in this case is _isCanceled set

                    // Cancel animation set object
                    if (_animatorSet.isRunning()) {
                        // end() jumps both views to their final alpha and fires onAnimationEnd();
                        // that nested terminate(true) returns at once because _isCanceled is
                        // already true, so the handler is not notified.
                        _animatorSet.end();
                    }

                    // Honor software rendering requirements
                    if ((_fadeInView != null) && (_needsSoftwareRendering)) {
                        _fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
                    }
                    if ((_fadeOutView != null) && (_needsSoftwareRendering)) {
                        _fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
                    }
                }

                // Repair effects of animation and prepare for reuse
                if (_fadeOutView != null) {
                    // The faded-out view gets the MSO blocker back so it stays hidden after its
                    // alpha reaches 0, on both the completion and cancel paths.
                    _fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
                }

				/*
                 * Only when the animation ends because of successful completion should the
                 * handler be notified.
				 */
                if ((animationsCompleted) && (_handler != null)) {
                    // The handler receives the fade-in view, which may be null when only a
                    // fade-out was requested.
                    _handler.onDispatch(_fadeInView);
                }
            }
        }
    }

    // AnimatorListener.onAnimationStart() implementation
    @Override
    public void onAnimationStart(Animator animation) {

    }

    // AnimatorListener.onAnimationEnd() implementation
    @Override
    public void onAnimationEnd(Animator animation) {
        // Called on normal completion; when cancel() ends the set, it also arrives here but is
        // ignored as described in terminate().
        terminate(true);
    }

    // AnimatorListener.onAnimationCancel() implementation
    @Override
    public void onAnimationCancel(Animator animation) {

    }

    // AnimatorListener.onAnimationRepeat() implementation
    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
