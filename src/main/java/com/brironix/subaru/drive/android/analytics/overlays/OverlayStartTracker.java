/*
 * Wraps the base tracker so that a start is reported at most once until a stop is reported, and a
 * stop only after a tracked start. The flag can also be set directly to mark a start as already
 * sent, which silences the next start.
 */
package com.brironix.subaru.drive.android.analytics.overlays;

import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.foliomodel.parser.OverlayType;
import com.brironix.subaru.drive.android.model.Article;

public class OverlayStartTracker extends OverlayTracker {

    private boolean _isStartAlreadyTracked;

    public OverlayStartTracker(Overlay overlay, Article parentArticle, OverlayType type) {
        super(overlay, parentArticle, type);
    }

    @Override
    public void trackStart(boolean isAutoStarted) {
        // Repeated starts, auto-started or user-initiated, are dropped here, so the base class
        // passes a start to the parent trackers only once per start/stop cycle.
        if(!_isStartAlreadyTracked) {
            _isStartAlreadyTracked = true;
            super.trackStart(isAutoStarted);
        }
    }

    @Override
    public void trackStop() {
        if(_isStartAlreadyTracked) {
            _isStartAlreadyTracked = false;
            super.trackStop();
        }
    }

    public boolean isStartAlreadyTracked() {
        return _isStartAlreadyTracked;
    }

    public void setStartAlreadyTracked(boolean value) {
        _isStartAlreadyTracked = value;
    }
}
