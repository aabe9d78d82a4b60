package com.brironix.subaru.drive.android.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.brironix.subaru.drive.android.ViewerException;
import com.brironix.subaru.drive.android.ViewerExceptionCode;
import com.brironix.subaru.drive.android.analytics.AnalyticsFolioDownloadErrorType;
import com.brironix.subaru.drive.android.analytics.AnalyticsFolioDownloadPathingState;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.model.FolioPart;
import com.brironix.subaru.drive.android.model.Section;
import com.brironix.subaru.drive.android.persistence.ModelObjectCache;

import java.sql.SQLException;
import java.util.List;

/**
 * Brings an installed folio to the version on the server, section by section: installed sections whose version
 * changed get a SectionUpdate, sections the folio did not have yet a SectionDownload. The parts a finished section
 * update replaced or dropped are deleted with their files.
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate>
{
	private static Dao<FolioUpdate, String> _dao = null;

	public static Dao<FolioUpdate, String> getDao() throws SQLException
	{
		// Created on first use and kept for every later call.
		if (_dao == null)
			_dao = _persistenceManager.createDao(FolioUpdate.class);

		return _dao;
	}

	FolioUpdate()
	{
	}

	@Override
	public void postConstruct()
	{
		// An update with no id yet is not cached. A failure to cache is only logged, and
		// postConstruct goes on.
		if (getId() != null)
			try
			{
				((ModelObjectCache) getDao().getObjectCache()).silentPut(FolioUpdate.class, getId(), this);
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioUpdate to the database cache", e);
			}

		super.postConstruct();
	}

	@Override
	public Dao<FolioUpdate, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	/**
	 * A section is worked on when its update was interrupted, when it is not installed, or when its installed
	 * version differs from the server's (a section dropped from the folio has the server version -1, and its update
	 * orphans its parts). Until the manifest is read, any section may be.
	 */
	@Override
	protected boolean shouldDownloadSection(Section s)
	{
		// For example, installed version 3 against server version 4 is worked on; 4 against 4 is
		// worked on only while the section still has an operation.
		return !_preDownloadComplete || s.getCurrentStateChangingOperation() != null || !s.isInstalled()
			|| s.getInstalledVersion() != s.getCurrentServerVersion();
	}

	@Override
	protected void downloadSection(Section s)
	{
		// An installed section is updated in place; a section new to the folio is downloaded
		// whole.
		Operation<?> op = s.isInstalled() ? _operationFactory.createSectionUpdate(s)
			: _operationFactory.createSectionDownload(s);

		// The section is watched before start(). A second start of the same operation is only
		// logged.
		watchOperation(s);

		try
		{
			op.start(_executor);
		}
		catch (DoubleStartException e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
	}

	/**
	 * Once a section update has completed, the parts it replaced or dropped (and the backups of their folders) are
	 * deleted.
	 */
	@Override
	protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> op)
	{
		// Only a completed SectionUpdate deletes parts. A failed or cancelled update keeps them,
		// and a SectionDownload replaces nothing.
		if (!(op instanceof SectionUpdate) || op.getState() != OperationState.COMPLETED)
			return;

		List<FolioPart<?>> orphanedParts = ((SectionUpdate) op).getSectionBackupInfo().getOrphanedParts();
		for (FolioPart<?> part : orphanedParts)
		{
			try
			{
				// A part that fails to delete is logged, and the remaining parts are still
				// deleted.
				part.delete();
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to delete the replaced part %s", part);
			}
		}
		// Cleared so the same parts are not deleted again through this backup info.
		orphanedParts.clear();
	}

	/**
	 * An update is not a new download of the folio, so its start and completion are not reported as one; its
	 * interruptions are.
	 */
	@Override
	protected void trackStartResume()
	{
		// A resume is reported only when sections are already active or bytes were already
		// downloaded; a fresh start reports nothing.
		if (!_getActiveSections().isEmpty() || getProgress().getBytesDownloaded() > 0)
			_trackerService.trackFolioDownloadResume(_getFolio().getId());
	}

	@Override
	protected void trackComplete()
	{
	}

	@Override
	protected void trackFailure(Throwable error)
	{
		_trackerService.trackFolioDownloadFailed(_getFolio(), getErrorType(error));
	}

	@Override
	protected void trackCancel()
	{
		_trackerService.trackFolioDownloadCancelled(_getFolio());
	}

	@Override
	protected void trackRecoverableError(Throwable error)
	{
		_trackerService.trackFolioDownloadRecoverableError(_getFolio(), getErrorType(error));
	}

	@Override
	protected void trackPaused()
	{
		_trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
	}

	@Override
	protected void trackPausedByAnotherDownload()
	{
		_trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
	}

	private AnalyticsFolioDownloadErrorType getErrorType(Throwable error)
	{
		// Only a ViewerException with NETWORK_UNAVAILABLE counts as a network error; every other
		// error, including other exception types, is a viewer error.
		if (error instanceof ViewerException
			&& ((ViewerException) error).getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE)
			return AnalyticsFolioDownloadErrorType.NETWORK_ERROR;

		return AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
	}
}
