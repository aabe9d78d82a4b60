package com.brironix.subaru.drive.android.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.FolioFactory;
import com.brironix.subaru.drive.android.model.FolioPart;
import com.brironix.subaru.drive.android.model.OtherFolioPart;
import com.brironix.subaru.drive.android.model.vo.ArticleInstallationDescriptor;
import com.brironix.subaru.drive.android.persistence.ModelObjectCache;
import com.brironix.subaru.drive.android.signal.collection.SignalingMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Updates an installed section. Parts gone from the server, or replaced, are orphaned.
 * Replacements and parts not yet installed become new parts. Both lists are persisted.
 */
@DatabaseTable
public class SectionUpdate extends BaseSectionDownload<SectionUpdate>
{
	private static Dao<SectionUpdate, String>		_dao = null;

    public static Dao<SectionUpdate, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(SectionUpdate.class);
        }

        return _dao;
    }

	@Inject
	FolioFactory									_folioFactory;

	/**
	 * Base64 text of two part collections, stored orphaned first and new second.
	 */
	@DatabaseField(columnName = "serializedUpdatedParts")
	protected String			_serializedUpdatedParts;

	// old and new parts of the update; they are serialized into _serializedUpdatedParts in persist()
	// and lazily restored from it on first access
	private AtomicBoolean		_haveLoadedSerializedData = new AtomicBoolean(false);
	private ArrayList<FolioPart<?>>	_orphanedParts = new ArrayList<FolioPart<?>>();		// Parts that belong to the older
																						// version of the section
	private ArrayList<FolioPart<?>>	_newParts = new ArrayList<FolioPart<?>>();

	/**
	 * Holds the section's own lists rather than copies, so later changes to the update show
	 * through.
	 */
	public static class 		SectionBackupInfo
	{
		private ArrayList<FolioPart<?>>			_orphanedParts;
		private ArrayList<FolioPart<?>>			_newParts;

		SectionBackupInfo(ArrayList<FolioPart<?>> orphanedParts, ArrayList<FolioPart<?>> newParts)
		{
			_orphanedParts = orphanedParts;
			_newParts = newParts;
		}

		public ArrayList<FolioPart<?>> 		getOrphanedParts()
		{
			return _orphanedParts;
		}

		public ArrayList<FolioPart<?>>		getNewParts()
		{
			return _newParts;
		}
	}


    SectionUpdate()
    {
    	super();
	}

	@Override
	public void postConstruct()
	{
		if (this.getId() != null)
		{
	    	try
			{
				ModelObjectCache    cache;

				cache = (ModelObjectCache)this.getDao().getObjectCache();
				cache.silentPut(SectionUpdate.class, this.getId(), this);
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionUpdate to the database cache", e);
			}
		}

		super.postConstruct();
	}

	@Override
	public void persist() throws SQLException
	{
		// When both lists are empty, the column keeps whatever value it held before.
		if (_getOrphanedParts().size() > 0 || _getNewParts().size() > 0)
		{
			DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting SectionDownload w/id: %s and section: %s", this.getId(), this.getSection());

			ArrayList<ArrayList<FolioPart<?>>>     collections = new ArrayList<ArrayList<FolioPart<?>>>(2);

			collections.add(0, this._getOrphanedParts());		// loadSerializedData() reads the collections back in this order
			collections.add(1, this._getNewParts());

			try
			{
				// On IOException the column keeps its earlier value, and the row is still saved
				// below.
				_serializedUpdatedParts = _persistenceUtils.writeObjectCollectionsForPersistence(collections);
			}
			catch (IOException e)
			{
				// log this and allow persist() to continue
				DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the FolioPart collections for sectionupdate [%s]", this);
			}
		}

		super.persist();
	}

	public SectionBackupInfo		getSectionBackupInfo()
	{
		return new SectionBackupInfo(_getOrphanedParts(), _getNewParts());
	}

	@Override
	public Dao<SectionUpdate, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	@Override
	protected void createQueuesAndProgress()
	{
		DpsLog.d(DpsLogCategory.DOWNLOAD, "SectionUpdate.createQueuesAndProgress: getState=%s", this.getState().toString());

		// The parts are rebuilt only in ACTIVE state. Any other state uses the base queues and
		// progress.
		if (this.getState() != OperationState.ACTIVE)
		{
			super.createQueuesAndProgress();
		}
		else
		{
			long						maxBytes = 0;
			long						bytesDownloaded = 0;
			long						bytesValidated = 0;
			long						bytesExtracted = 0;
			SignalingMap<String, ? extends FolioPart<?>>	parts = this.getSection().getPartsMap();

			synchronized (_downloadQueue)
			{
				ArrayList<FolioPart<?>>		orphanedParts = new ArrayList<FolioPart<?>>();
				ArrayList<FolioPart<?>>		newParts = new ArrayList<FolioPart<?>>();

				// As we iterate the parts, an installed part (installed version greater than -1) that needs
				// updating is added to the list of orphaned parts and replaced by a newly constructed part
				// for the downloader to use.
				for (FolioPart<?> part : parts.values())
				{
					// A server version of -1 means the part is not in the updated section. Such a
					// part is orphaned and not counted in maxBytes.
					if (part.getCurrentServerVersion() != -1)		// this part is also present in the updated section on the server
					{
						// Every part still on the server counts toward maxBytes, including current
						// ones. Example: parts of 40 and 60 bytes, where the 40-byte part is
						// current, start at 40 of 100 downloaded, validated and extracted.
						maxBytes += part.getDownloadSize();

						if (part.isInstalled() && !part.canUpdate())	// no need to queue up parts that don't need updating
						{
							bytesDownloaded += part.getDownloadSize();
							bytesValidated += part.getDownloadSize();
							bytesExtracted += part.getDownloadSize();
						}
						else
						{
							// if the part has an installed version, replace it with a new part object
							// of the appropriate type. Otherwise the part itself is added to the new parts list
							if (part.getInstalledVersion() > -1)
							{
								// drop stale progress info for the old part
								BaseSectionDownload.Progress._partProgressMap.remove(part);

								FolioPart<?>		newPart = null;
								// The replacement is built from the old part's descriptor and has
								// the same type.
								ArticleInstallationDescriptor	articleDescriptor = part.createArticleInstallationDescriptor(false);

								if (part instanceof Article)
								{
			                		newPart = _folioFactory.createArticle(articleDescriptor, this._getSection().getFolio());
								}
								else if (part instanceof OtherFolioPart)
								{
									// The old directory is moved aside before the replacement part
									// is created.
									backupOtherFolioPartDir(part);

			    					newPart = _folioFactory.createOtherFolioPart(articleDescriptor, this._getSection().getFolio());
								}

		    					DpsLog.d(DpsLogCategory.DOWNLOAD, "FolioUpdate.createQueuesAndProgress: replace article, old=%s, new=%s", part.getLocalStorageId(), newPart.getLocalStorageId());

		    					orphanedParts.add(part);
		    					newParts.add(newPart);
		    				}
		                	else
			                {
			                	// not installed yet, so this part has to be downloaded
			                	newParts.add(part);
		                	}
		                }
					}
					else
					{
						orphanedParts.add(part);
					}
				}

				// orphan the old parts and update the database; persistence failures are only logged

				for (FolioPart<?>		part : orphanedParts)
				{
					// The part is orphaned before persist, so the stored row records the orphaned
					// state.
					part.orphan();
					try
					{
						part.persist();
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}

					BaseSectionDownload.Progress._partProgressMap.remove(part);
				}

				this._getOrphanedParts().addAll(orphanedParts);

				for (FolioPart<?>		part : newParts)
				{
					// Persist the new part
					part.associateSection(this._getSection(), true);
					// The part is associated with the section and folio before it is queued and
					// persisted.
					part.associateFolio(this._getSection().getFolio());

					// be sure not to add duplicates of parts to the queue
					if (!this._getDownloadQueue().contains(part) && !_activeDownloads.contains(part))
					{
						this._getDownloadQueue().add(part);
					}

					try
					{
						part.persist();
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}

					// clear any existing progress entry before we start tracking real progress
					BaseSectionDownload.Progress._partProgressMap.remove(part);
				}

				// Add the parts to the newParts list
				this._getNewParts().addAll(newParts);

				// ensure that the articles are sorted by index
				Collections.sort(this._getSection().getFolio().getArticles(), new Folio.ArticleComparatorByIndex(this._getSection().getFolio().isRightBinding()));
			}

			// initial progress: parts that need no update count as already downloaded, validated and extracted
			BaseSectionDownload.Progress 		progress = new BaseSectionDownload.Progress(this._getSection(), maxBytes);

			progress._bytesDownloaded = bytesDownloaded;
			progress._bytesValidated = bytesValidated;
			progress._bytesExtracted = bytesExtracted;

			this.updateProgress(progress);
		}
	}


	@Override
	protected void preDownloadSection()
	{
		try
		{
			// now that the work is actually going to be performed, persist the model
			this.persist();

			// flag the section as installed as soon as its download begins
            this._getSection().setInstalledVersion(_key, this._getSection().getCurrentServerVersion());
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
		}
	}

	private ArrayList<FolioPart<?>>				_getOrphanedParts()
	{
		loadSerializedData();
		return _orphanedParts;
	}

	private ArrayList<FolioPart<?>>				_getNewParts()
	{
		loadSerializedData();
		return _newParts;
	}

	/**
	 * Runs at most once per instance. The flag is set before reading, so a failed read is logged
	 * and not retried.
	 */
	private void loadSerializedData()
	{
		synchronized (_haveLoadedSerializedData)
		{
			if (!_haveLoadedSerializedData.getAndSet(true))
			{
    			try
    			{
	    			synchronized (_orphanedParts)
	    			{
				    	synchronized (_newParts)
				    	{
	    					// Restores only when a stored value exists and both lists are still
	    					// empty.
	    					if (_serializedUpdatedParts != null && _serializedUpdatedParts.length() > 0 && _orphanedParts.size() == 0 && _newParts.size() == 0)
	    					{
	    						byte[] bytedata = Base64.decode(_serializedUpdatedParts, Base64.DEFAULT);
	    						ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bytedata));

	    						// resolves persisted part ids back to FolioPart objects
	    						class QueryableFolioPart implements Queryable<FolioPart<?>>
	    						{
	    							@Override
	    							public FolioPart<?> queryForId(String id) throws SQLException
	    							{
	    								return (FolioPart.queryForId(id));
	    							}
	    						}
	        					QueryableFolioPart queryable = new QueryableFolioPart();
	        					// The read order must match persist(): orphaned first, then new.
	        					_persistenceUtils.readPersistedObjectCollection(is, _orphanedParts, queryable);
	        					_persistenceUtils.readPersistedObjectCollection(is, _newParts, queryable);

	        					is.close();
	    					}
				    	}
	    			}
    			}
    			catch (SQLException e)
    			{
    				DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectionupdate [%s]", this);
    			}
    			catch (IOException e)
    			{
    				DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to read persisted data for sectionupdate [%s]", this);
    			}
			}
		}
	}

	/**
	 * Renames the part's directory to the same path with "TEMP_BACKUP" appended, so ".../p1"
	 * becomes ".../p1TEMP_BACKUP". The root changes only if the rename succeeds. Otherwise the
	 * part keeps its old root.
	 */
	private void backupOtherFolioPartDir(FolioPart<?> part)
	{
		if (part instanceof OtherFolioPart)
    	{
    		File 	file = part.getRoot();

    		if (file != null)
			{
				try
				{
					if (file.isDirectory())
					{
						File tempfile = new File(file.getAbsolutePath() + "TEMP_BACKUP");

						DpsLog.d(DpsLogCategory.DOWNLOAD, "create new directory for non artilce. old filename=%s, new filename=%s", part.getRoot().getAbsolutePath(), tempfile.getAbsolutePath());

						if (file.renameTo(tempfile) )
						{
							// rename successful, update the part's root
							((OtherFolioPart)part).setRoot(_key, tempfile);
						}
						else
						{
							DpsLog.w(DpsLogCategory.DOWNLOAD, "rename part to new file[%s] failed", tempfile.getAbsolutePath());
						}
					}
				}
				catch (SecurityException e2)
				{
					// we don't have access to the directory
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of SecurityException", file.getAbsolutePath());
				}
				catch (NullPointerException e3)
				{
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of NullPointerException", file.getAbsolutePath());
				}
			}
    	}
	}
}
