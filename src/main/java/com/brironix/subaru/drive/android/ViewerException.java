package com.brironix.subaru.drive.android;

/**
 * Base class for exceptions thrown by the Drive Viewer. This exception is used
 * to provide a consistent set of errors that may be thrown by the Drive Viewer
 * APIs.
 * <p>
 * Each exception will have a {@link ViewerExceptionCode} that should be used to
 * identify the specific type of error.
 */
public abstract class ViewerException extends Exception {
    private static final long serialVersionUID = 1L;
    private final ViewerExceptionCode _errorCode;
    /**
     * Public and mutable; false unless a constructor sets it or a caller changes it.
     */
    public boolean temporary = false;

    /**
     * Constructor.
     *
     * @param errorCode
     *            The current error code.
     * @param message
     *            The error message.
     */
    public ViewerException(ViewerExceptionCode errorCode, String message) {
        // The code is added to the message, so getMessage() reads like "Not found (Code
        // NOT_FOUND)", using the enum name, not the number.
        super(message + " (Code " + errorCode + ")");

        _errorCode = errorCode;
    }

    /**
     * Constructor.
     * 
     * @param errorCode
     *            The current error code.
     * @param message
     *            The error message.
     * @param cause
     *            The inner exception.
     */
    public ViewerException(ViewerExceptionCode errorCode, String message, Throwable cause) {
        // Same message format as the two-argument form, with the cause kept for stack traces.
        super(message + " (Code " + errorCode + ")", cause);

        _errorCode = errorCode;
    }

    /**
     * Constructor.
     * 
     * @param errorCode
     *            The current error code.
     * @param message
     *            The error message.
     * @param cause
     *            The inner exception.
     * @param temporary
     *            Whether or not this error is temporary.
     */
    public ViewerException(ViewerExceptionCode errorCode, String message,
	    Throwable cause, boolean temporary)
    {
	// Like the cause constructor, but also sets the temporary flag.
	super(message + " (Code " + errorCode + ")", cause);

	_errorCode = errorCode;
	this.temporary = temporary;
    }

    /**
     * Constructor.
     * 
     * @param errorCode
     *            The current error code.
     * @param message
     *            The error message.
     * @param temporary
     *            Whether or not this error is temporary.
     */
    public ViewerException(ViewerExceptionCode errorCode, String message,
    	    boolean temporary)
        {
    	// Like the two-argument form, with no cause, but also sets the temporary flag.
    	super(message + " (Code " + errorCode + ")");

    	_errorCode = errorCode;
    	this.temporary = temporary;
        }

    /**
     * Gets the current error code.
     * 
     * @return The current error code.
     */
    public ViewerExceptionCode getErrorCode() {
        return _errorCode;
    }

    /**
     * Will hold a user friendly version of the error message that is
     * displayable to the user.
     * 
     * @return The user facing error message.
     */
    public String getUserFacingErrorMessage() {
        // Always null here; subclasses override it to give a displayable message.
        return null;
    }
}
