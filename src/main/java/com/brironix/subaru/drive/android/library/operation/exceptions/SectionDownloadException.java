package com.brironix.subaru.drive.android.library.operation.exceptions;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.ViewerException;
import com.brironix.subaru.drive.android.ViewerExceptionCode;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An exception that occurs when a folio section fails to download.
 * 
 */
public class SectionDownloadException extends ViewerException {
	/** Serialization UID */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor.
	 * 
	 * @param msg
	 *            the detail message.
	 * @param throwables
	 *            the errors that caused the download to fail.
	 */
	public SectionDownloadException(String msg, List<Throwable> throwables) {
		// The code is derived from all the throwables. An empty list gives UNKNOWN_ERROR with no
		// cause.
		super(getDominantCauseError(throwables), msg,
				// only a single throwable can be used as the cause; with several,
				// they are printed as suppressed errors instead.
				throwables.size() == 1 ? throwables.iterator().next() : null);
		_throwables = throwables;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
	 */
	@Override
	public void printStackTrace(PrintStream printStream) {
		super.printStackTrace(printStream);
		// With exactly one throwable it is already the cause and printed by super, so the list is
		// printed only for two or more.
		if (this._throwables.size() > 1) {
			for (Throwable t : this._throwables) {
				printStream.append("\tSuppressed: ");
				t.printStackTrace(printStream);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
	 */
	@Override
	public void printStackTrace(PrintWriter printWriter) {
		super.printStackTrace(printWriter);
		if (this._throwables.size() > 1) {
			for (Throwable t : this._throwables) {
				printWriter.append("\tSuppressed: ");
				t.printStackTrace(printWriter);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brironix.subaru.drive.android.ViewerException#
	 * getUserFacingErrorMessage()
	 */
	@Override
	public String getUserFacingErrorMessage() {
		// Every code gets some text. FULFILLMENT_ERROR, UNKNOWN_ERROR and any unlisted code fall
		// to the download-verification text.
		String errorMessage = null;
		
		// fetch the user facing string
		switch (this.getErrorCode()) {
			case INVALID_MD5:
				errorMessage = MainApplication.getResourceString(R.string.error_message_invalid_md5);
				break;
			case NO_FREE_DISK_SPACE:
				errorMessage = MainApplication.getResourceString(R.string.error_message_not_enough_disk_space);
				break;
			case SD_FILESYSTEM_ERROR:
				errorMessage = MainApplication.getResourceString(R.string.error_message_external_storage_error);
				break;
			case NETWORK_UNAVAILABLE:
				errorMessage = MainApplication.getResourceString(R.string.error_message_connectivity);
				break;
			case ENTITLEMENT_ERROR:
				errorMessage = MainApplication.getResourceString(R.string.error_message_entitlement_verification_failed);
				break;
			case FULFILLMENT_ERROR:
			default:
				errorMessage = MainApplication.getResourceString(R.string.error_message_folio_download_verification_failed);
				break;
		}
		
		return errorMessage;
	}
	
	/**
	 * Return the corresponding error code for the given throwable. A DistributionException maps to
	 * {@link ViewerExceptionCode#FULFILLMENT_ERROR}. A PartDownloadException maps to
	 * {@link ViewerExceptionCode#NETWORK_UNAVAILABLE}, {@link ViewerExceptionCode#INVALID_MD5} or
	 * {@link ViewerExceptionCode#SD_FILESYSTEM_ERROR} for filesystem and extraction errors.
	 * Everything else maps to {@link ViewerExceptionCode#UNKNOWN_ERROR}.
	 * 
	 * @param throwable
	 *            the download error.
	 */
	private static ViewerExceptionCode getErrorCodeFromThrowable(Throwable throwable) {
		// INTERNAL_FILESYSTEM_EXCEPTION and EXTRACTION_EXCEPTION are folded into
		// SD_FILESYSTEM_ERROR, so they count as filesystem errors in the dominance check.
		ViewerExceptionCode code = null;
		if (throwable instanceof DistributionException) {
			code = ViewerExceptionCode.FULFILLMENT_ERROR;
		} else if (throwable instanceof PartDownloadException) {
			PartDownloadException partException = (PartDownloadException)throwable;
			switch (partException.getErrorCode()) {
				case NETWORK_UNAVAILABLE:
					code = ViewerExceptionCode.NETWORK_UNAVAILABLE;
					break;
				case INVALID_MD5:
					code = ViewerExceptionCode.INVALID_MD5;
					break;
				case SD_FILESYSTEM_ERROR:
				case INTERNAL_FILESYSTEM_EXCEPTION:
				case EXTRACTION_EXCEPTION:
					code = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
					break;
				default:
					code = ViewerExceptionCode.UNKNOWN_ERROR;
					break;
			}
		} else {
			code = ViewerExceptionCode.UNKNOWN_ERROR;
		}
		return code;
	}
	
	
	/**
	 * Get the dominant error, based on the list of given throwables. Any filesystem error wins
	 * outright. Otherwise, an error code counted in more than half of the throwables is returned;
	 * when network and fulfillment errors each reach a third, NETWORK_UNAVAILABLE is returned.
	 * In all other cases UNKNOWN_ERROR is returned.
	 * 
	 * @param throwables
	 *            the download errors.
	 */
	public static ViewerExceptionCode getDominantCauseError(List<Throwable> throwables) {
		ViewerExceptionCode code = null;
		// A null or empty list gives UNKNOWN_ERROR.
		if (throwables == null || throwables.size() == 0) {
			code = ViewerExceptionCode.UNKNOWN_ERROR;
		} else if (throwables.size() == 1) {
			// With a single throwable its code is used directly, so INVALID_MD5 can only be
			// dominant here.
			code = getErrorCodeFromThrowable(throwables.get(0));
		} else {
			int unknownCount = 0;
			int connectionCount = 0;
			int fulfillCount = 0;
			int size = throwables.size();
			Collection<ViewerExceptionCode> codes = new ArrayList<ViewerExceptionCode>();
			for (Throwable t : throwables) {
				// The first filesystem error ends the scan. Because code is then non-null,
				// counting is skipped and SD_FILESYSTEM_ERROR wins regardless of the rest.
				if (getErrorCodeFromThrowable(t) == ViewerExceptionCode.SD_FILESYSTEM_ERROR) {
					code = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
					break;
				}
				codes.add(getErrorCodeFromThrowable(t));
			}
			if (code == null) {
				for (ViewerExceptionCode c : codes) {
					switch (c) {
						case UNKNOWN_ERROR:
							unknownCount++;
							break;
						case NETWORK_UNAVAILABLE:
							connectionCount++;
							break;
						case FULFILLMENT_ERROR:
							fulfillCount++;
							break;
						// Codes other than the three counted ones, such as INVALID_MD5, count as
						// unknown when there are several throwables.
						default:
							unknownCount++;
					}
				}
				// A majority needs more than half. For 5 errors, half = floor(2.5) = 2, so 3 are
				// needed. Network is checked first, then unknown, then fulfillment.
				int half = (int)Math.floor(size / 2.0);
				// This is the tie rule. For 5 errors, third = ceil(1.67) = 2, so 2 network, 2
				// fulfillment and 1 unknown gives NETWORK_UNAVAILABLE. For 2 errors, third = 1, so
				// one network plus one fulfillment also gives NETWORK_UNAVAILABLE.
				int third = (int)Math.ceil(size / 3.0);
				code = (connectionCount > half) ?
						ViewerExceptionCode.NETWORK_UNAVAILABLE
						: (unknownCount > half) ?
								ViewerExceptionCode.UNKNOWN_ERROR
								: (fulfillCount > half) ?
										ViewerExceptionCode.FULFILLMENT_ERROR :
										(connectionCount >= third && fulfillCount >= third)
												? ViewerExceptionCode.NETWORK_UNAVAILABLE :
												ViewerExceptionCode.UNKNOWN_ERROR;
			}
		}
		return code;
	}
	
	/** The throwables that caused this download error. */
	private final List<Throwable> _throwables;
	
}
