/*
 * Shared base for folio parts, stored through ORMLite. It holds the part's id, sizes, md5,
 * download priority, and foreign references to its Folio and Section, guarded by the read/write
 * locks inherited from ContentImpl. After a database load the foreign objects are replaced once by
 * a full query, in _getFolio and _getSection, with AtomicBoolean flags tracking this.
 * associateFolio, associateSection and orphan keep the part registered in its parents' parts maps
 * and mark the record unpersisted on each change. postConstruct snapshots the sizes and md5, so
 * canUpdate can spot later changes.
 */
package com.brironix.subaru.drive.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.model.vo.ArticleDescriptor;
import com.brironix.subaru.drive.android.model.vo.ArticleInstallationDescriptor;
import com.brironix.subaru.drive.android.model.vo.DownloadPriority;
import com.brironix.subaru.drive.android.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract superclass of {@link OtherFolioPart} and {@link Article}, which is used in a collection by {@link Section}.
 */
public abstract class FolioPart<T> extends ContentImpl<T> implements Comparable<FolioPart<?>>
{
	/**
	 * Get a FolioPart with the specified ID.
	 * @param localStorageId
	 * @return
	 * @throws SQLException
	 */
	public static FolioPart<?> queryForId(String localStorageId) throws SQLException
	{
		// Searches the Article table first and falls back to the OtherFolioPart table. Returns
		// null when neither table has the id.
		FolioPart<?> folioPart = Article.getDao().queryForId(localStorageId);
		if (folioPart == null)
		{
			folioPart = OtherFolioPart.getDao().queryForId(localStorageId);
			if (folioPart == null)
			{
				folioPart = null;
			}
		}
		return folioPart;
	}

	@DatabaseField(columnName = "id")
	protected String _id = null;

	/**
	 * This is a foreign column, so after a load this object may hold little more than its key.
	 * That is why reads go through _getFolio.
	 */
	@DatabaseField(columnName = "folioId", foreign = true)
	protected Folio _folio = null;
	/**
	 * Whether _folio has been loaded from the database.
	 */
	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

