package com.brironix.subaru.drive.android.library.operation.exceptions;

import com.brironix.subaru.drive.android.ViewerException;
import com.brironix.subaru.drive.android.ViewerExceptionCode;

/**
 * An exception that occurs when a folio resource fails to download.
 * 
 */
public class PartDownloadException extends ViewerException {
	/** Serialization UID */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor.
	 * 
	 * @param code
	 *            the error code.
	 * @param msg
	 *            the error message.
	 */
	public PartDownloadException(ViewerExceptionCode code, String msg) {
		// The code matters beyond logging. SectionDownloadException maps NETWORK_UNAVAILABLE,
		// INVALID_MD5 and the filesystem and extraction codes to its own codes, and treats any
		// other code as UNKNOWN_ERROR.
		super(code, msg);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param code
	 *            the error code.
	 * @param msg
	 *            the error message.
	 * @param t
	 *            the throwable, if non-null.
	 */
	public PartDownloadException(ViewerExceptionCode code, String msg, Throwable t) {
		super(code, msg, t);
	}
}
