package com.brironix.subaru.drive.android.library.operation.exceptions;

import com.brironix.subaru.drive.android.ViewerException;
import com.brironix.subaru.drive.android.ViewerExceptionCode;

/**
 * An exception that occurs when a purchase is unsuccessful.
 * 
 */
public class PurchasingException extends ViewerException {
	/** Serialization UID */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor.
	 * 
	 * @param msg
	 *            the log message.
	 */
	public PurchasingException(String msg) {
		// 0 means no alert string was given.
		this(msg, 0);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param msg
	 *            the log message.
	 * @param alertMessageId
	 *            the R.string resource id of the user message.
	 */
	public PurchasingException(String msg, int alertMessageId) {
		// The code is always PURCHASING_EXCEPTION, and a null msg is replaced so the log message
		// is never null.
		super(ViewerExceptionCode.PURCHASING_EXCEPTION,
				msg != null ? msg : "Unknown purchasing exception");
		this._alertMessageId = alertMessageId;
	}
	
	/**
	 * @return the alertMessageId
	 */
	public int getAlertMessageId() {
		return _alertMessageId;
	}
	
	/** The R.strings alert message resource Id of the user facing message. */
	private final int _alertMessageId;
}
