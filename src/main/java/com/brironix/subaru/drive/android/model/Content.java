package com.brironix.subaru.drive.android.model;

import com.brironix.subaru.drive.android.library.operation.OperationOwner;
import com.brironix.subaru.drive.android.persistence.Persistable;

/**
 * @param <T> The class of the Implementing class in order to dispatch signals correctly
 */
public interface Content<T> extends OperationOwner, Persistable {

	/**
	 * Returns the size, in bytes, of the base content
	 * 
	 * @return the size, in bytes, of the base content
	 */
	public long getDownloadSize();

	/**
	 * This is a UUID used to create the location on disk where the contents of this object will be persisted. This
	 * should be set once, immediately after creation, and not change thereafter
	 * 
	 * @return A UUID that is the name of the directory that will contain this piece of content
	 */
	public String getLocalStorageId();

}
