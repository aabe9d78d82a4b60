package com.brironix.subaru.drive.android.analytics;

/**
 * Two ways an overlay can start, each with a lowercase label that toString returns.
 */
public enum EngagementType {
    USER_INITIATED("user initiated"),
    AUTO_STARTED("auto-start");

    private String _name;

    EngagementType(String name) {
        _name = name;
    }

    public String toString() {
        return _name;
    }
}
