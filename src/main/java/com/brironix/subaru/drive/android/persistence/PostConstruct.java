package com.brironix.subaru.drive.android.persistence;

/**
 * Objects implementing this are injected and get postConstruct called when
 * they are put into the {@link ModelObjectCache}, if shouldPostConstruct
 * returns true.
 */
public interface PostConstruct
{

    /**
     * Checked when a new instance is cached; false also skips injection.
     */
    public boolean shouldPostConstruct();

    public void postConstruct();
}
