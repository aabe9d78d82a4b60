package com.brironix.subaru.drive.android.analytics.overlays;

/**
 * @description: Interface for overlays that contain an overlay tracker.
 */

public interface ITrackableOverlay {
    /**
     * @returns a reference to the overlays tracker instance.
     */
    public OverlayTracker getTracker();
}
