/*
 * Exception for a missing network connection, carrying the NETWORK_UNAVAILABLE code and an empty
 * detail message. Its user-facing text is always the connectivity string.
 */
package com.brironix.subaru.drive.android.library.operation.exceptions;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.ViewerException;
import com.brironix.subaru.drive.android.ViewerExceptionCode;

/**
 * Exception for errors when the network is unavailable.
 * 
 */
public class NetworkUnavailableException extends ViewerException {
	/** Serialization UID */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor.
	 */
	public NetworkUnavailableException() {
		// The code is fixed here, so this exception cannot be created with any other code.
		super(ViewerExceptionCode.NETWORK_UNAVAILABLE, "");
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brironix.subaru.drive.android.ViewerException#
	 * getUserFacingErrorMessage()
	 */
	@Override
	public String getUserFacingErrorMessage() {
		return MainApplication.getResourceString(R.string.error_message_connectivity);
	}
	
}
