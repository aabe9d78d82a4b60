package com.brironix.subaru.drive.android.library.operation.exceptions;

import com.brironix.subaru.drive.android.ViewerExceptionCode;

/**
 * An exception that occurs when a manifest retrieval fails.
 * 
 */
public class ManifestRetrievalFailedException extends MetadataRetrievalFailedException {
	/** Serialization UID */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor
	 * 
	 * @param code
	 *            the error code.
	 */
	public ManifestRetrievalFailedException(ViewerExceptionCode code) {
		// The user-facing text is inherited from MetadataRetrievalFailedException, so it is the
		// same for every code.
		super(code);
	}
	
	
	/**
	 * Constructor
	 * 
	 * Initializes code with UNKNOWN_ERROR
	 */
	public ManifestRetrievalFailedException() {
		// The no-argument form always uses UNKNOWN_ERROR.
		this(ViewerExceptionCode.UNKNOWN_ERROR);
	}
}
