package com.brironix.subaru.drive.android.analytics;

/**
 * Running or paused state of a folio download; toString returns the label stored for each
 * constant, such as DownloadPaused.
 */
public enum FolioDownloadAnalyticsState {
    DOWNLOAD_RUNNING("DownloadRunning"),
    DOWNLOAD_PAUSED("DownloadPaused");

    String _downloadState;

    FolioDownloadAnalyticsState(String downloadState) {
        _downloadState = downloadState;
    }

    @Override
    public String toString() {
        return _downloadState;
    }
}
