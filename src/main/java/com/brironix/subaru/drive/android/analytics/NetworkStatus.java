package com.brironix.subaru.drive.android.analytics;

/**
 * Online or offline state, whose toString returns the lowercase label stored per constant.
 */
public enum NetworkStatus {
    ONLINE("online"),
    OFFLINE("offline");

    String _status;

    NetworkStatus(String status) {
        _status = status;
    }

    @Override
    public String toString() {
        return _status;
    }
}
