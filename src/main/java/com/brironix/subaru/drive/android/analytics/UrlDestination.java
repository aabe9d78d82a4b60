/*
 * Lists where a clicked URL opened, with toString returning a label such as "InWebViewer" for
 * TrackEvent.urlDestination.
 */
package com.brironix.subaru.drive.android.analytics;

@SuppressWarnings("javadoc")
public enum UrlDestination
{
IN_APP_VIEWER("InAppViewer"),
IN_DEVICE_BROWSER("InDeviceBrowser"),
IN_WEB_VIEWER("InWebViewer");

private String _destination;

private UrlDestination(String destination)
{
    _destination = destination;
}


@Override
public String toString()
{
    return _destination;
}
}
