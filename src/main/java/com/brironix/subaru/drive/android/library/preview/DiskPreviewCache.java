/*
 * Stores preview bitmaps as PNG files under one cache directory and tracks each file in a database
 * row keyed by folio id, orientation, width and height, together with the preview version it was
 * written for. getPreview and isCached both go through getCachedFile, which returns the file only
 * for a current, still existing record. cachePreview writes a temporary file, renames it to a name
 * derived from the descriptor and only then upserts the row, so a row never points at a
 * half-written file. trimCache walks every row and drops those of folios not kept. RecordManager
 * serializes all database access on its own monitor.
 */
package com.brironix.subaru.drive.android.library.preview;

import android.graphics.Bitmap;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableUtils;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.image.BitmapFactory;
import com.brironix.subaru.drive.android.image.RefCountedBitmap;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.persistence.ApplicationOpenHelper;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps previews as PNG files in the cache directory, one FolioPreviewRecord per folio,
 * orientation and size. As in MemoryPreviewCache, a record whose version is not the folio's
 * current preview version for that orientation counts as missing. All methods run on executor
 * threads, so the executor handed in is not needed here.
 */
class DiskPreviewCache implements PreviewCache
{
	private final File _cacheDir;
	private final RecordManager _recordManager;
	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	private final BitmapFactory _bitmapFactory;

	DiskPreviewCache(File cacheDir, RecordManager recordManager, FileUtils fileUtils, StreamFactory streamFactory,
					 BitmapFactory bitmapFactory, BackgroundExecutor executor)
	{
		_cacheDir = cacheDir;
		_recordManager = recordManager;
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_bitmapFactory = bitmapFactory;
	}

