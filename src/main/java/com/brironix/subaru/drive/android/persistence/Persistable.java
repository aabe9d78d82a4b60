package com.brironix.subaru.drive.android.persistence;

/**
 * Marker interface for persistable classes.
 */
public interface Persistable
{

}
