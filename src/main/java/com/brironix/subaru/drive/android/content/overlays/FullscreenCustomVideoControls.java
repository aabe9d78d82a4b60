/*
 * Extends the video controls so that, when immersive mode is enabled, showing or hiding them also
 * changes the system UI flags on the inherited _videoView. While the controls are shown, only the
 * layout flags are set, so content stays laid out as fullscreen and the bars may appear. While
 * they are hidden, flags are added that hide the navigation and status bars, dim them and keep
 * immersive mode.
 */
package com.brironix.subaru.drive.android.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brironix.subaru.drive.android.utils.DeviceUtils;

import javax.inject.Inject;

public class FullscreenCustomVideoControls extends CustomVideoControls {
    @Inject
    DeviceUtils _deviceUtils;

    private final boolean _immersiveModeEnabled;

    public FullscreenCustomVideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);

        // _deviceUtils is read right after super(), so it must already be injected by then; the
        // setting is read once and stays fixed for this view's life.
        _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();
    }

    @SuppressLint("InlinedApi")
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Does nothing without immersive mode or before _videoView is set; super.setVisibility
        // always runs first.
        if (_immersiveModeEnabled && (_videoView != null)) {
            if (visibility == View.VISIBLE) {
                _videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            else {
                _videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                                | View.SYSTEM_UI_FLAG_IMMERSIVE
        );
            }
        }
    }
}
