/*
 * Download states paired with the display strings that toString returns. fromString does the
 * reverse lookup, comparing the input case-insensitively against each value's text.
 */
package com.brironix.subaru.drive.android.analytics;

/**
 * AnalyticsFolioDownloadPathingState corresponds to the actions invoked from the listener.
 *
 *
 */
public enum AnalyticsFolioDownloadPathingState {
    USER_STARTED("user started"),
    PAUSED_BY_ERROR("paused by error"),
    PAUSED_BY_USER("user paused"),
    PAUSED_BY_DOWNLOAD("paused by another download"),
    /**
     * FAILED is written as "terminated", so fromString("failed") throws rather than returning
     * FAILED.
     */
    FAILED("terminated"),
    CANCELLED("cancelled"),
    COMPLETED("completed"),
    NETWORK_ERROR("Network Error"),
    DISK_ERROR("Disk Space Error"),
    VIEWER_ERROR("Viewer Error"),
    FULFILLMENT_ERROR("Fulfillment Service Error");

    String _downloadStatus;
    AnalyticsFolioDownloadPathingState(String status) {
        this._downloadStatus = status;
    }

    @Override
    public String toString() {
        return _downloadStatus;
    }

    public static AnalyticsFolioDownloadPathingState fromString(String s) {
        // A null input or text that matches no state reaches the IllegalArgumentException. For
        // example, "User Paused" returns PAUSED_BY_USER.
        if (s != null) {
            for (AnalyticsFolioDownloadPathingState state : AnalyticsFolioDownloadPathingState.values()) {
                if (s.equalsIgnoreCase(state.toString())) {
                    return state;
                }
            }
        }
        throw new IllegalArgumentException("Unknown Pathing State");
    }
}
