/*
 * Reports video playback events for one video overlay through the injected tracker service, tagged
 * with the overlay name, stack index and screen index. A video start is sent once per play cycle:
 * trackVideoStart clears the flag and only trackVideoStop sets it again, while pause and resume
 * are always forwarded and never change the flag.
 */
package com.brironix.subaru.drive.android.analytics.overlays;

import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.foliomodel.parser.OverlayType;
import com.brironix.subaru.drive.android.model.Article;

public class VideoOverlayTracker extends OverlayTracker {

    private boolean _shouldSendVideoStart;

    public VideoOverlayTracker(Overlay overlay, Article parentArticle) {
        super(overlay, parentArticle, OverlayType.VIDEO);
        _shouldSendVideoStart = true;
    }

    public void trackVideoStart(int videoPositionMs, int videoDuration) {
        // For example, starts at 0 ms and at 5000 ms with no stop between send only the 0 ms
        // event.
        if(_shouldSendVideoStart) {
            _shouldSendVideoStart = false;
            _trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex, videoPositionMs, videoDuration);
        }
    }

    public void trackVideoStop(int videoPositionMs) {
        _shouldSendVideoStart = true;
        _trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex, videoPositionMs);
    }

    public void trackVideoPause(int videoPositionMs) {
        _trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex, videoPositionMs);
    }

    public void trackVideoResume(int videoPositionMs) {
        _trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex, videoPositionMs);
    }
}
