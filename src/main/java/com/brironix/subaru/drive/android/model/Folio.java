/*
 * Models an issue as a persisted entity holding its store and distribution fields, a tree of
 * sections and parts, and a reading position. A folio is either built from a descriptor, when the
 * constructor copies the fields and postConstruct applies a manifest to create parts, or read from
 * the database, when postConstruct rebuilds its children through loadChildren. Because of this,
 * postConstruct must run before the object is used. Later descriptors flow through updateWith into
 * copyFields and updateParts. Each field change is recorded as a PropertyChange and dispatched on
 * the changed signal after the write lock is released. Download, update, archive and purchase each
 * check their can-method, then start an operation from the factory on _executor.
 */
package com.brironix.subaru.drive.android.model;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.SupportedOrientations;
import com.brironix.subaru.drive.android.foliomodel.TargetDimension;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.library.operation.BaseFolioDownload;
import com.brironix.subaru.drive.android.library.operation.FolioPurchase;
import com.brironix.subaru.drive.android.library.operation.Operation;
import com.brironix.subaru.drive.android.library.operation.OperationFactory;
import com.brironix.subaru.drive.android.model.vo.ArticleDescriptor;
import com.brironix.subaru.drive.android.model.vo.FolioDescriptor;
import com.brironix.subaru.drive.android.model.vo.SectionDescriptor;
import com.brironix.subaru.drive.android.persistence.PersistenceManager;
import com.brironix.subaru.drive.android.purchasing.PurchasingActivity;
import com.brironix.subaru.drive.android.signal.ChangeSignalMessage;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.signal.collection.SignalingArrayList;
import com.brironix.subaru.drive.android.signal.collection.SignalingHashMap;
import com.brironix.subaru.drive.android.signal.collection.SignalingMap;
import com.brironix.subaru.drive.android.utils.ModificationKey;
import com.brironix.subaru.drive.android.utils.Version;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.inject.Inject;

