/*
 * Holds an article's persisted metadata and reading state, merging server descriptors into it and
 * publishing each change as a PropertyChange. The constructor and updateWith both copy descriptor
 * values through change(), which skips null and equal values; updateWith does this under the write
 * lock, marks the object unpersisted when a persisted field changed, and dispatches the collected
 * changes, plus the calculated-property changes they cause, only after unlocking.
 * createArticleInstallationDescriptor turns the fields back into a descriptor. Reading state
 * covers the scroll position with its own change signal, a viewed-page BitSet mirrored into the
 * comma list in _collectionData, and a named anchor that is read once.
 */
package com.brironix.subaru.drive.android.model;

import android.net.Uri;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brironix.subaru.drive.android.foliomodel.LayoutType;
import com.brironix.subaru.drive.android.foliomodel.SupportedOrientations;
import com.brironix.subaru.drive.android.foliomodel.TargetDimension;
import com.brironix.subaru.drive.android.foliomodel.Tile;
import com.brironix.subaru.drive.android.model.vo.ArticleDescriptor;
import com.brironix.subaru.drive.android.model.vo.ArticleInstallationDescriptor;
import com.brironix.subaru.drive.android.persistence.PersistenceManager;
import com.brironix.subaru.drive.android.signal.ChangeSignalMessage;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

/**
 * An article of a {@link Folio}: its metadata and reading position are persisted; its tiles and layout come from
 * the article's own Folio.xml, read by ArticleParse, and are kept in memory only.
 */
@DatabaseTable
public class Article extends FolioPart<Article>
{
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Shared by all articles and built lazily on first getDao call, with no locking around the
	 * null check.
	 */
	static Dao<Article, String> _dao = null;

