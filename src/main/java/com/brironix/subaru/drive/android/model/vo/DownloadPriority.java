/*
 * Maps three download priority levels to lowercase names. fromString compares text against
 * toString ignoring case, so "HIGH" and "high" both give HIGH, while null or unmatched text gives
 * null.
 */
package com.brironix.subaru.drive.android.model.vo;

/**
 * Download priority of zipped content.
 */
public enum DownloadPriority
{
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high");
    private final String _priority;

    private DownloadPriority(String priority)
    {
        this._priority = priority;
    }

    public static DownloadPriority fromString(String priority)
    {
        if ( priority != null )
        {
            for ( DownloadPriority item : DownloadPriority.values() )
            {
                if ( priority.equalsIgnoreCase(item.toString()) )
                    return item;
            }
        }
        return null;
    }

    @Override
    public String toString()
    {
        return this._priority;
    }
}
