package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.model.Folio;

/**
 * Manages downloading of content.
 * 
 */
public interface DownloadManager
{
	/**
	 * Clear download queue except the top
	 */
	public void clearDownloadQueueExceptTop();

	/**
	 * Monitors the folio download operation.
	 * 
	 * @param operation operation to be monitored
	 */
	public void monitor(BaseFolioDownload<?> operation);

	/**
	 * Informs the manager that the folio has been archived.
	 * @param folio the archived folio
	 */
	public void informOfArchive(Folio folio);
}
