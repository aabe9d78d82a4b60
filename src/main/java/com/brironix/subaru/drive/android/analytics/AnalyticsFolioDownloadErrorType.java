package com.brironix.subaru.drive.android.analytics;

/**
 * error type corresponds to the actions invoked from the listener.
 *
 *
 */
public enum AnalyticsFolioDownloadErrorType {
    NETWORK_ERROR("Network Error"),
    DISK_ERROR("Disk Space Error"),
    VIEWER_ERROR("Viewer Error"),
    FULFILLMENT_ERROR("Fulfillment Service Error");

    String _errorType;

    AnalyticsFolioDownloadErrorType(String errorType) {
        this._errorType = errorType;
    }

    @Override
    public String toString() {
        // The readable label is what callers get from toString(), not the constant name.
        return _errorType;
    }
}
