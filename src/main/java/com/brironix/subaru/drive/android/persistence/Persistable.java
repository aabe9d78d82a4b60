package com.brironix.subaru.drive.android.persistence;

/**
 * Marker interface for persistable classes.
 */
public interface Persistable
{
	void persist() throws java.sql.SQLException;

	void unpersist() throws java.sql.SQLException;
}
