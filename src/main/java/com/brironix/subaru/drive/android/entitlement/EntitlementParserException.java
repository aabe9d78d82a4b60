/*
 * Checked exception that wraps an underlying cause, with no other constructor provided.
 */
package com.brironix.subaru.drive.android.entitlement;

public class EntitlementParserException extends Exception
{
	private static final long serialVersionUID = 1L;

	public EntitlementParserException(Throwable throwable) 
    {  
    	super(throwable); 
    }  
}