/**
 * An issue in the library: its store and distribution data, its download state, and, once a manifest has been
 * applied, its {@link Section}s and parts ({@link Article}s and {@link OtherFolioPart}s).
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio>
{
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Created on the first getDao call from the statically injected _persistenceManager and reused
	 * afterwards, so that injection must happen before any DAO access.
	 */
	static Dao<Folio, String> _dao = null;

	public static Dao<Folio, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(Folio.class);
		}
		return _dao;
	}

	/**
	 * Orders articles by index; a right-binding folio reads from the highest index.
	 */
	public static class ArticleComparatorByIndex implements Comparator<Article>
	{
		private final boolean _isRightBinding;

		public ArticleComparatorByIndex(boolean isRightBinding)
		{
			_isRightBinding = isRightBinding;
		}

		@Override
		public int compare(Article lhs, Article rhs)
		{
			// Negating the comparison reverses the order, so indexes 1, 2, 3 sort as 3, 2, 1 for a
			// right-binding folio.
			int result = Integer.compare(lhs.getIndex(), rhs.getIndex());
			return _isRightBinding ? -result : result;
		}
	}

	@Inject
	FolioFactory _folioFactory;
	@Inject
	OperationFactory _operationFactory;
	@Inject
	LibraryModel _libraryModel;

	@DatabaseField(columnName = "id")
	protected String _id = null;
	@DatabaseField(columnName = "productId")
	protected String _productId = null;
	@DatabaseField(columnName = "issueId")
	protected String _issueId = null;
	@DatabaseField(columnName = "magazineTitle")
	protected String _magazineTitle = null;
	@DatabaseField(columnName = "folioNumber")
	protected String _folioNumber = null;
	@DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
	protected String _description = null;
	@DatabaseField(columnName = "storeDescription", dataType = DataType.LONG_STRING)
	protected String _storeDescription = null;
	@DatabaseField(columnName = "filter")
	protected String _filter = null;
	/**
	 * A folio with a subpath comes from the staging server.
	 */
	@DatabaseField(columnName = "subpath")
	protected String _subpath = null;
	@DatabaseField(columnName = "date")
	protected Date _date = null;
	@DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
	protected Version _formatVersion = null;
	@DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
	protected Version _targetViewerVersion = null;
	@DatabaseField(columnName = "orientation")
	protected SupportedOrientations _orientation = null;
	@DatabaseField(columnName = "isRightBinding")
	protected boolean _isRightBinding = false;
	@DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
	protected TargetDimension _targetDimensions = null;
	/**
	 * -1 means unknown; getDownloadSize treats any value not above zero as absent and sums the
	 * sections instead.
	 */
	@DatabaseField(columnName = "downloadSize")
	protected long _downloadSize = -1;
	@DatabaseField(columnName = "isFree")
	protected boolean _isFree = false;
	@DatabaseField(columnName = "portraitPreviewVersion")
	protected int _portraitPreviewVersion = -1;
	@DatabaseField(columnName = "landscapePreviewVersion")
	protected int _landscapePreviewVersion = -1;
	@DatabaseField(columnName = "price")
	protected String _price = null;
	@DatabaseField(columnName = "priceAmountMicros")
	protected String _priceAmountMicros = null;
	@DatabaseField(columnName = "priceCurrencyCode")
	protected String _priceCurrencyCode = null;
	@DatabaseField(columnName = "entitlementType")
	protected String _entitlementType = null;
	/**
	 * Not copied by copyFields, so a descriptor never changes it; only setDownloadEntitlementType
	 * does.
	 */
	@DatabaseField(columnName = "downloadEntitlementType")
	protected String _downloadEntitlementType = null;
	@DatabaseField(columnName = "subscriberId")
	protected String _subscriberId = null;
	@DatabaseField(columnName = "subscriberType")
	protected String _subscriberType = null;
	/**
	 * Viewable means readable, which a download reaches before it completes.
	 */
	@DatabaseField(columnName = "isInstantViewable")
	protected boolean _isViewable = false;
	/**
	 * Reset restores this default directly, without recording a property change.
	 */
	@DatabaseField(columnName = "folioScrollPosition", dataType = DataType.SERIALIZABLE)
	protected ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

	/**
	 * Sections by name, parts by local storage id, and the articles in reading order. Filled from the manifest, or
	 * from the database when a stored folio is loaded.
	 */
	private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<String, Section>();
	/**
	 * Keyed by getLocalStorageId, whereas updateParts matches descriptors by getId and builds its
	 * own map keyed that way.
	 */
	private final SignalingHashMap<String, FolioPart<?>> _parts = new SignalingHashMap<String, FolioPart<?>>();
	/**
	 * Kept sorted with ArticleComparatorByIndex by loadChildren and addPart; removePart drops
	 * articles together with their map entries.
	 */
	private final SignalingArrayList<Article> _articles = new SignalingArrayList<Article>();

	/**
	 * The descriptor a new folio was created from, applied to its parts in postConstruct; null for a stored folio.
	 */
	private FolioDescriptor _newDescriptor = null;
	/**
	 * Created in postConstruct, so setScrollPosition needs postConstruct to have run first.
	 */
	private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;
	/**
	 * Has no DatabaseField annotation, so it lives only in memory and is lost when the folio is
	 * reloaded.
	 */
	private Dimension _scaleHtmlArticlesToFillDimension = null;

	/**
	 * Only for ORMLite and injection
	 */
	Folio()
	{
	}

	Folio(FolioDescriptor folioDescriptor, FolioFactory folioFactory)
	{
		super(NEW_INSTANCE);
		_folioFactory = folioFactory;
		// The change list is thrown away: a folio under construction takes the descriptor's values
		// but reports nothing.
		copyFields(folioDescriptor, new ArrayList<PropertyChange<Folio>>());
		// Kept for postConstruct, which builds the parts once the object is cached and its
		// superclass is set up.
		_newDescriptor = folioDescriptor;
	}

	@Override
	public void postConstruct()
	{
		addToCache(Folio.class);
		super.postConstruct();
		_scrollPositionChangedSignal = _signalFactory.createSignal();

		// No descriptor means the folio was read from the database, so its children are queried
		// instead of built.
		if (_newDescriptor == null)
		{
			loadChildren();
		}
		else
		{
			// Only a manifest creates parts here. A descriptor with article descriptors but no
			// sections and no server versions leaves the new folio without parts.
			if (_newDescriptor.articleDescriptors != null && isManifest(_newDescriptor))
			{
				updateParts(modificationKey, _newDescriptor);
			}
			// Cleared so the descriptor is applied only once and is not kept referenced.
			_newDescriptor = null;
		}
	}

	/**
	 * Rebuilds the sections, parts and articles of a folio read from the database.
	 */
	private void loadChildren()
	{
		try
		{
			for (Section section : Section.getDao().queryForEq("folioId", this))
			{
				// Sections are keyed by name, the same key updateParts uses after nullToEmpty.
				_sections.put(section.getName(), section);
			}

			List<FolioPart<?>> parts = new ArrayList<FolioPart<?>>();
			parts.addAll(Article.getDao().queryForEq("folioId", this));
			parts.addAll(OtherFolioPart.getDao().queryForEq("folioId", this));
			List<Article> articles = new ArrayList<Article>();
			for (FolioPart<?> part : parts)
			{
				// A part without a section can be neither downloaded nor changed, so it is left out.
				if (part._section == null || part.getSection() == null)
				{
					continue;
				}
				part.getSection().addPart(part);
				_parts.put(part.getLocalStorageId(), part);
				if (part instanceof Article)
				{
					articles.add((Article) part);
				}
			}
			// Sorting once after the loop avoids the per-insert scan of addPart; for a
			// right-binding folio the highest index comes first.
			Collections.sort(articles, new ArticleComparatorByIndex(_isRightBinding));
			_articles.addAll(articles);
		}
		catch (SQLException e)
		{
			// Sections are stored before the part queries run, so a failure there leaves the
			// sections loaded but no parts.
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the sections and parts of %s", this);
		}
	}

	/**
	 * Updates the folio with a descriptor; a null field of the descriptor leaves the value unchanged. A manifest
	 * (a descriptor listing sections or versioned parts) also creates the new sections and parts, updates the
	 * existing ones and marks the ones it no longer lists for deletion; other article descriptors only update
	 * existing parts.
	 *
	 * @return true if a persisted value changed
	 */
	public boolean updateWith(ModificationKey key, FolioDescriptor descriptor)
	{
		// checkKey throws IllegalArgumentException before anything is locked or changed.
		checkKey(key);

		final List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		_writeLock.lock();
		try
		{
			// The calculated values are sampled before the copy so that getCalculatedChanges can
			// compare them afterwards. These include canPurchase, isCompatible and those of the
			// superclass.
			final Queue<Object> staleCalculatedValues = getCalculatedPropertyValues();

			// A descriptor without an id, or a folio without one yet, skips this check; copyFields
			// then adopts the descriptor's id.
			if (descriptor.id != null && _id != null && !_id.equals(descriptor.id))
			{
				throw new IllegalArgumentException("A Folio cannot be updated with a FolioDescriptor that has a different ID");
			}

			copyFields(descriptor, changes);

			// When no stored field moved, _persisted stays as it is and the calculated values are
			// not compared.
			if (!changes.isEmpty())
			{
				_persisted.set(false);
				changes.addAll(getCalculatedChanges(staleCalculatedValues));
			}
		}
		finally
		{
			_writeLock.unlock();
			// Dispatching happens after unlock, so listeners are called without the write lock
			// held.
			if (!changes.isEmpty())
			{
				_changedSignal.dispatch(changes);
			}
		}

		boolean changed = !changes.isEmpty();
		// Parts are updated outside the write lock. With an empty article list the parts are
		// updated only when the sections make the descriptor a manifest. For example, sections [A]
		// with no articles still marks unlisted sections and parts for deletion. A null article
		// list skips parts entirely, even when sections are given.
		if (descriptor.articleDescriptors != null && (!descriptor.articleDescriptors.isEmpty() || isManifest(descriptor)))
		{
			changed |= updateParts(key, descriptor);
		}
		return changed;
	}

	private void copyFields(FolioDescriptor d, List<PropertyChange<Folio>> changes)
	{
		// Each line keeps the field when the descriptor value is null. Primitive fields pass
		// through autoboxing in change, so they are skipped only when the descriptor holds a boxed
		// null.
		_id = change(changes, "id", _id, d.id);
		_productId = change(changes, "productId", _productId, d.productId);
		_issueId = change(changes, "issueId", _issueId, d.issueId);
		_magazineTitle = change(changes, "magazineTitle", _magazineTitle, d.magazineTitle);
		_folioNumber = change(changes, "folioNumber", _folioNumber, d.folioNumber);
		_description = change(changes, "description", _description, d.description);
		_storeDescription = change(changes, "storeDescription", _storeDescription, d.storeDescription);
		_filter = change(changes, "filter", _filter, d.filter);
		_subpath = change(changes, "subpath", _subpath, d.subpath);
		_date = change(changes, "date", _date, d.date);
		_formatVersion = change(changes, "formatVersion", _formatVersion, d.formatVersion);
		_targetViewerVersion = change(changes, "targetViewerVersion", _targetViewerVersion, d.targetViewerVersion);
		_orientation = change(changes, "orientation", _orientation, d.orientation);
		_isRightBinding = change(changes, "isRightBinding", _isRightBinding, d.isRightBinding);
		_targetDimensions = change(changes, "targetDimensions", _targetDimensions, d.targetDimensions);
		_downloadSize = change(changes, "downloadSize", _downloadSize, d.downloadSize);
		_isFree = change(changes, "isFree", _isFree, d.isFree);
		// The descriptor's serverVersion lands in the superclass's _currentServerVersion, which
		// updateParts gives to sections it creates for articles.
		_currentServerVersion = change(changes, "currentServerVersion", _currentServerVersion, d.serverVersion);
		_portraitPreviewVersion = change(changes, "portraitPreviewVersion", _portraitPreviewVersion, d.portraitPreviewVersion);
		_landscapePreviewVersion = change(changes, "landscapePreviewVersion", _landscapePreviewVersion, d.landscapePreviewVersion);
		_price = change(changes, "price", _price, d.price);
		_priceAmountMicros = change(changes, "priceAmountMicros", _priceAmountMicros, d.priceAmountMicros);
		_priceCurrencyCode = change(changes, "priceCurrencyCode", _priceCurrencyCode, d.priceCurrencyCode);
		_entitlementType = change(changes, "entitlementType", _entitlementType, d.entitlementType);
		_subscriberId = change(changes, "subscriberId", _subscriberId, d.subscriberId);
		_subscriberType = change(changes, "subscriberType", _subscriberType, d.subscriberType);
	}

	/**
	 * Returns the new value and records the change, or the current value when the new one is null or equal.
	 */
	private <V> V change(List<PropertyChange<Folio>> changes, String name, V current, V value)
	{
		// Objects.equal treats two nulls as equal and otherwise calls equals. For example, current
		// "1.99" and value "1.99" record nothing, while value "2.99" adds one PropertyChange and
		// is returned.
		if (value == null || Objects.equal(current, value))
		{
			return current;
		}
		changes.add(new PropertyChange<Folio>(this, name, current, value));
		return value;
	}

	private static boolean isManifest(FolioDescriptor descriptor)
	{
		// A non-empty section list alone makes a manifest, even when the article list is null or
		// empty.
		if (descriptor.sectionDescriptors != null && !descriptor.sectionDescriptors.isEmpty())
		{
			return true;
		}
		if (descriptor.articleDescriptors != null)
		{
			for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors)
			{
				// One article with a server version is enough; a list whose entries all lack one
				// is a partial update of existing parts.
				if (articleDescriptor.serverVersion != null)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sections come first, so that each new part finds its section; an article descriptor with an index becomes an
	 * {@link Article}, one without an {@link OtherFolioPart}.
	 */
	private boolean updateParts(ModificationKey key, FolioDescriptor descriptor)
	{
		// In a non-manifest update only the article loop runs, and it can update existing parts
		// but never create or mark any.
		boolean manifest = isManifest(descriptor);
		boolean changed = false;
		List<Section> newSections = new ArrayList<Section>();

		if (manifest)
		{
			Set<String> listedSections = new HashSet<String>();
			if (descriptor.sectionDescriptors != null)
			{
				for (SectionDescriptor sectionDescriptor : descriptor.sectionDescriptors)
				{
					// nullToEmpty maps an unnamed section to the empty name, so null and "" name
					// the same section.
					String name = Strings.nullToEmpty(sectionDescriptor.name);
					listedSections.add(name);
					Section section = _sections.get(name);
					if (section == null)
					{
						// New sections are also collected in a list so that a running download can
						// be given them at the end.
						newSections.add(createSection(name, sectionDescriptor.serverVersion));
					}
					else
					{
						changed |= section.updateWith(key, sectionDescriptor);
					}
				}
			}
			// articleDescriptors is non-null here because both callers check it. Articles may name
			// sections the section list omitted; those sections get the folio's own server
			// version. Example: sections [A] plus an article in B creates B, and both count as
			// listed.
			for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors)
			{
				String name = Strings.nullToEmpty(articleDescriptor.section);
				listedSections.add(name);
				// containsKey also sees sections created earlier in this call, so a section named
				// by several articles is created only once.
				if (!_sections.containsKey(name))
				{
					newSections.add(createSection(name, getCurrentServerVersion()));
				}
			}
			// Iterating over a copy keeps the loop valid if marking a section changes _sections.
			for (Section section : new ArrayList<Section>(_sections.values()))
			{
				// A section whose current server version is -1 is kept even when the manifest does
				// not list it.
				if (!listedSections.contains(section.getName()) && section.getCurrentServerVersion() != -1)
				{
					section.markForDeletion(key);
				}
			}
			changed |= !newSections.isEmpty();
		}

		// Every part starts out keyed by its id, and each listed descriptor removes its match, so
		// what remains afterwards is the set of unlisted parts. Parts sharing an id collapse into
		// one entry.
		Map<String, FolioPart<?>> unlistedParts = new HashMap<String, FolioPart<?>>();
		for (FolioPart<?> part : new ArrayList<FolioPart<?>>(_parts.values()))
		{
			unlistedParts.put(part.getId(), part);
		}
		for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors)
		{
			// A descriptor without an id can neither match nor create a part.
			if (articleDescriptor.id == null)
			{
				continue;
			}
			FolioPart<?> part = unlistedParts.remove(articleDescriptor.id);
			if (part != null)
			{
				changed |= part.updateWith(key, articleDescriptor);
			}
			else if (manifest)
			{
				// Only manifests reach this branch, so a partial update ignores unknown ids.
				// addPart then places a new Article into _articles by its index.
				addPart(articleDescriptor.index != null ? _folioFactory.createArticle(articleDescriptor, this)
						: _folioFactory.createOtherFolioPart(articleDescriptor, this));
				changed = true;
			}
		}

		if (manifest)
		{
			// The next update of their section orphans the parts marked for deletion.
			for (FolioPart<?> part : unlistedParts.values())
			{
				// As with sections, parts whose server version is -1 are left alone.
				if (part.getCurrentServerVersion() != -1)
				{
					part.markForDeletion(key);
					changed = true;
				}
			}

			// A running download also fetches the sections that the manifest added.
			Operation<?> operation = getCurrentStateChangingOperation();
			// Only a download is given the new sections; any other state-changing operation in
			// progress is not told about them.
			if (operation instanceof BaseFolioDownload)
			{
				for (Section section : newSections)
				{
					((BaseFolioDownload<?>) operation).addSection(section);
				}
			}
		}
		return changed;
	}

	private Section createSection(String name, Integer serverVersion)
	{
		// Only the name and version are set on this descriptor; every other field keeps its
		// default.
		SectionDescriptor sectionDescriptor = new SectionDescriptor();
		sectionDescriptor.name = name;
		sectionDescriptor.serverVersion = serverVersion;
		Section section = _folioFactory.createSection(sectionDescriptor, this);
		// Registered at once, so later lookups in the same updateParts call find it.
		_sections.put(name, section);
		return section;
	}

	/**
	 * Returns the folio to its state before it was downloaded: its sections and parts, their rows and all its
	 * files are deleted, and it is neither installed nor viewable.
	 */
	public void reset(ModificationKey key)
	{
		checkKey(key);

		// Iterates over a copy, since orphaning or deleting a part may change _parts.
		for (FolioPart<?> part : new ArrayList<FolioPart<?>>(_parts.values()))
		{
			part.orphan();
			try
			{
				part.delete();
			}
			catch (SQLException e)
			{
				// A failed delete is logged and the loop goes on with the remaining parts.
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to delete %s", part);
			}
		}
		for (Section section : new ArrayList<Section>(_sections.values()))
		{
			try
			{
				section.unpersist();
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to delete %s", section);
			}
		}
		_sections.clear();

		// The root is read before locking; the directory and any partial download file are removed
		// while the lock is held.
		File root = getRoot();
		List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		_writeLock.lock();
		try
		{
			Queue<Object> staleCalculatedValues = getCalculatedPropertyValues();
			if (root != null && root.exists())
			{
				_fileUtils.recursiveDelete(root, null);
			}
			if (_tempFile != null && _tempFile.exists())
			{
				_tempFile.delete();
			}
			// isInstalled, installedVersion and isViewable report changes; the scroll position,
			// temp file, root and volume are cleared without any.
			_isInstalled = change(changes, "isInstalled", _isInstalled, false);
			_installedVersion = change(changes, "installedVersion", _installedVersion, -1);
			_isViewable = change(changes, "isViewable", _isViewable, false);
			_scrollPosition = ScrollPosition.BEGINNING;
			_tempFile = null;
			_root = null;
			_volumeId = null;
			// Marked unpersisted even when no property changed, before the persist call below.
			_persisted.set(false);
			changes.addAll(getCalculatedChanges(staleCalculatedValues));
		}
		finally
		{
			_writeLock.unlock();
		}
		if (!changes.isEmpty())
		{
			_changedSignal.dispatch(changes);
		}

		try
		{
			// Runs outside the lock; a failure is only logged, and the in-memory state stays
			// reset.
			persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist %s", this);
		}
	}

	public void download()
	{
		if (canDownload())
		{
			// A refused request only logs a warning and returns; no operation is created and
			// nothing is called back.
			startOperation(_operationFactory.createFolioDownload(this));
		}
		else
		{
			DpsLog.w(DpsLogCategory.MODEL, "%s cannot be downloaded now", this);
		}
	}

	public void update()
	{
		if (canUpdate())
		{
			startOperation(_operationFactory.createFolioUpdate(this));
		}
		else
		{
			DpsLog.w(DpsLogCategory.MODEL, "%s cannot be updated now", this);
		}
	}

	public void archive()
	{
		if (canArchive())
		{
			startOperation(_operationFactory.createFolioArchive(this));
		}
		else
		{
			DpsLog.w(DpsLogCategory.MODEL, "%s cannot be archived now", this);
		}
	}

	/**
	 * Buys the folio in the store of the activity; the handler is called when the purchase operation has ended.
	 */
	public void purchase(PurchasingActivity activity, Signal.Handler<Operation<Void>> handler)
	{
		if (canPurchase())
		{
			FolioPurchase purchase = _operationFactory.createFolioPurchase(this, activity);
			if (handler != null)
			{
				// The handler is added before start so that it cannot miss a purchase that ends at
				// once. When canPurchase is false the handler is never called.
				purchase.getRemovedSignal().add(handler);
			}
			startOperation(purchase);
		}
		else
		{
			DpsLog.w(DpsLogCategory.MODEL, "%s cannot be purchased now", this);
		}
	}

	private void startOperation(Operation<?> operation)
	{
		try
		{
			// A second start of the same operation is logged here and does not reach the caller.
			operation.start(_executor);
		}
		catch (Operation.DoubleStartException e)
		{
			DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
		}
	}

	/**
	 * Only a free or entitled folio may be downloaded.
	 */
	@Override
	public boolean canDownload()
	{
		// An empty entitlement string counts as no entitlement.
		return super.canDownload() && (isFree() || !Strings.isNullOrEmpty(getEntitlementType()));
	}

	/**
	 * A priced folio that is neither free, entitled nor installed may be bought.
	 */
	public boolean canPurchase()
	{
		// Example: price "4.99", not free, no entitlement and not installed gives true; an empty
		// or null price gives false.
		return isNewStateChangingOperationAllowed() && !isInstalled() && !isFree()
				&& Strings.isNullOrEmpty(getEntitlementType()) && !Strings.isNullOrEmpty(getPrice());
	}

	/**
	 * A folio made for a newer viewer than this one cannot be read.
	 */
	public boolean isCompatible()
	{
		Version target = _targetViewerVersion;
		// A null target means no requirement. A target newer than VIEWER_VERSION makes compareTo
		// positive and the result false.
		return target == null || target.compareTo(MainApplication.VIEWER_VERSION) <= 0;
	}

	public boolean isDownloading()
	{
		// True while the current state-changing operation is any BaseFolioDownload subtype.
		return getCurrentStateChangingOperation() instanceof BaseFolioDownload;
	}

	public boolean isStage()
	{
		return !Strings.isNullOrEmpty(_subpath);
	}

	@Override
	protected Queue<Object> getCalculatedPropertyValues()
	{
		// These values are appended after the superclass's, and getCalculatedChanges must remove
		// them in the same order: canPurchase, then isCompatible.
		Queue<Object> values = super.getCalculatedPropertyValues();
		values.add(canPurchase());
		values.add(isCompatible());
		return values;
	}

	@Override
	protected List<PropertyChange<Folio>> getCalculatedChanges(Queue<Object> oldValues)
	{
		List<PropertyChange<Folio>> result = super.getCalculatedChanges(oldValues);
		// super.getCalculatedChanges has to have taken its own values from the queue first, or
		// these removals would read the wrong entries.
		Object oldCanPurchase = oldValues.remove();
		if (safeAssign((Boolean) oldCanPurchase) != canPurchase())
		{
			result.add(new PropertyChange<Folio>(this, "canPurchase", oldCanPurchase, canPurchase()));
		}
		Object oldIsCompatible = oldValues.remove();
		if (safeAssign((Boolean) oldIsCompatible) != isCompatible())
		{
			result.add(new PropertyChange<Folio>(this, "isCompatible", oldIsCompatible, isCompatible()));
		}
		return result;
	}

	/**
	 * The key of the library model may change the folios of the library too.
	 */
	@Override
	public boolean validateKey(ModificationKey key)
	{
		// Before injection _libraryModel is null, and then only the folio's own key validates.
		return super.validateKey(key) || (_libraryModel != null && _libraryModel.validateKey(key));
	}

	/**
	 * Also writes the sections and parts that changed.
	 */
	@Override
	public void persist() throws SQLException
	{
		// The folio row is written first, then each section and each part. An exception stops the
		// loop and leaves the later children unwritten.
		super.persist();
		for (Section section : new ArrayList<Section>(_sections.values()))
		{
			section.persist();
		}
		for (FolioPart<?> part : new ArrayList<FolioPart<?>>(_parts.values()))
		{
			part.persist();
		}
	}

	/**
	 * Also deletes the rows of the sections and parts.
	 */
	@Override
	public void unpersist() throws SQLException
	{
		// As in persist, an exception while deleting stops the loop and leaves the later child
		// rows in place.
		super.unpersist();
		for (Section section : new ArrayList<Section>(_sections.values()))
		{
			section.unpersist();
		}
		for (FolioPart<?> part : new ArrayList<FolioPart<?>>(_parts.values()))
		{
			part.unpersist();
		}
	}

	public SignalingMap<String, Section> getSections()
	{
		// Returns the live map itself, so callers see later changes to it.
		return _sections;
	}

	public SignalingMap<String, FolioPart<?>> getPartsMap()
	{
		return _parts;
	}

	public SignalingArrayList<Article> getArticles()
	{
		return _articles;
	}

	/**
	 * Adds the part; an article goes into its place in reading order.
	 */
	public void addPart(FolioPart<?> part)
	{
		// A part with the same local storage id replaces the previous entry in _parts.
		_parts.put(part.getLocalStorageId(), part);
		// contains keeps a part added twice from appearing twice in reading order.
		if (part instanceof Article && !_articles.contains(part))
		{
			Comparator<Article> order = new ArticleComparatorByIndex(_isRightBinding);
			int position = 0;
			// Walks past every article that sorts at or before the new one, so equal indexes keep
			// insertion order. Example: indexes 1, 3, 5 and a new 3 with left binding stop at
			// position 2, giving 1, 3, 3, 5.
			while (position < _articles.size() && order.compare(_articles.get(position), (Article) part) <= 0)
			{
				position++;
			}
			_articles.add(position, (Article) part);
		}
	}

	public void removePart(FolioPart<?> part)
	{
		// The map entry is removed only when it holds this very instance, so a stale part cannot
		// drop a newer one stored under the same local storage id.
		if (_parts.get(part.getLocalStorageId()) == part)
		{
			_parts.remove(part.getLocalStorageId());
		}
		if (part instanceof Article)
		{
			_articles.remove(part);
		}
	}

	public ScrollPosition getScrollPosition()
	{
		_readLock.lock();
		try
		{
			// A null stored position is read as BEGINNING.
			return _scrollPosition == null ? ScrollPosition.BEGINNING : _scrollPosition;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Sets the reading position in the folio.
	 *
	 * @param sender Handed on in the change message, so its sender can ignore its own change
	 * @param forceNotify Dispatch the change even when the position equals the current one (navigation uses this so
	 *            that the position's options are applied again)
	 */
	public void setScrollPosition(ScrollPosition position, Object sender, boolean forceNotify)
	{
		ScrollPosition oldPosition;
		_writeLock.lock();
		try
		{
			oldPosition = getScrollPosition();
			// ScrollPosition.equals ignores options, so a position that differs only in its
			// options is dropped unless forceNotify is set. A null position is stored and then
			// read back as BEGINNING.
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
		// Dispatched after unlock with the old position, the new one and the sender; the change
		// list and _changedSignal are not used here.
		_scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, position, sender));
	}

	public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal()
	{
		return _scrollPositionChangedSignal;
	}

	public boolean isViewable()
	{
		return _isViewable;
	}

	public void setViewable(ModificationKey key, boolean viewable)
	{
		checkKey(key);
		List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		_writeLock.lock();
		try
		{
			// Setting the current value records nothing and dispatches nothing.
			_isViewable = change(changes, "isViewable", _isViewable, viewable);
		}
		finally
		{
			_writeLock.unlock();
		}
		dispatchChanges(changes);
	}

	public String getDownloadEntitlementType()
	{
		return _downloadEntitlementType;
	}

	public void setDownloadEntitlementType(ModificationKey key, String downloadEntitlementType)
	{
		checkKey(key);
		List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		_writeLock.lock();
		try
		{
			// A null argument leaves the value unchanged because change ignores nulls, so this
			// setter cannot clear the field.
			_downloadEntitlementType = change(changes, "downloadEntitlementType", _downloadEntitlementType,
					downloadEntitlementType);
		}
		finally
		{
			_writeLock.unlock();
		}
		dispatchChanges(changes);
	}

	private void checkKey(ModificationKey key)
	{
		if (!validateKey(key))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
	}

	private void dispatchChanges(List<PropertyChange<Folio>> changes)
	{
		// Empty lists are ignored, so an unchanged setter neither marks the folio unpersisted nor
		// notifies anyone.
		if (!changes.isEmpty())
		{
			_persisted.set(false);
			_changedSignal.dispatch(changes);
		}
	}

	public void setScaleHtmlArticlesToFillDimension(Dimension dimension)
	{
		// A plain field write, with no lock and no signal.
		_scaleHtmlArticlesToFillDimension = dimension;
	}

	public Dimension getScaleHtmlArticlesToFillDimension()
	{
		return _scaleHtmlArticlesToFillDimension;
	}

	/**
	 * The size from the distribution service, or else the sum of the sections' sizes.
	 */
	@Override
	public long getDownloadSize()
	{
		// Example: with _downloadSize -1 and sections of 10 and 20 bytes, the result is 30; with
		// no sections it is 0.
		if (_downloadSize > 0)
		{
			return _downloadSize;
		}
		long size = 0;
		for (Section section : _sections.values())
		{
			size += section.getDownloadSize();
		}
		return size;
	}

	public String getId()
	{
		return _id;
	}

	public String getProductId()
	{
		return _productId;
	}

	public String getIssueId()
	{
		return _issueId;
	}

	public String getMagazineTitle()
	{
		return _magazineTitle;
	}

	public String getFolioNumber()
	{
		return _folioNumber;
	}

	public String getDescription()
	{
		return _description;
	}

	public String getStoreDescription()
	{
		return _storeDescription;
	}

	public String getFilter()
	{
		return _filter;
	}

	public Date getDate()
	{
		return _date;
	}

	public Version getFormatVersion()
	{
		return _formatVersion;
	}

	public Version getTargetViewerVersion()
	{
		return _targetViewerVersion;
	}

	public SupportedOrientations getSupportedOrientations()
	{
		return _orientation;
	}

	public boolean isRightBinding()
	{
		return _isRightBinding;
	}

	public TargetDimension getTargetDimensions()
	{
		return _targetDimensions;
	}

	public boolean isFree()
	{
		return _isFree;
	}

	public int getPortraitPreviewVersion()
	{
		return _portraitPreviewVersion;
	}

	public int getLandscapePreviewVersion()
	{
		return _landscapePreviewVersion;
	}

	public String getPrice()
	{
		return _price;
	}

	public String getPriceAmountMicros()
	{
		return _priceAmountMicros;
	}

	public String getPriceCurrencyCode()
	{
		return _priceCurrencyCode;
	}

	public String getEntitlementType()
	{
		return _entitlementType;
	}

	public String getSubscriberId()
	{
		return _subscriberId;
	}

	public String getSubscriberType()
	{
		return _subscriberType;
	}

	@Override
	protected Dao<Folio, String> getInternalDao() throws SQLException
	{
		// Lets the superclass persist and delete this folio through the shared static DAO.
		return getDao();
	}

	@Override
	public String toString()
	{
		return "[Folio " + _id + "]";
	}
}
