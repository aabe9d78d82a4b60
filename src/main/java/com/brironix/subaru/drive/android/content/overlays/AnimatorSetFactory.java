/*
 * Wraps AnimatorSet construction in an instance method that returns a new, empty set on every
 * call.
 */
package com.brironix.subaru.drive.android.content.overlays;

import android.animation.AnimatorSet;

public class AnimatorSetFactory {

    public AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }
}