	public static Dao<Article, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(Article.class);
		}
		return _dao;
	}

	/**
	 * Stored as a serialized value; a null read back from the row is reported as BEGINNING by
	 * getScrollPosition.
	 */
	@DatabaseField(columnName = "articleScrollPosition", dataType = DataType.SERIALIZABLE)
	protected ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;
	@DatabaseField(columnName = "orientations")
	protected SupportedOrientations _orientations = null;
	@DatabaseField(columnName = "title")
	protected String _title = null;
	@DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
	protected String _description = null;
	@DatabaseField(columnName = "author")
	protected String _author = null;
	@DatabaseField(columnName = "kicker")
	protected String _kicker = null;
	@DatabaseField(columnName = "isAdvertisement")
	protected boolean _isAdvertisement = false;
	@DatabaseField(columnName = "hideFromToc")
	protected boolean _hideFromToc = false;
	/**
	 * The page counts and the index stay -1 until a descriptor supplies a value.
	 */
	@DatabaseField(columnName = "portraitPages")
	protected int _portraitPages = -1;
	@DatabaseField(columnName = "landscapePages")
	protected int _landscapePages = -1;
	@DatabaseField(columnName = "portraitSmoothScrolling")
	protected boolean _isPortraitSmoothscrolling = false;
	@DatabaseField(columnName = "landscapeSmoothScrolling")
	protected boolean _isLandscapeSmoothscrolling = false;
	@DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
	protected TargetDimension _targetDimensions = null;
	@DatabaseField(columnName = "tocThumbnail")
	protected String _tocThumbnail = null;
	/**
	 * The indexes of the pages viewed (for analytics), as a comma separated list.
	 */
	@DatabaseField(columnName = "collectionData", dataType = DataType.LONG_STRING)
	protected String _collectionData = null;
	@DatabaseField(columnName = "index")
	protected int _index = -1;
	@DatabaseField(columnName = "isTrustedContent")
	protected boolean _isTrustedContent = false;
	@DatabaseField(columnName = "enableZooming")
	protected boolean _enableZooming = false;

	/**
	 * Filled only by parsing the article's Folio.xml.
	 */
	private List<Tile> _portraitTiles = null;
	private List<Tile> _landscapeTiles = null;
	private LayoutType _portraitLayoutPolicy = null;
	private LayoutType _landscapeLayoutPolicy = null;
	private boolean _isArticleManifestLoaded = false;

	/**
	 * Built lazily from _collectionData by getPagesViewed; pagesViewedWasModified writes it back.
	 */
	private BitSet _pagesViewed = null;
	private String _namedAnchor = null;
	/**
	 * Created in postConstruct, so it is null before postConstruct has run.
	 */
	private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

	/**
	 * Only for ORMLite and injection
	 */
	Article()
	{
	}

	/**
	 * Like {@link OtherFolioPart}, an article without a section name goes into the folio's default section.
	 */
	Article(ArticleDescriptor articleDescriptor, Folio folio)
	{
		super(NEW_INSTANCE);

		_folio = folio;
		_id = articleDescriptor.id;
		_serverId = articleDescriptor.serverId;
		_currentServerVersion = safeAssign(articleDescriptor.serverVersion);
		_downloadSize = safeAssign(articleDescriptor.downloadSize);
		_uncompressedSize = safeAssign(articleDescriptor.uncompressedSize);
		_md5 = articleDescriptor.md5;
		if (articleDescriptor.downloadPriority != null)
		{
			_downloadPriority = articleDescriptor.downloadPriority;
		}
		// The change list is thrown away: a new article has no listeners to notify, and change()
		// is used only for its skipping of null values.
		copyDescriptiveFields(articleDescriptor, new ArrayList<PropertyChange<Article>>());
		// An article read from its own folder (a side-loaded folio) keeps the folder and its parsed layout.
		_root = articleDescriptor.root;
		_portraitTiles = articleDescriptor.portraitTiles;
		_landscapeTiles = articleDescriptor.landscapeTiles;
		_portraitLayoutPolicy = articleDescriptor.portraitLayoutPolicy;
		_landscapeLayoutPolicy = articleDescriptor.landscapeLayoutPolicy;
		// Either orientation's tiles count as a loaded manifest, for example a side-loaded article
		// with portrait tiles only.
		_isArticleManifestLoaded = _portraitTiles != null || _landscapeTiles != null;
		associateSection(_folio.getSections().get(articleDescriptor.section != null ? articleDescriptor.section : ""), true);
	}

	@Override
	public void postConstruct()
	{
		// The article goes into the object cache before the base class's post-construction and
		// before its signal exists.
		addToCache(Article.class);
		super.postConstruct();
		_scrollPositionChangedSignal = _signalFactory.createSignal();
	}

	@Override
	public boolean updateWith(ModificationKey clock, ArticleDescriptor descriptor)
	{
		if (!validateKey(clock))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		// The current section is read before taking the write lock; updateSection stays null
		// unless the section changes.
		Section currentSection = _getSection();
		String sectionName = currentSection == null ? "" : currentSection.getName();
		Section updateSection = null;
		boolean topLevelChanged = false;

		_writeLock.lock();
		final List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();
		try
		{
			// The calculated values are captured before any field changes, so getCalculatedChanges
			// can compare old against new afterwards.
			final Queue<Object> staleCalculatedValues = getCalculatedPropertyValues();

			// An article's own Folio.xml may carry no id.
			if (descriptor.id != null && !descriptor.id.equals(_id))
			{
				throw new IllegalArgumentException("An Article cannot be updated with an ArticleDescriptor that has a different ID");
			}

			_serverId = change(changes, "serverId", _serverId, descriptor.serverId);
			_currentServerVersion = change(changes, "currentServerVersion", _currentServerVersion, descriptor.serverVersion);
			_downloadSize = change(changes, "downloadSize", _downloadSize, descriptor.downloadSize);
			_uncompressedSize = change(changes, "uncompressedSize", _uncompressedSize, descriptor.uncompressedSize);
			_md5 = change(changes, "md5", _md5, descriptor.md5);
			_downloadPriority = change(changes, "downloadPriority", _downloadPriority, descriptor.downloadPriority);
			copyDescriptiveFields(descriptor, changes);

			// A null section in the descriptor keeps the current one; a new name moves the article
			// there, and the section it leaves is refreshed only after the lock is released.
			if (descriptor.section != null && !sectionName.equals(descriptor.section))
			{
				updateSection = currentSection;
				currentSection = _getFolio().getSections().get(descriptor.section);
				associateSection(currentSection, false);
				changes.add(new PropertyChange<Article>(this, "section", updateSection, currentSection));
			}

			// Only the persisted fields and the section decide the return value and the
			// unpersisted flag, which is why this runs before the tiles are looked at.
			if (!changes.isEmpty())
			{
				topLevelChanged = true;
				_persisted.set(false);
			}

			// The tiles and layout are not persisted, so they do not count as a top level change.
			if (descriptor.portraitTiles != null || descriptor.landscapeTiles != null)
			{
				// Both orientations are replaced together: a descriptor with portrait tiles only
				// sets the landscape tiles to null.
				_portraitTiles = descriptor.portraitTiles;
				_landscapeTiles = descriptor.landscapeTiles;
				_portraitLayoutPolicy = descriptor.portraitLayoutPolicy;
				_landscapeLayoutPolicy = descriptor.landscapeLayoutPolicy;
				if (!_isArticleManifestLoaded)
				{
					_isArticleManifestLoaded = true;
					// Example: the first descriptor carrying tiles and nothing else makes this the
					// only change, so listeners are notified while updateWith still returns false.
					changes.add(new PropertyChange<Article>(this, "isArticleManifestLoaded", false, true));
				}
			}

			if (!changes.isEmpty())
			{
				changes.addAll(getCalculatedChanges(staleCalculatedValues));
			}
		}
		finally
		{
			// Unlocking comes first, so listeners and the section refresh can lock this article
			// again; after the ID check throws, changes is still empty and nothing is dispatched.
			_writeLock.unlock();

			if (updateSection != null)
			{
				updateSectionParts(updateSection);
			}
			if (!changes.isEmpty())
			{
				_changedSignal.dispatch(changes);
			}
		}

		return topLevelChanged;
	}

	/**
	 * Copies the persisted descriptive fields; a null descriptor field leaves the value unchanged.
	 */
	private void copyDescriptiveFields(ArticleDescriptor d, List<PropertyChange<Article>> changes)
	{
		_title = change(changes, "title", _title, d.title);
		_description = change(changes, "description", _description, d.description);
		_author = change(changes, "author", _author, d.author);
		_kicker = change(changes, "kicker", _kicker, d.kicker);
		_index = change(changes, "index", _index, d.index);
		_orientations = change(changes, "orientations", _orientations, d.orientations);
		_portraitPages = change(changes, "portraitPages", _portraitPages, d.portraitPages);
		_landscapePages = change(changes, "landscapePages", _landscapePages, d.landscapePages);
		_isPortraitSmoothscrolling = change(changes, "isPortraitSmoothscrolling", _isPortraitSmoothscrolling, d.isPortraitSmoothscrolling);
		_isLandscapeSmoothscrolling = change(changes, "isLandscapeSmoothscrolling", _isLandscapeSmoothscrolling, d.isLandscapeSmoothscrolling);
		_targetDimensions = change(changes, "targetDimensions", _targetDimensions, d.targetDimensions);
		_tocThumbnail = change(changes, "tocThumbnail", _tocThumbnail, d.tocThumbnail);
		_isAdvertisement = change(changes, "isAdvertisement", _isAdvertisement, d.isAdvertisement);
		_hideFromToc = change(changes, "hideFromToc", _hideFromToc, d.hideFromToc);
		_isTrustedContent = change(changes, "isTrustedContent", _isTrustedContent, d.isTrustedContent);
		_enableZooming = change(changes, "enableZooming", _enableZooming, d.enableZooming);
	}

	/**
	 * Returns the new value and records the change, or the current value when the new one is null or equal.
	 */
	private <V> V change(List<PropertyChange<Article>> changes, String name, V current, V value)
	{
		// Objects.equal also handles a null current value, so a first non-null value counts as a
		// change.
		if (value == null || Objects.equal(current, value))
		{
			return current;
		}
		changes.add(new PropertyChange<Article>(this, name, current, value));
		return value;
	}

	@Override
	public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean updateInstallation)
	{
		String sectionName = _getSection().getName();

		ArticleInstallationDescriptor descriptor = new ArticleInstallationDescriptor();
		_readLock.lock();
		try
		{
			if (_id == null)
			{
				throw new IllegalArgumentException("Invalid Article because its ID is null");
			}

			descriptor.id = _id;
			descriptor.serverId = _serverId;
			descriptor.serverVersion = _currentServerVersion;
			descriptor.downloadSize = _downloadSize;
			descriptor.uncompressedSize = _uncompressedSize;
			descriptor.md5 = _md5;
			descriptor.downloadPriority = _downloadPriority;
			descriptor.section = sectionName;
			descriptor.index = _index;
			descriptor.title = _title;
			descriptor.description = _description;
			descriptor.author = _author;
			descriptor.kicker = _kicker;
			descriptor.orientations = _orientations;
			descriptor.portraitPages = _portraitPages;
			descriptor.landscapePages = _landscapePages;
			descriptor.isPortraitSmoothscrolling = _isPortraitSmoothscrolling;
			descriptor.isLandscapeSmoothscrolling = _isLandscapeSmoothscrolling;
			descriptor.targetDimensions = _targetDimensions;
			descriptor.tocThumbnail = _tocThumbnail;
			descriptor.isAdvertisement = _isAdvertisement;
			descriptor.hideFromToc = _hideFromToc;
			descriptor.isTrustedContent = _isTrustedContent;
			// The installation state is copied only on request, so a descriptor for other uses
			// leaves it unset.
			if (updateInstallation)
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

	/**
	 * Each article instance has its own directory in the folio, so an update installs a replacing article next to
	 * the one it replaces.
	 */
	@Override
	public File getRoot()
	{
		if (_root == null)
		{
			// The root is derived from the folio's root and the local storage id, and cached after
			// the first call.
			_root = _fileUtils.createFile(_getFolio().getRoot(), getLocalStorageId());
		}
		return _root;
	}

	@Override
	public String getVolumeId()
	{
		return getFolio().getVolumeId();
	}

	public ScrollPosition getScrollPosition()
	{
		_readLock.lock();
		try
		{
			return _scrollPosition == null ? ScrollPosition.BEGINNING : _scrollPosition;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Sets the reading position within the article.
	 *
	 * @param sender Handed on in the change message, so its sender can ignore its own change
	 * @param forceNotify Dispatch the change even when the position equals the current one (navigation uses this so
	 *            that the position's options, such as a scale reset, are applied again)
	 */
	public void setScrollPosition(ScrollPosition position, Object sender, boolean forceNotify)
	{
		ScrollPosition oldPosition;
		_writeLock.lock();
		try
		{
			// The old position is read through getScrollPosition, so a null stored position
			// compares as BEGINNING.
			oldPosition = getScrollPosition();
			if (!forceNotify && oldPosition.equals(position))
			{
				return;
			}
			_scrollPosition = position;
			_persisted.set(false);
		}
		finally
		{
			_writeLock.unlock();
		}
		// Dispatched after unlocking, with the sender, so its listeners may read the article.
		_scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, position, sender));
	}

	public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal()
	{
		return _scrollPositionChangedSignal;
	}

	/**
	 * The live set of viewed page indexes; call {@link #pagesViewedWasModified()} after changing it.
	 */
	public BitSet getPagesViewed()
	{
		// The write lock is taken because the first call builds and stores the set.
		_writeLock.lock();
		try
		{
			if (_pagesViewed == null)
			{
				_pagesViewed = new BitSet();
				if (_collectionData != null)
				{
					// Example: "3,7," sets bits 3 and 7; split drops the trailing empty piece, and
					// any other empty piece is skipped.
					for (String page : _collectionData.split(","))
					{
						if (!page.isEmpty())
						{
							_pagesViewed.set(Integer.parseInt(page));
						}
					}
				}
			}
			return _pagesViewed;
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	public void pagesViewedWasModified()
	{
		// Getting the set first parses _collectionData if needed, so the stored list is never
		// built from an unparsed null.
		BitSet pages = getPagesViewed();
		StringBuilder data = new StringBuilder();
		// Each set bit is followed by a comma, so bits 3 and 7 give "3,7," and an empty set gives
		// "".
		for (int page = pages.nextSetBit(0); page >= 0; page = pages.nextSetBit(page + 1))
		{
			data.append(page).append(',');
		}
		_writeLock.lock();
		try
		{
			_collectionData = data.toString();
			_persisted.set(false);
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	public void setNamedAnchor(String namedAnchor)
	{
		_writeLock.lock();
		try
		{
			_namedAnchor = namedAnchor;
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	public String getAndResetNamedAnchor()
	{
		_writeLock.lock();
		try
		{
			String namedAnchor = _namedAnchor;
			// The anchor is handed out once; a second call returns null until it is set again.
			_namedAnchor = null;
			return namedAnchor;
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	/**
	 * The TOC thumbnail as a file Uri: a stored Uri as it is, a relative path taken relative to the article's root.
	 */
	public Uri getTocThumbnail()
	{
		String thumbnail = _tocThumbnail;
		if (thumbnail == null)
		{
			return null;
		}
		// Example: "thumb.png" resolves to a file under the article's root, an absolute path is
		// used as it is, and a string with a scheme such as "file:" is returned unchanged.
		File file = new File(thumbnail);
		Uri uri = Uri.parse(thumbnail);
		return uri.getScheme() != null ? uri : Uri.fromFile(file.isAbsolute() ? file : new File(getRoot(), thumbnail));
	}

	public String getTitle()
	{
		return _title;
	}

	public String getDescription()
	{
		return _description;
	}

	public String getAuthor()
	{
		return _author;
	}

	public String getKicker()
	{
		return _kicker;
	}

	public int getIndex()
	{
		return _index;
	}

	public int getPortraitPages()
	{
		return _portraitPages;
	}

	public int getLandscapePages()
	{
		return _landscapePages;
	}

	public List<Tile> getPortraitTiles()
	{
		return _portraitTiles;
	}

	public List<Tile> getLandscapeTiles()
	{
		return _landscapeTiles;
	}

	public LayoutType getPortraitLayoutPolicy()
	{
		return _portraitLayoutPolicy;
	}

	public LayoutType getLandscapeLayoutPolicy()
	{
		return _landscapeLayoutPolicy;
	}

	public boolean isPortraitSmoothscrolling()
	{
		return _isPortraitSmoothscrolling;
	}

	public boolean isLandscapeSmoothscrolling()
	{
		return _isLandscapeSmoothscrolling;
	}

	public SupportedOrientations getOrientations()
	{
		return _orientations;
	}

	public TargetDimension getTargetDimensions()
	{
		return _targetDimensions;
	}

	public boolean hideFromToc()
	{
		return _hideFromToc;
	}

	public boolean isAdvertisement()
	{
		return _isAdvertisement;
	}

	public boolean isZoomingEnabled()
	{
		return _enableZooming;
	}

	public boolean isTrustedContent()
	{
		return _isTrustedContent;
	}

	public boolean isArticleManifestLoaded()
	{
		return _isArticleManifestLoaded;
	}

	@Override
	protected Dao<Article, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	@Override
	public String toString()
	{
		return "[Article " + getId() + "]";
	}
}
