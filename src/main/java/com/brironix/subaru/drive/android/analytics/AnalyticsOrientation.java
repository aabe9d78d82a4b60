/*
 * Maps device orientations to analytics labels; toString returns the stored label, which is null
 * for OTHER, and isFlipped is true only for the two flipped constants.
 */
package com.brironix.subaru.drive.android.analytics;

public enum AnalyticsOrientation {
    PORTRAIT("Portrait"),
    PORTRAIT_FLIPPED("PortraitFlipped"),
    LANDSCAPE("Landscape"),
    LANDSCAPE_FLIPPED("LandscapeFlipped"),
    OTHER(null);

    String _orientation;

    AnalyticsOrientation(String orientation) {
        _orientation = orientation;
    }

    @Override
    public String toString() {
        return _orientation;
    }

    public boolean isFlipped() {
        return (this == PORTRAIT_FLIPPED || this == LANDSCAPE_FLIPPED);
    }
}
