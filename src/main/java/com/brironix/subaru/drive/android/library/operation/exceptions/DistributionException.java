package com.brironix.subaru.drive.android.library.operation.exceptions;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.ViewerException;
import com.brironix.subaru.drive.android.ViewerExceptionCode;

import java.net.URL;

/**
 * An exception that occurs when a download fails
 * due to distribution errors.
 * 
 */
public class DistributionException extends ViewerException {
	/** Serialization UID */
	private static final long serialVersionUID = 1L;
	
	// internal participants
	/** The original HTTP response code. */
	private final int _responseCode;
	/** The resource URL. */
	private final URL _url;
	
	/**
	 * Constructor.
	 * 
	 * @param code
	 *            the error code.
	 * @param msg
	 *            the detail message.
	 * @param t
	 *            the throwable, if non-null.
	 * @param url
	 *            the resource URL.
	 * @param responseCode
	 *            the HTTP response code.
	 */
	public DistributionException(ViewerExceptionCode code, String msg,
			Throwable t, URL url, int responseCode) {
		
		// The URL and response code are appended straight after msg with no separator. For
		// example, "Timeout " with a null url and 503 gives "Timeout URL: Unknown, ResponseCode:
		// 503". A null url is allowed and shown as "Unknown".
		super(code, msg + "URL: " +
				(url != null ? url.toString()
						: "Unknown")
				+ ", ResponseCode: "
				+ responseCode,
				t);
		_url = url;
		_responseCode = responseCode;
	}
	
	/**
	 * Get the HTTP response code.
	 * 
	 * @return The HTTP response code.
	 */
	public int getResponseCode() {
		return _responseCode;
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
		// default message
		String errorMessage = MainApplication.getResourceString(R.string.error_message_default);
		
		// fetch the user facing string
		switch (this.getErrorCode()) {
			// INVALID_TICKET is the only code with its own text; every other code keeps the
			// default message.
			case INVALID_TICKET:
				errorMessage = MainApplication.getResourceString(R.string.error_message_distributor_invalid_ticket);
				break;
		}
		
		return errorMessage;
	}
	
}
