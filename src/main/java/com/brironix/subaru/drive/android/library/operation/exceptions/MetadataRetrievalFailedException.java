package com.brironix.subaru.drive.android.library.operation.exceptions;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.ViewerException;
import com.brironix.subaru.drive.android.ViewerExceptionCode;

/**
 * An exception that occurs when a metadata retrieval fails.
 * 
 */
public class MetadataRetrievalFailedException extends ViewerException {
	/** Serialization UID */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor
	 * 
	 * @param code
	 *            the error code.
	 */
	public MetadataRetrievalFailedException(ViewerExceptionCode code) {
		// The detail message is always empty; only the code tells failures apart in logs.
		super(code, "");
	}
	
	
	/**
	 * Constructor
	 * 
	 * Initializes code with UNKNOWN_ERROR
	 */
	public MetadataRetrievalFailedException() {
		this(ViewerExceptionCode.UNKNOWN_ERROR);
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brironix.subaru.drive.android.ViewerException#getUserFacingErrorMessage(
	 * )
	 */
	@Override
	public String getUserFacingErrorMessage() {
		// The same text is returned whatever the error code is, including for the manifest
		// subclass.
		return MainApplication.getResourceString(R.string.error_message_folio_download_verification_failed);
	}
}
