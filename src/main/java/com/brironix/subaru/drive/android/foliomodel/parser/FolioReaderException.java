/*
 * Checked exception for folio reading that logs its message or cause as an error under the
 * folio-processing category as soon as it is constructed, before it is thrown or caught.
 */
package com.brironix.subaru.drive.android.foliomodel.parser;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;

public class FolioReaderException extends Exception {
	private static final long serialVersionUID = -857706129862830410L;

	public FolioReaderException(String message) {
		super(message);
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, message);
	}

	public FolioReaderException(Throwable cause) {
		super(cause);
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, cause);
	}
}
