/*
 * Sign-in result: httpResponseCode stays -1, and token and errorCode stay null, unless set.
 */
package com.brironix.subaru.drive.android.entitlement;

public class DirectEntitlementResponse 
{
	public int httpResponseCode = -1;
	public String token = null;
	public String errorCode = null;
 }
