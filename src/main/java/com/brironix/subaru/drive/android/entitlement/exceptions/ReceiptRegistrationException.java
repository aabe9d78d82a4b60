/*
 * Signals failure to register a purchase receipt. The constructors take a code and a message, with
 * an optional user-investigation flag but no cause, and the message lookup extends the parent's.
 */
package com.brironix.subaru.drive.android.entitlement.exceptions;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.ViewerExceptionCode;

public class ReceiptRegistrationException extends EntitlementException
{
	private static final long serialVersionUID = 1L;

	public ReceiptRegistrationException(ViewerExceptionCode errorCode, String message)
	{
		super(errorCode, message);
	}

	public ReceiptRegistrationException(ViewerExceptionCode errorCode, String message,
			boolean requiresUserInvestigation)
	{
		super(errorCode, message, requiresUserInvestigation);
	}

	@Override
	public String getUserFacingErrorMessage()
	{
		String errorMessage = null;
		// INVALID_PURCHASE and PUBLICATION_CONFIGURATION get their own strings; any other code
		// defers to EntitlementException, so INVALID_CREDENTIALS still resolves and the rest give
		// null.
		switch(getErrorCode())
		{
		case INVALID_PURCHASE:
			errorMessage = MainApplication.getResourceString(R.string.Error_InvalidPurchase);
			break;
			
		case PUBLICATION_CONFIGURATION:
			errorMessage = MainApplication.getResourceString(R.string.Error_PublicationConfigurationError);
			break;
			
		default:
			errorMessage = super.getUserFacingErrorMessage();
			break;
		}
		return errorMessage;
	}
}
