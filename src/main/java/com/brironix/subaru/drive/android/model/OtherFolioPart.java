/*
 * Folio part that is not an article, stored in its own ORMLite table. Instances come either from
 * the database through the no-arg constructor, or from FolioFactory with a descriptor. In the
 * latter case the descriptor's fields are copied and the part is filed under the named section.
 * updateWith merges a newer descriptor field by field under the write lock and collects
 * PropertyChange records. After unlocking, it fixes the sections' parts maps and dispatches the
 * changes to listeners.
 */
package com.brironix.subaru.drive.android.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.brironix.subaru.drive.android.model.vo.ArticleDescriptor;
import com.brironix.subaru.drive.android.model.vo.ArticleInstallationDescriptor;
import com.brironix.subaru.drive.android.persistence.PersistenceManager;
import com.brironix.subaru.drive.android.signal.collection.SignalingMap;
import com.brironix.subaru.drive.android.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

/**
 * An {@link OtherFolioPart} is some part of the volume that is not an {@link Article}.
 *
 */
@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart>
{
	@Inject
	static PersistenceManager _persistenceManager;

	static Dao<OtherFolioPart, String> _dao = null;

	// The Dao with which we can query OtherFolioPart from the database.
	public static Dao<OtherFolioPart, String> getDao() throws SQLException
	{
		// Static injection must have set _persistenceManager before the first call, because the
		// Dao is created lazily from it.
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(OtherFolioPart.class);
		}
		return _dao;
	}

	/**
	 * Only for injection
	 */
	OtherFolioPart()
	{
	}

	/**
	 * _folio is set before associateSection, because the section is looked up by name in this
	 * folio's section map. A descriptor with no section uses the entry under the empty name. An
	 * unknown name yields null, which associateSection ignores.
	 */
	OtherFolioPart(ArticleDescriptor articleDescriptor, Folio folio)
	{
		super(NEW_INSTANCE);

		_folio = folio;
		_id = articleDescriptor.id;
		_serverId = articleDescriptor.serverId;
		_currentServerVersion = safeAssign(articleDescriptor.serverVersion);
		_downloadSize = safeAssign(articleDescriptor.downloadSize);
		_uncompressedSize = safeAssign(articleDescriptor.uncompressedSize);
		_md5 = articleDescriptor.md5;
		_downloadPriority = articleDescriptor.downloadPriority;
		if (articleDescriptor.section != null)
		{
			associateSection(_folio.getSections().get(articleDescriptor.section), true);
		}
		else
		{
			associateSection(_folio.getSections().get(""), true);
		}
	}

	@Override
	public void postConstruct()
	{
		addToCache(OtherFolioPart.class);
		super.postConstruct();
	}

	@Override
	public boolean updateWith(ModificationKey clock, ArticleDescriptor descriptor)
	{
		// The current section name and the folio's section map are read before the write lock is
		// taken.
		if (!validateKey(clock))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		/**
		 * _section can be null if the OtherFolioPart was not placed in a Section.
		 */
		Section currentSection = _getSection();
		String sectionName = currentSection == null ? "" : currentSection.getName();

		SignalingMap<String, Section> sectionMap = _getFolio().getSections();
		Section updateSection = null;

		boolean topLevelChanged = false;

		_writeLock.lock();
		final List<PropertyChange<OtherFolioPart>> changes = new ArrayList<>();
		try
		{
			// Calculated values are captured before any field changes. They are handed to
			// getCalculatedChanges only if a field actually changed.
			final Queue<Object> staleCalculatedSection = getCalculatedPropertyValues();

			if (!_id.equals(descriptor.id))
			{
				throw new IllegalArgumentException("An Article cannot be updated with an ArticleDescriptor that has a different ID");
			}

			//
			// copy Descriptor attributes
			//
			if (descriptor.serverId != null)
				if (_serverId == null || !_serverId.equals(descriptor.serverId))
				{
					changes.add(new PropertyChange<OtherFolioPart>(OtherFolioPart.this, "serverId", _serverId, descriptor.serverId));
					_serverId = descriptor.serverId;
				}

			if (descriptor.serverVersion != null)
				if (_currentServerVersion != descriptor.serverVersion)
				{
					changes.add(new PropertyChange<OtherFolioPart>(OtherFolioPart.this, "currentServerVersion", _currentServerVersion, descriptor.serverVersion));
					_currentServerVersion = descriptor.serverVersion;
				}

			// The descriptor's boxed size is unboxed for a numeric comparison. Example: with 1000
			// stored and 1200 in the descriptor, a change from 1000 to 1200 is recorded. canUpdate
			// then sees 1200, which differs from its snapshot of 1000.
			if (descriptor.downloadSize != null)
				if (_downloadSize != descriptor.downloadSize)
				{
					changes.add(new PropertyChange<OtherFolioPart>(OtherFolioPart.this, "downloadSize", _downloadSize, descriptor.downloadSize));
					_downloadSize = descriptor.downloadSize;
				}

			if (descriptor.uncompressedSize != null)
				if (_uncompressedSize != descriptor.uncompressedSize)
				{
					changes.add(new PropertyChange<OtherFolioPart>(OtherFolioPart.this, "uncompressedSize", _uncompressedSize, descriptor.uncompressedSize));
					_uncompressedSize = descriptor.uncompressedSize;
				}

			if (descriptor.md5 != null)
				if (_md5 == null || !_md5.equals(descriptor.md5))
				{
					changes.add(new PropertyChange<OtherFolioPart>(OtherFolioPart.this, "md5", _md5, descriptor.md5));
					_md5 = descriptor.md5;
				}

			if (descriptor.downloadPriority != null)
				if (_downloadPriority == null || !_downloadPriority.equals(descriptor.downloadPriority))
				{
					changes.add(new PropertyChange<OtherFolioPart>(OtherFolioPart.this, "downloadPriority", _downloadPriority, descriptor.downloadPriority));
					_downloadPriority = descriptor.downloadPriority;
				}

			// see if we got a new Section
			if (descriptor.section != null && !sectionName.equals(descriptor.section))
			{
				Section previousSection = currentSection;
				updateSection = previousSection;
				currentSection = sectionMap.get(descriptor.section);
				associateSection(currentSection, false);
				changes.add(new PropertyChange<OtherFolioPart>(OtherFolioPart.this, "section", previousSection, currentSection));
			}


			// topLevelChanged and the unpersisted flag follow only from the field changes above.
			// Calculated changes are appended only when such changes exist.
			if (!changes.isEmpty())
			{
				topLevelChanged = true;
				_persisted.set(false);

				//
				// also add any changes from calculated properties
				//
				changes.addAll(getCalculatedChanges(staleCalculatedSection));
			}
		}
		finally
		{
			_writeLock.unlock();

			// This runs in finally, after the lock is released, so the parts maps are fixed even
			// when an ID mismatch threw.
			if (updateSection != null)
			{
				updateSectionParts(updateSection);
			}

			// Notify listeners of the changes.
			if (!changes.isEmpty())
			{
				// Listeners are called after the write lock is released.
				_changedSignal.dispatch(changes);
			}
		}

		return topLevelChanged;
	}

	/**
	 * Installation fields are copied only when updateInstallation is true. The section name is
	 * read before locking; a part with no section gets the empty name.
	 */
	@Override
	public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean updateInstallation)
	{

		Section currentSection = _getSection();
		String sectionName = currentSection == null ? "" : currentSection.getName();

		ArticleInstallationDescriptor descriptor = null;

		_readLock.lock();
		try
		{
			if ( _id == null )
			{
				throw new IllegalArgumentException("Invalid OtherFolioPart because its ID is null");
			}

			descriptor = new ArticleInstallationDescriptor();
			descriptor.id = _id;
			descriptor.serverId = _serverId;
			descriptor.serverVersion = _currentServerVersion;
			descriptor.downloadSize = _downloadSize;
			descriptor.uncompressedSize = _uncompressedSize;
			descriptor.md5 = _md5;
			descriptor.downloadPriority = _downloadPriority;
			descriptor.section = sectionName;
			if ( updateInstallation )
			{
				descriptor.root = _root;
				descriptor.installedVersion = _installedVersion;
				descriptor.isInstalled = _isInstalled;
				descriptor.localStorageId = _localStorageId;
			}
		}
		finally
		{
			_readLock.unlock();
		}

		return descriptor;
	}

	@Override
	public File getRoot()
	{
		// Built once by _fileUtils.createFile from the folio's root and this part's id, then
		// cached. Building it does not mark the record unpersisted.
		if (_root == null)
		{
			_root = _fileUtils.createFile(_getFolio().getRoot(), getId());
		}
		return _root;
	}


	@Override
	public String getVolumeId()
	{
		// The part has no volume id of its own, so it uses its folio's.
		Folio folio = getFolio();
		String volumeId = folio.getVolumeId();
		return volumeId;
	}

	public void setRoot(ModificationKey clock, File newRoot)
	{
		if (!validateKey(clock))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		_writeLock.lock();
		try
		{
			_root = newRoot;
			_persisted.set(false);
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	@Override
	protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	public int compareTo(FolioPart<?> otherFolioPart)
	{
		// Example: equal priorities give 0 from the superclass, which becomes -1 against an
		// Article, so this part sorts first. Against another OtherFolioPart the result stays 0.
		int result = super.compareTo(otherFolioPart);
		if (result == 0 && otherFolioPart instanceof Article)
		{
			// at equal priority, other parts come before articles
			result = -1;
		}

		return result;
	}

	@Override
	public String toString()
	{
		return "[OtherFolioPart "+getId()+"]";
	}
}
