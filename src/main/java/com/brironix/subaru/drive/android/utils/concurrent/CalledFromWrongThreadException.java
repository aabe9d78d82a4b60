package com.brironix.subaru.drive.android.utils.concurrent;

/**
 * Indicates a method was invoked from a wrong thread (ex: Main threaded methods)
  */
public class CalledFromWrongThreadException extends RuntimeException 
{
	/**
	 * Fixed so serialized instances stay readable after the class changes.
	 */
	private static final long serialVersionUID = -2198043386254966905L;

	public CalledFromWrongThreadException(String message)
	{
		super(message);
	}
}
