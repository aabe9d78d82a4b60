/*
 * Wraps the system clock in an injectable singleton, so code can get the current time in
 * milliseconds through an object.
 */
package com.brironix.subaru.drive.android.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeUtils {

    @Inject
    public TimeUtils() {

    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

}
