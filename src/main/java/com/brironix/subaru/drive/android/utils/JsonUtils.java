/*
 * An empty singleton class that Dagger constructs. It declares no methods.
 */
package com.brironix.subaru.drive.android.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JsonUtils
{
	@Inject
	public JsonUtils() {}
}
