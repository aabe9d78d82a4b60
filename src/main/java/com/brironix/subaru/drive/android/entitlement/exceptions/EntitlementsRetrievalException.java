/*
 * Narrows EntitlementException to failures while fetching entitlements. Its three constructors
 * forward unchanged, none takes both a cause and the investigation flag, and it inherits the
 * parent's message lookup.
 */
package com.brironix.subaru.drive.android.entitlement.exceptions;

import com.brironix.subaru.drive.android.ViewerExceptionCode;

public class EntitlementsRetrievalException extends EntitlementException
{
	private static final long serialVersionUID = 1L;

	public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String message, Throwable innerException)
	{
		super(errorCode, message, innerException);
	}

	public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String message)
	{
		super(errorCode, message);
	}

	public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String message,
			boolean requiresUserInvestigation)
	{
		super(errorCode, message, requiresUserInvestigation);
	}
}
