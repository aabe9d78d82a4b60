/*
 * Checked exception whose only constructor wraps another throwable as its cause.
 */
package com.brironix.subaru.drive.android.configuration.exceptions;

public class ConfigParserException extends Exception {
    private static final long serialVersionUID = 1L;
    
    public ConfigParserException(Throwable throwable) {
        super(throwable);
    }
}
