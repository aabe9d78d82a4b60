package com.brironix.subaru.drive.android.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.FolioPart;
import com.brironix.subaru.drive.android.model.OtherFolioPart;
import com.brironix.subaru.drive.android.model.vo.DownloadPriority;
import com.brironix.subaru.drive.android.persistence.ModelObjectCache;
import com.brironix.subaru.drive.android.persistence.Persistable;
import com.brironix.subaru.drive.android.persistence.PostConstruct;
import com.brironix.subaru.drive.android.signal.SignalFactory;

import java.sql.SQLException;

/**
 * Persisted download of one section's parts. It can signal once when no high-priority part is
 * active or at the head of the pending queue.
 */
@DatabaseTable
public class SectionDownload extends BaseSectionDownload<SectionDownload> implements Persistable, PostConstruct
{
	private static Dao<SectionDownload, String> _dao = null;

	private boolean								_shouldNotifyHighPriorityDone = false;
	private SignalFactory.SignalImpl<Void>		_highPriorityDoneSignal;

    public static Dao<SectionDownload, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(SectionDownload.class);
        }

        return _dao;
    }

    @Override
	protected void notifyOthersPartDone()
    {
    	// The flag is cleared before dispatch, so the signal fires at most once each time
    	// preDownloadSection sets the flag.
    	if (_shouldNotifyHighPriorityDone && !hasHighPriorityPart())
    	{
    		_shouldNotifyHighPriorityDone = false;
    		_highPriorityDoneSignal.dispatch(null);
    	}
    }

    SectionDownload()
    {
    }

    /**
     * Moves the article to the front of the download. Returns false only when the folio is not
     * viewable. It returns true even when nothing had to change.
     */
    boolean reprioritizeArticle(Article article)
    {
    	boolean		wasSuccessful = true;
    	Folio		folio = this._getSection().getFolio();

    	if (folio.isViewable())
    	{
	    	if (!article.isInstalled() && _downloadQueue.peek() != article)		// If the article is installed or already at the front of the download queue,
	    																	// there is nothing to re-prioritize
	    	{
	    		_prioritizedArticle = article;
	    	// Suspend all active downloads except the prioritized article, rebuild the pending queue,
	    	// pause the section download and resume it again.

		    	synchronized (_activeDownloads)
		    	{
		    		boolean		activateArticle = false;

		    		for (FolioPart i : _activeDownloads)
		    		{
		    			Operation	o = i.getCurrentStateChangingOperation();

		    			// Only the article keeps running, and only while its operation is neither
		    			// cancelled nor suspended. Every other active part is suspended and goes
		    			// back into the pending queue below.
		    			if (i.equals(article) && o != null && !o.isCancelled() && !o.isSuspended())
		    			{
		    				activateArticle = true;
		    			}
		    			else
		    			{
		    				if (o != null)
		    				{
		    					o.suspend();
		    				}
		    			}
		    		}

		    		// All active downloads other than the prioritized article have been suspended;
		    		// they are re-added to the pending queue below
		    		_activeDownloads.clear();

		    		if (activateArticle)
		    		{
		    			if (!article.getCurrentStateChangingOperation().isActive())
		    			{
		    				article.getCurrentStateChangingOperation().resume();
		    			}
		    			_activeDownloads.add(article);
		    		}
		    	}

		    	// Locks are taken in the order _activeDownloads, then _downloadQueue, the same as
		    	// in preDownloadSection. Keep this order in both places.
		    	synchronized (_activeDownloads)
		    	{
			    	synchronized (_downloadQueue)
			    	// Pause the section download while the download queue is rebuilt from the parts
			    	// that are neither installed nor active
		    		{
		    			this.setState(OperationState.PAUSED);
				    	_downloadQueue.clear();

				    	for (FolioPart<?> part : this.getSection().getPartsMap().values())
						{
							if (!part.isInstalled() && !_activeDownloads.contains(part))
							{
								_downloadQueue.add(part);
							}
						}
		    		}
		    	}

			    // Allow the downloader to launch only a single download at a time
			    NUM_SIMULTANEOUS_PART_DOWNLOADS = 1;
				this.resume();
	    	}
    	}
    	else
    	{
    		wasSuccessful = false;
    	}

    	return wasSuccessful;
    }

    @Override
    public void postConstruct()
    {
    	// Only a model with an id is put into the DAO object cache. One not yet persisted is
    	// skipped.
    	if (this.getId() != null)
		{
	    	try
			{
				ModelObjectCache 	cache;

				cache = (ModelObjectCache)this.getDao().getObjectCache();
				cache.silentPut(SectionDownload.class, this.getId(), this);
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionDownload to the database cache", e);
			}
		}

		super.postConstruct();

		// The signal is created only after super.postConstruct, so getPriorityDownloadDoneSignal
		// returns null before that.
		_highPriorityDoneSignal = _signalFactory.<Void>createSignal();
	}

	public SignalFactory.SignalImpl<Void> getPriorityDownloadDoneSignal()
	{
		return _highPriorityDoneSignal;
	}

	@Override
	public Dao<SectionDownload, String> getInternalDao() throws SQLException
	{
		return getDao();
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

			synchronized (_activeDownloads)
			{
				synchronized (_downloadQueue)
				{
					_downloadQueue.clear();
					for (FolioPart<?> part : this.getSection().getPartsMap().values())
					{
						if (!part.isInstalled() && !_activeDownloads.contains(part))
						{
							_downloadQueue.add(part);
						}
					}

					// The done notification is armed only when high-priority work is present as
					// the download starts.
					_shouldNotifyHighPriorityDone = this.hasHighPriorityPart();
				}
			}
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
		}
	}

	/**
	 * Of the pending queue, only the head is checked. A high-priority part further back does not
	 * count.
	 */
	private boolean hasHighPriorityPart()
	{
    	// we have to look at active AND pending downloads
    	synchronized (_activeDownloads)
    	{
    		for (FolioPart part : _activeDownloads)
    		{
    			if (this.isHighPriorityPart(part))
    			{
    				return true;
    			}
    		}
    	}
    	synchronized (_downloadQueue)
    	{
    		FolioPart		part = this._getDownloadQueue().peek();

    		if (part != null && this.isHighPriorityPart(part))
    		{
    			return true;
    		}
    	}

		return false;
	}

	/**
	 * A part counts as high priority if it has HIGH priority, is an OtherFolioPart, or is the
	 * article at index 0.
	 */
	private boolean isHighPriorityPart(FolioPart<?> part)
	{
		return part.getDownloadPriority().equals(DownloadPriority.HIGH) ||
				part instanceof OtherFolioPart ||
				(part instanceof Article && ((Article)part).getIndex() == 0);
	}


}
