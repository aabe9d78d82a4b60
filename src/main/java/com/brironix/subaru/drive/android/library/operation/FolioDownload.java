/*
 * Download operation for a whole folio, stored as an ORMLite row, that starts a SectionDownload
 * for each section not yet installed and reports its lifecycle to the tracker service. A handler
 * on each watched section download's priority-done signal marks the folio viewable if it is not
 * yet and persists it on the background executor. Callers can ask for an article to be moved
 * ahead: once the pre-download phase is done the request goes straight to that section's active
 * SectionDownload, and before that it is queued until preDownloadExtra() hands the queue to the
 * first active section download. The track methods turn progress and error codes into analytics
 * events.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.brironix.subaru.drive.android.ViewerException;
import com.brironix.subaru.drive.android.ViewerExceptionCode;
import com.brironix.subaru.drive.android.analytics.AnalyticsFolioDownloadErrorType;
import com.brironix.subaru.drive.android.analytics.AnalyticsFolioDownloadPathingState;
import com.brironix.subaru.drive.android.analytics.PurchaseType;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.library.operation.exceptions.FolioDownloadException;
import com.brironix.subaru.drive.android.library.operation.exceptions.ManifestRetrievalFailedException;
import com.brironix.subaru.drive.android.library.operation.exceptions.MetadataRetrievalFailedException;
import com.brironix.subaru.drive.android.library.operation.exceptions.SectionDownloadException;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.Section;
import com.brironix.subaru.drive.android.persistence.ModelObjectCache;
import com.brironix.subaru.drive.android.signal.Signal;

import java.sql.SQLException;
import java.util.ArrayDeque;

@DatabaseTable
public class FolioDownload extends BaseFolioDownload<FolioDownload>
{
    private static Dao<FolioDownload, String> _dao = null;

    /**
     * Created on first call from _persistenceManager and reused from _dao afterwards.
     */
    public static Dao<FolioDownload, String> getDao() throws SQLException
    {
        if (_dao == null)
            _dao = _persistenceManager.createDao(FolioDownload.class);

        return _dao;
    }

    /**
     * Last article forwarded to a section download; a repeat request for it is answered true with
     * no further work.
     */
    private Article _lastPrioratized = null;
    /**
     * Articles requested before they could be forwarded, oldest first, with one entry per article.
     */
    private ArrayDeque<Article> _pendingPrioritizedArticleQueue = new ArrayDeque<Article>();

    @Override
    public void postConstruct()
    {
        // Registers this instance in the DAO's object cache under its id before the superclass
        // setup runs; with a null id this is skipped, and a cache error is only logged.
        if (getId() != null)
            try
            {
                ((ModelObjectCache) getDao().getObjectCache()).silentPut(FolioDownload.class,
                        getId(), this);
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE,
                        "The was a problem adding a FolioDownload to the database cache", e);
            }

        super.postConstruct();
    }

    public boolean prioritizeArticle(Article a)
    {
        if (a == _lastPrioratized)
            return true;

        // Articles can only be prioritized once the folio is viewable.
        if (!_getFolio().isViewable())
            return false;

        // Forwarding needs the pre-download phase done, the article's section active and a running
        // SectionDownload on it; every other case falls through to the queue below.
        if (_preDownloadComplete)
        {
            Section section = a.getSection();

            if (_getActiveSections().contains(section))
            {
                Operation sectionDownloadOperation = section.getCurrentStateChangingOperation();

                if ((sectionDownloadOperation instanceof SectionDownload)
                        && sectionDownloadOperation.isActive())
                {
                    // Only forwarded articles are remembered here, so a queued article can be
                    // requested again and moves to the tail.
                    _lastPrioratized = a;
                    ((SectionDownload) sectionDownloadOperation).reprioritizeArticle(a);

                    return true;
                }
            }
        }

        // Removing first keeps one entry per article: asking for A, B, then A again leaves the
        // queue as B, A.
        _pendingPrioritizedArticleQueue.remove(a);
        _pendingPrioritizedArticleQueue.add(a);

        // Queuing also returns true; false comes back only when the folio is not viewable.
        return true;
    }

    @Override
    public Dao<FolioDownload, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    @Override
    protected void preDownloadExtra()
    {
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        // Set before the queue is flushed, so later prioritizeArticle() calls forward directly
        // instead of queuing.
        _preDownloadComplete = true;

        if (_getActiveSections().size() > 0)
        {
            // Only the first element of the active-section collection is used, and the whole
            // pending queue goes to its SectionDownload.
            SectionDownload sd = (SectionDownload) ((Section) _getActiveSections().toArray()[0])
                    .getCurrentStateChangingOperation();
            prioritizePendingArticles(sd);
        }
    }

    @Override
    protected boolean shouldDownloadSection(Section s)
    {
        // Installed sections are skipped, so only sections not yet installed get a
        // SectionDownload.
        return !s.isInstalled();
    }

    @Override
    protected void downloadSection(Section s)
    {
        Operation op = _operationFactory.createSectionDownload(s);

        // The section is watched before the operation starts, so the priority-done handler is
        // attached before the download can run.
        watchOperation(s);

        try
        {
            op.start(_executor);
        }
        catch (DoubleStartException e)
        {
            // A second start is only logged, not rethrown.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    @Override
    protected void watchOperation(Section s)
    {
        super.watchOperation(s);

        Operation op = s.getCurrentStateChangingOperation();

        // addOnce means the handler is dropped after its first dispatch from that section
        // download.
        if (op instanceof SectionDownload)
            ((SectionDownload) op).getPriorityDownloadDoneSignal().addOnce(
                    _priorityDownloadDoneSignalHandler);
    }

    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> op)
    {

    }

    private Signal.Handler<Void> _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void object)
        {
            // Later dispatches find the folio already viewable and do nothing, so the folio is
            // persisted once per change to viewable.
            if (!_getFolio().isViewable())
            {
                _getFolio().setViewable(_key, true);
                // The folio is captured in a final local so the task persists that object; the
                // database write runs on the executor, not on the thread dispatching the signal.
                final Folio folioToPersist = _getFolio();
                Runnable persistTask = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            folioToPersist.persist();
                        }
                        catch (SQLException e)
                        {
                            // A failed write is only logged; the folio stays viewable in memory.
                            DpsLog.e(DpsLogCategory.DATABASE, e,
                                    "Error when trying to persist folio [%s] to database",
                                    folioToPersist);
                        }
                    }
                };

                _executor.execute(persistTask);
            }
        }
    };

    private void prioritizePendingArticles(SectionDownload sectionDownload)
    {
        synchronized (_pendingPrioritizedArticleQueue)
        {
            // Articles are sent oldest first, so the most recent request is reprioritized last and
            // becomes _lastPrioratized.
            if (!_pendingPrioritizedArticleQueue.isEmpty() && sectionDownload != null)
            {
                for (Article a : _pendingPrioritizedArticleQueue)
                    sectionDownload.reprioritizeArticle(a);

                _lastPrioratized = _pendingPrioritizedArticleQueue.getLast();
            }

            // The queue is cleared even when nothing was sent, so requests queued while no section
            // download is given are dropped.
            _pendingPrioritizedArticleQueue.clear();
        }
    }

    @Override
    protected void trackStartResume()
    {
        Folio folio = _getFolio();

        // No active sections and zero bytes means a fresh start: the entitlement type is computed,
        // stored on the folio for trackComplete(), and sent with the start event; any other case
        // counts as a resume.
        if (_getActiveSections().isEmpty() && _progress.getBytesDownloaded() == 0)
        {
            PurchaseType purchase = PurchaseType.calculateDownloadEntitlementType(folio);
            String purchaseString = purchase.getViewerPurchaseTypeNotation();
            folio.setDownloadEntitlementType(_key, purchaseString);

            _trackerService.trackFolioDownloadStarted(folio.getId(), folio.getIssueId(), purchase,
                    folio.getSubscriberId(), folio.getSubscriberType());
        }
        else
        {
            _trackerService.trackFolioDownloadResume(folio.getId());
        }
    }

    @Override
    protected void trackComplete()
    {
        Folio folio = _getFolio();

        // Reads back the entitlement notation stored at start and turns it into a PurchaseType.
        _trackerService.trackFolioDownloadCompleted(folio.getId(), folio.getIssueId(),
                PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
                folio.getSubscriberId(), folio.getSubscriberType());
    }

    @Override
    protected void trackFailure(Throwable error)
    {
        if ((error instanceof MetadataRetrievalFailedException)
                || (error instanceof ManifestRetrievalFailedException))
        {
            // Both exception types are cast to ViewerException for their code. Example:
            // PARSE_ERROR is reported as FULFILLMENT_ERROR, NETWORK_UNAVAILABLE as NETWORK_ERROR,
            // and any other code, or any other exception, as VIEWER_ERROR.
            ViewerExceptionCode errorCode = ((ViewerException) error).getErrorCode();

            if (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE)
                _trackerService.trackFolioDownloadFailed(_getFolio(),
                        AnalyticsFolioDownloadErrorType.NETWORK_ERROR);
            else if ((errorCode == ViewerExceptionCode.INTERNAL_SERVER_ERROR)
                    || (errorCode == ViewerExceptionCode.PARSE_ERROR))

                _trackerService.trackFolioDownloadFailed(_getFolio(),
                        AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR);
            else
                _trackerService.trackFolioDownloadFailed(_getFolio(),
                        AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
        }
        else
            _trackerService.trackFolioDownloadFailed(_getFolio(),
                    AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
    }

    @Override
    protected void trackCancel()
    {
        // A cancel is reported only once work has begun, that is with an active section or bytes
        // already downloaded.
        if (!_getActiveSections().isEmpty() || (_progress.getBytesDownloaded() > 0))
            _trackerService.trackFolioDownloadCancelled(_getFolio());
    }

    @Override
    protected void trackRecoverableError(Throwable error)
    {
        // Stays null for errors that are neither section nor folio download exceptions.
        AnalyticsFolioDownloadErrorType type = null;

        if (error instanceof SectionDownloadException)
        {
            SectionDownloadException ex = (SectionDownloadException) error;

            switch (ex.getErrorCode())
            {
                case NETWORK_UNAVAILABLE:
                    type = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
                    break;

                case UNKNOWN_ERROR:
                    type = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
                    break;

                case FULFILLMENT_ERROR:
                    type = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
                    break;

                // Both storage failures map to DISK_ERROR.
                case SD_FILESYSTEM_ERROR:
                case NO_FREE_DISK_SPACE:
                    type = AnalyticsFolioDownloadErrorType.DISK_ERROR;
                    break;

                default:
                    type = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
                    break;
            }
        }
        else if (error instanceof FolioDownloadException)
        {
            FolioDownloadException ex = (FolioDownloadException) error;

            // Only DOWNLOAD_COMPLETE_NOT_ACCEPTED is reported here.
            if (ex.getErrorCode() != ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED)
                return;
            else
                type = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
        }

        // Supplies VIEWER_ERROR when no branch set a type, for example for any Throwable that is
        // neither exception type above.
        type = com.google.common.base.MoreObjects.firstNonNull(type, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);

        _trackerService.trackFolioDownloadRecoverableError(getFolio(), type);
    }

    @Override
    protected void trackPaused()
    {
        // User pauses and pauses caused by another download differ only in the pathing state sent.
        _trackerService.trackFolioDownloadPause(_getFolio(),
                AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
    }

    @Override
    protected void trackPausedByAnotherDownload()
    {
        _trackerService.trackFolioDownloadPause(_getFolio(),
                AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
    }
}
