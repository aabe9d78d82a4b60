package com.brironix.subaru.drive.android.analytics.overlays;

import android.graphics.Rect;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.analytics.AnalyticsEventHelper;
import com.brironix.subaru.drive.android.analytics.EngagementType;
import com.brironix.subaru.drive.android.analytics.TrackerService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.LayoutType;
import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.foliomodel.parser.OverlayType;
import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;
import com.brironix.subaru.drive.android.model.Article;

import javax.inject.Inject;

/**
 * @description: Base class for overlay tracking. This class supports the following features:
 *
 * - Supports tracking of viewing through trackView().
 * - Supports tracking of engagement, either auto-started or user-initiated. User-initiated starts are also propagated 'upwards'
 *      to each level of the parent tracker, see 'trackUserInitiatedStartTriggeredByInnerOverlay'.
 */

public class OverlayTracker {

    protected String _overlayName;
    protected OverlayType _overlayType;
    protected int _screenIndex;
    protected int _stackIndex;
    protected OverlayTracker _parent;
    protected boolean _ownTrackingEnabled;

    @Inject protected TrackerService _trackerService;
    @Inject FolioViewUtils _folioViewUtils;

    public OverlayTracker(Overlay overlay, Article parentArticle, OverlayType type) {
        _overlayName = overlay.id;
        _overlayType = type;
        _ownTrackingEnabled = true;
        _stackIndex = parentArticle.getIndex();
        // Injection must happen before computeScreenIndex, which relies on the injected
        // _folioViewUtils; calling it earlier would throw a NullPointerException.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _screenIndex = computeScreenIndex(overlay, parentArticle);

        // The right-binding adjustment runs after the raw index is computed and also applies to
        // the -1 and 0 values.
        if (parentArticle.getFolio() != null && parentArticle.getFolio().isRightBinding()) {
            _screenIndex = AnalyticsEventHelper.adjustScreenIndexForRightBinding(_screenIndex, parentArticle, _folioViewUtils.articleIsPortrait(parentArticle));
        }
    }

    protected int computeScreenIndex(Overlay overlay, Article parentArticle) {
        int screenIndex = 0;
        // Smooth-scrolling articles keep screen index 0, and -1 means the bounds were unknown.
        if (!_folioViewUtils.isCurrentArticleSmoothscrolling(parentArticle)) {
            Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, parentArticle);
            Dimension folioDimension = _folioViewUtils.getCurrentFolioDimensions(parentArticle.getFolio());
            if (overlayBounds == null) {
                //no bounds available, mark the screen index as unknown
                screenIndex = -1;
                DpsLog.w(DpsLogCategory.ANALYTICS, "overlayBounds is null");
            } else {
                LayoutType layoutType = _folioViewUtils.getCurrentArticleLayoutPolicy(parentArticle);
                // Integer division gives the zero-based screen holding the overlay's center, e.g.
                // center x 2500 with folio width 1024 gives screen 2. A zero width or height would
                // throw.
                screenIndex = layoutType == LayoutType.VERTICAL ?
                        overlayBounds.centerY() / folioDimension.height :
                        overlayBounds.centerX() / folioDimension.width;
            }
        }
        return screenIndex;
    }

    public void trackView() {
        _trackerService.trackFolioOverlayView(_overlayName, _overlayType, _stackIndex, _screenIndex);
    }

    /**
     * @description: Tracks a user-initiated start of this overlay that was triggered by an inner overlay, and passes it on
     * to the parent tracker.
     * @param triggeringOverlayName: name of the inner overlay that triggered the start
     * @param triggeringOverlayType: type of the inner overlay that triggered the start
     */
    protected void trackUserInitiatedStartTriggeredByInnerOverlay(String triggeringOverlayName, OverlayType triggeringOverlayType) {
        doOwnTrackStart(false, triggeringOverlayName, triggeringOverlayType);
        if(_parent != null) {
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(triggeringOverlayName, triggeringOverlayType);
        }
    }

    public void trackStart(boolean autoTracked) {
        doOwnTrackStart(autoTracked, null, null);
        // Auto-started overlays are never propagated; only user-initiated starts reach the
        // parents.
        if(_parent != null && !autoTracked) {
            //propagate the tracking to the parents
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(_overlayName, _overlayType);
        }
    }

    /**
     * With own tracking disabled, this level sends nothing but still forwards to its parent.
     */
    protected void doOwnTrackStart(boolean autoTracked, String triggeringOverlayName, OverlayType triggeringOverlayType) {
        if(_ownTrackingEnabled) {
            _trackerService.trackFolioOverlayStarted(_overlayName, _overlayType, _stackIndex, _screenIndex,
                    (autoTracked ? EngagementType.AUTO_STARTED : EngagementType.USER_INITIATED), triggeringOverlayName, triggeringOverlayType);
        }
    }

    public void trackStop() {
        if (_ownTrackingEnabled) {
            _trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
        }
    }

    /**
     * Parents are set after construction, so a start before setParent is not propagated.
     */
    public void setParent(OverlayTracker parent) {
        _parent = parent;
    }

    public void setOwnTrackingEnabled(boolean value) {
        _ownTrackingEnabled = value;
    }
}
