/*
 * Defines the base error for entitlement failures. Each constructor passes its error code,
 * message, optional cause and optional user-investigation flag straight to ViewerException.
 * getUserFacingErrorMessage turns error codes into localized text. The subclasses in this package
 * build their own lookup on top of this one and fall back to it through super.
 */
package com.brironix.subaru.drive.android.entitlement.exceptions;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.ViewerException;
import com.brironix.subaru.drive.android.ViewerExceptionCode;

public class EntitlementException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public EntitlementException(ViewerExceptionCode errorCode, String message, Throwable innerException)
	{
		super(errorCode, message, innerException);
	}

	public EntitlementException(ViewerExceptionCode errorCode, String message, Throwable innerException,
			boolean requiresUserInvestigation)
	{
		super(errorCode, message, innerException, requiresUserInvestigation);
	}

	public EntitlementException(ViewerExceptionCode errorCode, String message)
	{
		super(errorCode, message);
	}

	public EntitlementException(ViewerExceptionCode errorCode, String message, boolean requiresUserInvestigation)
	{
		super(errorCode, message, requiresUserInvestigation);
	}

	@Override
	public String getUserFacingErrorMessage()
	{
		String errorMessage = null;
		// Only INVALID_CREDENTIALS maps to a resource string; every other code returns null, so
		// callers must cope with having no user-facing message.
		switch(getErrorCode())
		{
		case INVALID_CREDENTIALS:
			errorMessage = MainApplication.getResourceString(R.string.Error_InvalidCredentials);
			break;
			
		default:
			errorMessage = null;
			break;
		}
		return errorMessage;
	}
}