	@DatabaseField(columnName = "section", foreign = true)
	protected Section _section = null;
	/**
	 * Whether _section has been loaded from the database.
	 */
	private AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);

	@DatabaseField(columnName = "downloadSize")
	protected long _downloadSize = -1;
	/**
	 * The existing* fields are not database columns. They hold the snapshot taken in
	 * postConstruct.
	 */
	protected long existingDownloadSize = -1;
	@DatabaseField(columnName = "uncompressedSize")
	protected long _uncompressedSize = -1;
	protected long existingUncompressedSize = -1;
	@DatabaseField(columnName = "md5")
	protected String _md5 = null;
	protected String existingMd5 = null;
	@DatabaseField(columnName = "downloadPriority")
	protected DownloadPriority _downloadPriority = DownloadPriority.LOW;

	/**
	 * The server ID of this part.
	 */
	protected String _serverId = null;

	/**
	 * The no-arg constructor leaves both loaded flags false, so the first _getFolio or _getSection
	 * call replaces the foreign object with a fresh database query.
	 */
	FolioPart()
	{
	}

	public FolioPart(NewInstanceKey key)
	{
		super(key);
		// A new part already holds its Folio and Section, so there is nothing to load.
		_haveLoadedFolio.set(true);
		_haveLoadedSection.set(true);
	}

	/**
	 * The sizes and md5 of the part as created or loaded are what canUpdate compares a manifest's new ones with.
	 */
	@Override
	public void postConstruct()
	{
		super.postConstruct();
		existingDownloadSize = _downloadSize;
		existingUncompressedSize = _uncompressedSize;
		existingMd5 = _md5;
	}

	/**
	 * Does nothing for a null section. A different section is stored and the record is marked
	 * unpersisted. With updateFromSection true, the part is also taken out of its previous section
	 * and added to the new one's parts map. With false, as updateWith passes under the write lock,
	 * only the reference changes.
	 */
	public void associateSection(Section section, boolean updateFromSection)
	{
		if (section != null)
		{
			boolean changed = true;
			Section oldSection = null;
			if (_section != null)
			{
				// This is an identity comparison: only the very same Section instance counts as
				// unchanged.
				if (_getSection() == section)
				{
					changed = false;
				}
				else if (_getSection() != null && updateFromSection)
				{
					// The old section is remembered only when updateFromSection is true, so that
					// updateSectionParts can remove the part from it.
					oldSection = _getSection();
				}
			}

			if (changed)
			{
				_writeLock.lock();
				try
				{
					_section = section;
					_persisted.set(false);
				}
				finally
				{
					_writeLock.unlock();
				}
			}

			// Only register with the section's parts when requested.
			if (updateFromSection)
			{
				updateSectionParts(oldSection);
			}
		}
	}

	/**
	 * Ignores null. A different previous folio has this part removed from it. The membership check
	 * below runs even when the folio is unchanged, so a repeated call re-adds a part that is
	 * missing from the folio's parts map.
	 */
	public void associateFolio(Folio folio)
	{
		if (folio != null)
		{
			boolean changed = true;
			if (_folio != null)
			{
				if (_getFolio() == folio)
				{
					changed = false;
				}
				else if (_getFolio() != null)
				{
					_getFolio().removePart(this);
				}
			}

			if (changed)
			{
				_writeLock.lock();
				try
				{
					_folio = folio;
					_persisted.set(false);
				}
				finally
				{
					_writeLock.unlock();
				}
			}

			if (!_getFolio().getPartsMap().containsValue(this))
			{
				_getFolio().addPart(this);
			}
		}
	}

	/**
	 * Returns false whenever isNewStateChangingOperationAllowed refuses. Otherwise it returns true
	 * if the installed version differs from the server version, or if the md5 or either size
	 * differs from the postConstruct snapshot. Example: a snapshot downloadSize of 1000 and a
	 * current 1200 gives true even with equal versions. A null current md5 never counts as a
	 * change.
	 */
	@Override
	public boolean canUpdate()
	{
		boolean canUpdate = isNewStateChangingOperationAllowed();
		if (canUpdate)
		{
			_readLock.lock();
			try
			{
				if (_installedVersion != _currentServerVersion
						|| ( _md5 != null && !_md5.equals(existingMd5) )
						|| _downloadSize != existingDownloadSize
						|| _uncompressedSize != existingUncompressedSize )
				{
					canUpdate = true;
				}
				else
				{
					canUpdate = false;
				}
			}
			finally
			{
				_readLock.unlock();
			}
		}

		return canUpdate;
	}

	/**
	 * Detaches from the section and then from the folio, each only if present. Each parent's parts
	 * map is updated before the lock is taken to clear the reference.
	 */
	public void orphan()
	{
		if (_getSection() != null)
		{
			_getSection().removePart(this);
			_writeLock.lock();
			try
			{
				_section = null;
				_persisted.set(false);
			}
			finally
			{
				_writeLock.unlock();
			}
		}

		if (_getFolio() != null)
		{
			_getFolio().removePart(this);
			_writeLock.lock();
			try
			{
				_folio = null;
				_persisted.set(false);
			}
			finally
			{
				_writeLock.unlock();
			}
		}

	}


	/**
	 * This is the method used to update the installation information for an {@link Article}.
	 *
	 * @param key
	 * @param descriptor
	 */
	public boolean updateInstallationWith(ModificationKey key, ArticleInstallationDescriptor descriptor)
	{
		if (!validateKey(key))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		if (descriptor == null)
		{
			throw new IllegalArgumentException("Input parameter can not be null");
		}

		// The result is true if updateWith reported a change, or if any of the installed version,
		// local storage id or installed flag changed. Null fields in the descriptor leave the
		// matching values untouched.
		boolean changed = false;

		_writeLock.lock();
		try
		{
			//
			// update the basic data
			//
			changed = updateWith(key, descriptor);

			//
			// update the installation-specific data
			//
			if ( descriptor.installedVersion != null && _installedVersion != descriptor.installedVersion )
			{
				_installedVersion = descriptor.installedVersion;
				_persisted.set(false);
				changed = true;
			}
			if ( descriptor.localStorageId != null && _localStorageId != descriptor.localStorageId )
			{
				_localStorageId = descriptor.localStorageId;
				_persisted.set(false);
				changed = true;
			}
			if ( descriptor.isInstalled != null && _isInstalled != descriptor.isInstalled )
			{
				_isInstalled = descriptor.isInstalled;
				_persisted.set(false);
				changed = true;
			}

		}
		finally
		{
			_writeLock.unlock();
		}

		return changed;
	}

	public String getId()
	{
		_readLock.lock();
		try
		{
			return _id;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getServerId()
	{
		_readLock.lock();
		try
		{
			return _serverId;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	@Override
	public long getDownloadSize()
	{
		_readLock.lock();
		try
		{
			return _downloadSize;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getMd5()
	{
		_readLock.lock();
		try
		{
			return _md5;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public Folio getFolio()
	{
		return _getFolio();
	}

	/**
	 * The synchronized block together with getAndSet lets the reload happen at most once, even
	 * with concurrent callers. If the query throws, the flag stays set, so the partly loaded folio
	 * is kept and the reload is not retried.
	 */
	protected Folio _getFolio()
	{
		synchronized (_haveLoadedFolio)
		{
			if (!_haveLoadedFolio.getAndSet(true) && _folio != null)
			{
				try
				{
					// ORMLite's queryForId returns null when no row matches, which leaves the part
					// without a folio.
					_folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
				}
			}
		}

		_readLock.lock();
		try
		{
			return _folio;
		}
		finally
		{
			_readLock.unlock();
		}
	}


	public Section getSection()
	{
		return _getSection();
	}

	/**
	 * Performs the same one-time reload as _getFolio, but for the section.
	 */
	protected Section _getSection()
	{
		synchronized (_haveLoadedSection)
		{
			if (!_haveLoadedSection.getAndSet(true) && _section != null)
			{
				try
				{
					_section = Section.getDao().queryForId(_section.getLocalStorageId());
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting section, folioId = %s", _folio.getLocalStorageId());
				}
			}
		}

		_readLock.lock();
		try
		{
			return _section;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Priority for downloading it.
	 * @return
	 */
	public DownloadPriority getDownloadPriority()
	{
		_readLock.lock();
		try
		{
			return _downloadPriority;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Collects the temp file and the root under the write lock and removes the database row there.
	 * The recursive file deletion runs after unlocking, so readers are not held up during disk
	 * work. A database failure is logged, and the files are still deleted.
	 */
	public void delete() throws SQLException
	{
		/**
		 * Notably this does not delete our Folio.
		 */
		List<File> roots = new ArrayList<File>(2);
		_writeLock.lock();
		try
		{
			if (_tempFile != null && _tempFile.exists())
			{
				roots.add(_tempFile);
			}
			if (_root != null && _root.exists())
			{
				roots.add(_root);
			}

			try
			{
				unpersist();
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the database", this);
			}
		}
		finally
		{
			_writeLock.unlock();
		}

		for (File delete : roots)
		{
			_fileUtils.recursiveDelete(delete, null);
		}
	}

	/**
	 * Compares the other part's priority against this one's, which reverses the enum's natural
	 * order: the larger ordinal sorts first. A part with a null priority sorts before one that has
	 * a priority. A null other part, or one without a priority, sorts after this part, or ties
	 * when this priority is null too.
	 */
	public int compareTo(FolioPart<?> otherPart)
	{
		int result = 0;
		if (otherPart != null && otherPart.getDownloadPriority() != null)
		{
			if (_downloadPriority == null)
			{
				result = -1;
			}
			else
			{
				result = otherPart.getDownloadPriority().compareTo(_downloadPriority);
			}
		}
		else
		{
			result = 1;
			if (_downloadPriority == null)
			{
				result = 0;
			}
		}
		return result;
	}

	/**
	 * The section's key is checked only when the part's own key is rejected, which needs the
	 * section to be loaded.
	 */
	@Override
	public boolean validateKey(ModificationKey otherKey)
	{
		_readLock.lock();
		try
		{
			return super.validateKey(otherKey) || _getSection().validateKey(otherKey);
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Removes the part from restoredOtherSection unless that is still the current section. It then
	 * adds the part to the current section's parts map if it is missing there. updateWith calls
	 * this after releasing the write lock.
	 */
	protected void updateSectionParts(Section restoredOtherSection)
	{
		if (restoredOtherSection != null && restoredOtherSection != _getSection())
		{
			restoredOtherSection.removePart(this);
		}

		if (_getSection() != null && !_getSection().getPartsMap().containsValue(this))
		{
			_getSection().addPart(this);
		}
	}

	public abstract ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean updateInstallation);


	/**
	 * update the model with new changes
	 * @param clock
	 * @param descriptor
	 * @return boolean true if the updates changed the top-level ORM field values
	 */
	public abstract boolean updateWith(ModificationKey clock, ArticleDescriptor descriptor);
}
