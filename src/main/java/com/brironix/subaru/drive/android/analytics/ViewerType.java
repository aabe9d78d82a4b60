/*
 * Names the viewer build kind, development or distribution, with toString giving the capitalized
 * label as its text form.
 */
package com.brironix.subaru.drive.android.analytics;

/**
 * Enum for viewer type
 */
public enum ViewerType {
    DEVELOPMENT("Development"),
    DISTRIBUTION("Distribution"),    
    ;

    String _type;
    
    ViewerType(String type)
    {
        _type=type;
    }
    
    @Override
    public String toString(){
        return _type;
    }
}
