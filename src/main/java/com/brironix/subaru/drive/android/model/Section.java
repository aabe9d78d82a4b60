package com.brironix.subaru.drive.android.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.model.vo.SectionDescriptor;
import com.brironix.subaru.drive.android.persistence.PersistenceManager;
import com.brironix.subaru.drive.android.signal.collection.SignalingHashMap;
import com.brironix.subaru.drive.android.signal.collection.SignalingMap;
import com.brironix.subaru.drive.android.utils.ModificationKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A named group of {@link FolioPart}s of a {@link Folio} that is downloaded and updated as a unit. The section with
 * the empty name is the folio's default section.
 */
@DatabaseTable
public class Section extends ContentImpl<Section> implements Comparable<Section>
{
	@Inject
	static PersistenceManager _persistenceManager;

	static Dao<Section, String> _dao = null;

	/**
	 * Created on first use from the injected persistence manager, so the injection must have
	 * happened before the first call.
	 */
	public static Dao<Section, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(Section.class);
		}
		return _dao;
	}

	@DatabaseField(columnName = "name")
	protected String _name = "";

	/**
	 * A loaded row holds only the folio's id until _getFolio loads it once.
	 */
	@DatabaseField(columnName = "folioId", foreign = true)
	protected Folio _folio = null;
	/**
	 * True from the start for a section built from a descriptor, whose folio is already the full
	 * object. False for a loaded row until getFolio queries the folio. It is also the monitor for
	 * that one-time load.
	 */
	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

	/**
	 * The parts of this section, keyed by their local storage id, so a replacement part and the part it replaces
	 * can both be held during an update. The section downloads add parts while they iterate the values, so the
	 * values are a copy.
	 */
	private final SignalingHashMap<String, FolioPart<?>> _parts = new SignalingHashMap<String, FolioPart<?>>()
	{
		@Override
		public Collection<FolioPart<?>> values()
		{
			return new ArrayList<FolioPart<?>>(super.values());
		}
	};

	/**
	 * Only for ORMLite and injection
	 */
	Section()
	{
	}

	Section(SectionDescriptor sectionDescriptor, Folio folio)
	{
		super(NEW_INSTANCE);
		// A null name becomes the empty name, which marks the folio's default section.
		_name = sectionDescriptor.name == null ? "" : sectionDescriptor.name;
		_currentServerVersion = safeAssign(sectionDescriptor.serverVersion);
		_folio = folio;
		_haveLoadedFolio.set(true);
	}

	@Override
	public void postConstruct()
	{
		addToCache(Section.class);
		super.postConstruct();
		// A section loaded on its own loads its folio, which puts this section and its parts together.
		getFolio();
	}

	/**
	 * Takes the server version of the descriptor; returns whether it changed.
	 */
	public boolean updateWith(ModificationKey key, SectionDescriptor descriptor)
	{
		if (!validateKey(key))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		if (descriptor.serverVersion == null || descriptor.serverVersion == getCurrentServerVersion())
		{
			return false;
		}

		List<PropertyChange<Section>> changes;
		_writeLock.lock();
		// Taken under the write lock and before the version changes, so the calculated changes
		// compare against the values from before this update.
		Queue<Object> oldValues = getCalculatedPropertyValues();
		try
		{
			changes = PropertyChange.<Section> createList(this, "currentServerVersion", _currentServerVersion,
					descriptor.serverVersion);
			_currentServerVersion = descriptor.serverVersion;
			_persisted.set(false);
		}
		finally
		{
			_writeLock.unlock();
		}
		// The calculated changes are added and dispatched after unlocking, so listeners run
		// without this section's lock held.
		changes.addAll(getCalculatedChanges(oldValues));
		_changedSignal.dispatch(changes);
		return true;
	}

	public String getName()
	{
		_readLock.lock();
		try
		{
			return _name;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public Folio getFolio()
	{
		synchronized (_haveLoadedFolio)
		{
			// The flag is set before the query runs. A failed query is therefore not retried, and
			// the section keeps the folio that holds only the id.
			if (!_haveLoadedFolio.getAndSet(true) && _folio != null)
			{
				try
				{
					_folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Database exception when getting the folio of %s", this);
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

	public void associateFolio(Folio folio)
	{
		// The folio is loaded before the identity test, so passing the loaded folio again does not
		// mark the row unpersisted.
		if (folio != null && getFolio() != folio)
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
	}

	public SignalingMap<String, FolioPart<?>> getPartsMap()
	{
		return _parts;
	}

	public void addPart(FolioPart<?> part)
	{
		_parts.put(part.getLocalStorageId(), part);
	}

	public void removePart(FolioPart<?> part)
	{
		// Removes only if this very instance is mapped. Removing a replaced part then leaves its
		// replacement, stored under the same id, in place.
		if (_parts.get(part.getLocalStorageId()) == part)
		{
			_parts.remove(part.getLocalStorageId());
		}
	}

	/**
	 * The sum of the known sizes of the parts.
	 */
	@Override
	public long getDownloadSize()
	{
		long size = 0;
		for (FolioPart<?> part : _parts.values())
		{
			// A negative size counts as zero.
			size += Math.max(0, part.getDownloadSize());
		}
		return size;
	}

	/**
	 * A key of the section's folio may change the section too.
	 */
	@Override
	public boolean validateKey(ModificationKey key)
	{
		if (super.validateKey(key))
		{
			return true;
		}
		Folio folio = getFolio();
		// This may trigger the one-time folio load.
		return folio != null && folio.validateKey(key);
	}

	/**
	 * Sections are downloaded in reading order: a section without articles (shared resources) first, then by the
	 * lowest article index they hold.
	 */
	@Override
	public int compareTo(Section other)
	{
		// Integer.compare, not subtraction: MIN_VALUE minus a positive index would overflow.
		return Integer.compare(getFirstArticleIndex(), other.getFirstArticleIndex());
	}

	private int getFirstArticleIndex()
	{
		int first = Integer.MAX_VALUE;
		boolean hasArticles = false;
		for (FolioPart<?> part : _parts.values())
		{
			if (part instanceof Article)
			{
				hasArticles = true;
				first = Math.min(first, ((Article) part).getIndex());
			}
		}
		// For example, articles at indices 3 and 1 give 1. A section with no articles gives
		// MIN_VALUE and sorts first.
		return hasArticles ? first : Integer.MIN_VALUE;
	}

	@Override
	protected Dao<Section, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	@Override
	public String toString()
	{
		return "[Section " + _name + "]";
	}
}
