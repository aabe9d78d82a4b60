/*
 * Exception for a failed folio download whose user-facing message is chosen by its error code. The
 * constructor hands the code and detail message to ViewerException, and getUserFacingErrorMessage
 * maps seven codes to localized strings from the application's resources.
 */
package com.brironix.subaru.drive.android.library.operation.exceptions;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.ViewerException;
import com.brironix.subaru.drive.android.ViewerExceptionCode;

public class FolioDownloadException extends ViewerException {
	/** Serialization UID */
	private static final long serialVersionUID = 1L;
	
	public FolioDownloadException(ViewerExceptionCode code, String msg) {
		super(code, msg);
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
		// There is no default string, so any code outside the seven cases returns null and callers
		// must handle that.
		String errorMessage = null;
		
		// fetch the user facing string
		switch (this.getErrorCode()) {
			case APP_VERSION_NOT_SUPPORTED:
				errorMessage = MainApplication.getResourceString(R.string.error_message_app_version_not_supported);
				break;
			case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
				errorMessage = MainApplication.getResourceString(R.string.error_message_folio_format_version_not_supported);
				break;
			case DOWNLOAD_VERIFICATION_FAILED:
				errorMessage = MainApplication.getResourceString(R.string.error_message_folio_download_verification_failed);
				break;
			case ENTITLEMENT_VERIFICATION_FAILED:
				errorMessage = MainApplication.getResourceString(R.string.error_message_entitlement_verification_failed);
				break;
			// NOT_ENOUGH_SPACE_TO_DOWNLOAD uses the same disk-space string as NO_FREE_DISK_SPACE
			// in SectionDownloadException.
			case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
				errorMessage = MainApplication.getResourceString(R.string.error_message_not_enough_disk_space);
				break;
			case EXTERNAL_STORAGE_ERROR:
				errorMessage = MainApplication.getResourceString(R.string.error_message_external_storage_error);
				break;
			// SD_FILESYSTEM_ERROR gets the general filesystem string, not the external-storage
			// string used for EXTERNAL_STORAGE_ERROR.
			case SD_FILESYSTEM_ERROR:
				errorMessage = MainApplication.getResourceString(R.string.error_message_filesystem_error);
				break;
		}
		
		return errorMessage;
	}
	
}
