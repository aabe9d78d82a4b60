// Stand-in for the Adobe Reader engine's native loader (com.adobe.reader.JNIInitializer): the stand-in engine is plain Java, so there is no library to load.
package com.adobe.reader;

public final class JNIInitializer
{
	public static boolean ensureInit(String soPath)
	{
		return true;
	}
}