	@Override
	public RefCountedBitmap getPreview(PreviewDescriptor descriptor)
	{
		File file = getCachedFile(descriptor);
		// A missing, stale or vanished file yields null here without calling the decoder;
		// otherwise the caller owns whatever decodeFile returns.
		return file != null ? _bitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	@Override
	public boolean isCached(PreviewDescriptor descriptor)
	{
		return getCachedFile(descriptor) != null;
	}

	/**
	 * Writes the bitmap to a temporary file, moves it in place of any older version and records
	 * it. The caller keeps its reference.
	 */
	@Override
	public boolean cachePreview(RefCountedBitmap bitmapRefCounter, PreviewDescriptor descriptor)
	{
		Bitmap bitmap = bitmapRefCounter.getBitmap();
		// A wrapper already released to its pool has a null bitmap, so nothing is written; a null
		// from ensureDirExists also stops the write before any file is created.
		if (bitmap == null || _fileUtils.ensureDirExists(_cacheDir) == null)
		{
			return false;
		}

		File tempFile = null;
		OutputStream os = null;
		try
		{
			// The temporary file sits in the cache directory itself, so the later renameTo moves
			// it within one directory.
			tempFile = _fileUtils.createTempFile("preview", ".tmp", _cacheDir);
			os = _streamFactory.createFileOutputStream(tempFile, false);
			// The compress result is kept and checked only after the stream is closed, so a failed
			// encode still closes the stream and leaves the temporary file for the finally block
			// to delete.
			boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
			// Clearing os marks the stream as closed, so the finally block does not close it a
			// second time.
			os = null;

			File file = _fileUtils.createFile(_cacheDir, getFileName(descriptor));
			if (!written || !tempFile.renameTo(file))
			{
				return false;
			}
			// The row is written only after the rename succeeded, with the version read now; a
			// SQLException here leaves the renamed file on disk without a row.
			_recordManager.putRecord(descriptor, getVersion(descriptor), file);
			return true;
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Unable to write the preview %s", descriptor);
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to record the preview %s", descriptor);
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException ignored)
				{
				}
			}
			if (tempFile != null)
			{
				// After a successful rename nothing exists at this path any more, so this only
				// removes the leftover of a failed encode, rename or write.
				tempFile.delete();
			}
		}
		return false;
	}

	/**
	 * Deletes the files and records of every folio not in foliosToKeep.
	 */
	@Override
	public void trimCache(Collection<Folio> foliosToKeep) throws InterruptedException
	{
		Set<String> folioIdsToKeep = new HashSet<String>();
		for (Folio folio : foliosToKeep)
		{
			folioIdsToKeep.add(folio.getId());
		}

		try
		{
			for (FolioPreviewRecord record : _recordManager.getRecords())
			{
				// Thread.interrupted clears the flag before rethrowing; rows already handled in
				// this loop stay deleted.
				if (Thread.interrupted())
				{
					throw new InterruptedException();
				}
				if (!folioIdsToKeep.contains(record.folioId))
				{
					if (record.cachedImageFile != null)
					{
						// The file is deleted before its row; a SQLException from deleteRecord
						// ends the whole loop, because the catch sits outside it.
						record.cachedImageFile.delete();
					}
					_recordManager.deleteRecord(record);
				}
			}
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to trim the preview cache");
		}
	}

	private File getCachedFile(PreviewDescriptor descriptor)
	{
		try
		{
			FolioPreviewRecord record = _recordManager.getRecord(descriptor);
			if (record != null && record.version == getVersion(descriptor) && record.cachedImageFile != null
				&& record.cachedImageFile.exists())
			{
				return record.cachedImageFile;
			}
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read the preview record of %s", descriptor);
		}
		return null;
	}

	private static int getVersion(PreviewDescriptor descriptor)
	{
		// Any orientation other than PORTRAIT reads the landscape version.
		return descriptor.orientation == Orientation.PORTRAIT ? descriptor.folio.getPortraitPreviewVersion()
			: descriptor.folio.getLandscapePreviewVersion();
	}

	/**
	 * The folio id is reduced to file-name characters; its hash keeps reduced ids apart.
	 */
	private static String getFileName(PreviewDescriptor descriptor)
	{
		String folioId = descriptor.folio.getId();
		// Example: id "a/b", PORTRAIT, 768x1024 gives "a_b_17234_PORTRAIT_768x1024.png"; "a?b"
		// reduces to the same "a_b" but has a different hash, so the names differ.
		return folioId.replaceAll("[^A-Za-z0-9._-]", "_") + "_" + Integer.toHexString(folioId.hashCode()) + "_"
			+ descriptor.orientation.name() + "_" + descriptor.dimensions.width + "x" + descriptor.dimensions.height + ".png";
	}

	/**
	 * ORMLite access to the FolioPreviewRecord table, created when first used. Queries pass their
	 * values as arguments.
	 */
	static class RecordManager
	{
		private final ApplicationOpenHelper _helper;
		private Dao<FolioPreviewRecord, Integer> _dao = null;

		RecordManager(ApplicationOpenHelper helper)
		{
			_helper = helper;
		}

		/**
		 * Called only from the synchronized methods below, so the table is created and the DAO
		 * built at most once per manager.
		 */
		private Dao<FolioPreviewRecord, Integer> getDao() throws SQLException
		{
			if (_dao == null)
			{
				TableUtils.createTableIfNotExists(_helper.getConnectionSource(), FolioPreviewRecord.class);
				_dao = DaoManager.createDao(_helper.getConnectionSource(), FolioPreviewRecord.class);
			}
			return _dao;
		}

		synchronized FolioPreviewRecord getRecord(PreviewDescriptor descriptor) throws SQLException
		{
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("folioId", descriptor.folio.getId());
			values.put("orientation", descriptor.orientation);
			values.put("width", descriptor.dimensions.width);
			values.put("height", descriptor.dimensions.height);
			List<FolioPreviewRecord> records = getDao().queryForFieldValuesArgs(values);
			// When several rows match, the first one returned is used.
			return records.isEmpty() ? null : records.get(0);
		}

		synchronized void putRecord(PreviewDescriptor descriptor, int version, File file) throws SQLException
		{
			// Reusing the existing row keeps its id, so createOrUpdate updates it instead of
			// inserting a second row for the same descriptor.
			FolioPreviewRecord record = getRecord(descriptor);
			if (record == null)
			{
				record = new FolioPreviewRecord();
				record.folioId = descriptor.folio.getId();
				record.orientation = descriptor.orientation;
				record.width = descriptor.dimensions.width;
				record.height = descriptor.dimensions.height;
			}
			record.version = version;
			record.cachedImageFile = file;
			getDao().createOrUpdate(record);
		}

		synchronized List<FolioPreviewRecord> getRecords() throws SQLException
		{
			// queryForAll returns a list, so trimCache can delete rows while iterating over it.
			return getDao().queryForAll();
		}

		synchronized void deleteRecord(FolioPreviewRecord record) throws SQLException
		{
			getDao().delete(record);
		}
	}
}
