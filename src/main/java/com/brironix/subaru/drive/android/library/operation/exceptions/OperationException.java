package com.brironix.subaru.drive.android.library.operation.exceptions;

import com.brironix.subaru.drive.android.ViewerException;
import com.brironix.subaru.drive.android.ViewerExceptionCode;

/**
 * An exception that occurred during a queued operation.
 * 
 */
public class OperationException extends ViewerException {
	/** Serialization UID */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor.
	 * 
	 * @param code
	 *            the error code.
	 * @param msg
	 *            the detail message.
	 */
	public OperationException(ViewerExceptionCode code, String msg) {
		// User-facing text is not overridden here, so it is whatever ViewerException provides.
		super(code, msg);
	}
	
}
