/*
 * Checked exception that wraps the I/O, XML or number error raised by DirectEntitlementParser.
 */
package com.brironix.subaru.drive.android.entitlement;

public class DirectEntitlementParserException extends Exception
{
	private static final long serialVersionUID = 1L;
    public DirectEntitlementParserException(Throwable throwable) 
    {  
    	super(throwable); 
    }  
}
