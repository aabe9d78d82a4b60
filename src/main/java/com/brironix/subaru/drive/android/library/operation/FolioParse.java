/*
 * Parses a folio's articles one at a time as a cancellable operation, starting with the article
 * the reader is focused on and working outward. doWork builds a priority queue of the folio's
 * articles and polls it in a loop. Installed articles are parsed through an ArticleParse, and the
 * rest get change handlers that put them back in the queue once they are installed.
 * Scroll-position signals update the focus index and flag the queue for rebuilding. The handlers
 * and the worker share _lock: handlers add to the queue and notify, and the worker waits on _lock
 * when the queue is empty.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.PropertyChange;
import com.brironix.subaru.drive.android.model.ScrollPosition;
import com.brironix.subaru.drive.android.signal.ChangeSignalMessage;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.collection.SignalingList;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

public class FolioParse extends Operation<FolioParse.Progress>
{
    @Inject
    OperationFactory _operationFactory;

    private final Object _lock = new Object();
    private final Folio _folio;
    /**
     * Set by the scroll handler under _lock and cleared by the worker loop, which then decides
     * whether to rebuild the queue.
     */
    private boolean _needToReprioritize = false;
    /**
     * Volatile because the scroll handler writes it on the signal's thread while the worker reads
     * it for logging and reprioritizing.
     */
    private volatile int _currentArticleIndex;
    /**
     * Replaced with a new queue on every reprioritization, so handlers add to it only under _lock
     * to be sure they reach the current queue.
     */
    PriorityBlockingQueue<Article> _articleQueue = null;
    /**
     * Articles that still have _changeHandler attached while waiting to be installed. The main
     * loop keeps running while this is non-empty, even after the queue has drained.
     */
    private Set<Article> _needToBeInstalled = Collections.synchronizedSet(new HashSet<Article>());
    
    /**
     * Records the new focus index and sets the flag only when the index actually changes, so
     * repeated scroll events on the same article do not trigger a rebuild.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>(){

        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> data)
        {
            int newIndex = data.getNewValue().getFocusIndex();
            synchronized (_lock)
            {
                if (_currentArticleIndex != newIndex)
                {
                    _currentArticleIndex = newIndex;
                    _needToReprioritize = true;
                }
            }
        }
        
    };
    
    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>(){

        @Override
        public void onDispatch(List<PropertyChange<Article>> data)
        {
            for (PropertyChange<Article> change : data)
            {
                if(change.getPropertyName().equals("isInstalled"))
                {
                    Article article = change.getChangedObject();
                    if (article.isInstalled())
                    {
                        // While an operation is still changing the article's state, the article is
                        // not queued yet. Instead _partDownloadDoneHandler fires once when that
                        // PartDownload is removed, so parsing waits for the download to finish.
                        if(article.getCurrentStateChangingOperation() != null)
                        {
                            ((PartDownload)article.getCurrentStateChangingOperation()).getRemovedSignal().addOnce(_partDownloadDoneHandler);
                        }
                        else
                        {
                            // Queues the article, detaches the change handler and wakes a worker
                            // waiting at the empty-queue wait.
                            synchronized(_lock)
                            {
                                _articleQueue.add(article);
                                removeSignalHandler(article);
                                _lock.notify();
                            }
                        } 
                    }
                }
            }
        }
        
    };
    
    /**
     * Queues the owning article only if it is installed by the time the download is removed.
     * Otherwise the article stays in _needToBeInstalled with its change handler still attached.
     */
    private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>(){

        @Override
        public void onDispatch(Operation<PartDownload.Progress> data)
        {
            Article article = (Article)data.getOwner();
            if(article.isInstalled())
            {
                synchronized(_lock)
                {
                    _articleQueue.add(article);
                    removeSignalHandler(article);
                    _lock.notify();
                }
            }
        }
    };
    
    
    /**
     * articleIndex is the starting focus. It is not range-checked here;
     * buildPrioritizedArticleList clamps it when the queue is built.
     */
    public FolioParse(Folio folio, int articleIndex)
    {
        super(false);
        _isPausable = false;
        _isCancelable = true;
        _isDeterminate = true;
        
        _folio = folio;
        _currentArticleIndex = articleIndex;
    }
    
    public String getFolioId()
    {
        return _folio.getId();
    }
    
    @Override
    public void doWork() throws Throwable
    {
        boolean isRightToLeft = _folio.isRightBinding();
        synchronized (_lock)
        {
            // Null when the folio has no articles, which the check below turns into an early
            // return.
            _articleQueue = buildPrioritizedArticleList(_folio.getArticles(), _currentArticleIndex, isRightToLeft);
        }
        if(_articleQueue == null)
        {
            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Folio parse with no articles is meaningless. Aborting.");
            return;
        }

        try
        {
            // Reprioritizing only happens until the queue has run dry once
            boolean firstTime = true;
            _folio.getScrollPositionChangedSignal().add(_folioChangeHandler);
            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Starting parse of %d articles, current article index = %d", _articleQueue.size(), _currentArticleIndex);
            // The loop runs while articles are queued or still awaiting installation. An article
            // that never becomes installed keeps it waiting until a cancel or suspend changes the
            // state.
            while(!_articleQueue.isEmpty() || !_needToBeInstalled.isEmpty())
            {
                // Checked at the top of every pass, so a cancel or suspend is noticed between
                // articles.
                checkForInterruption(true);
                synchronized (_lock)
                {
                    if(_needToReprioritize)
                    {
                        _needToReprioritize = false;
                        // Once the queue has run dry, or when at most one article remains, the
                        // flag is cleared but nothing is rebuilt. The continue then goes back to
                        // the loop condition.
                        if(!firstTime || _articleQueue.size() <= 1)
                            continue;

                        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Reprioritizing parse of %d articles, current article index = %d", _articleQueue.size(), _currentArticleIndex);
                        _articleQueue = reprioritizeArticleList(_articleQueue, _currentArticleIndex, isRightToLeft);
                    }
                }
                
                // A non-blocking poll. Null means every remaining article is waiting for
                // installation.
                Article article = _articleQueue.poll();
                if(article == null)
                {
                    synchronized(_lock)
                    {
                        // Waits until a handler adds an article or the state leaves ACTIVE; cancel
                        // and suspend notify so this wakes up. The loop repeats the wait after a
                        // wake-up that brings no work. Clearing firstTime afterwards turns off any
                        // further reprioritization.
                        while(_articleQueue.size() == 0 && getState().equals(OperationState.ACTIVE))
                            _lock.wait();
                        firstTime = false;
                    }
                }
                else
                {
                    // Articles whose manifest is already loaded are dropped without parsing.
                    if(article.isArticleManifestLoaded())
                        continue;
                    
                    if(article.isInstalled() && article.isNewStateChangingOperationAllowed())
                    {
                        parseArticle(article);
                        continue;
                    }

                    // The handler is attached before the state is checked again. An installation
                    // that finishes between the first check and the attachment is then caught here
                    // instead of being missed, and the article is detached and parsed right away.
                    addSignalHandler(article); 
                    if(article.isInstalled() && article.isNewStateChangingOperationAllowed())
                    {
                        removeSignalHandler(article);
                        parseArticle(article);
                    }
                }
            }
        }
        catch(Throwable ex)
        {
            // Logs cancellation or suspension, then rethrows every throwable unchanged.
            if(ex instanceof CancellationException)
            {
                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation cancelled.");
            }
            else if(ex instanceof Operation.SuspensionException)
            {
                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation suspended.");
            }
            
            throw ex;
        }
        finally
        {
            // Runs on success, cancel and error alike, detaching the scroll handler and every
            // change handler still attached, so no signal keeps calling back into this operation.
            _folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);
            synchronized(_lock)
            {
                for (Article article : _needToBeInstalled)
                    article.getChangedSignal().remove(_changeHandler);
                _needToBeInstalled.clear();
            }
        }

        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: All done.");
    }
    
    @Override
    public boolean cancel()
    {
        boolean canceled = false;
        // Wakes a worker blocked in the empty-queue wait so it sees the non-ACTIVE state and
        // leaves the wait.
        if(super.cancel())
        {
            canceled = true;
            synchronized (_lock)
            {
                _lock.notify();
            }
        }
        return canceled;
    }

    @Override
    public boolean suspend()
    {
        boolean suspended = false;
        // Same wake-up as in cancel, for a successful suspend.
        if(super.suspend())
        {
            suspended = true;
            synchronized (_lock)
            {
                _lock.notify();
            }
        }
        return suspended;
    }
    
    /**
     * Runs an ArticleParse synchronously on the calling thread and rethrows any throwable it
     * recorded, which ends doWork. On success it reports progress for this article.
     */
    private void parseArticle(Article article) throws Throwable
    {
        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: About to parse %d (%s)", article.getIndex(), article.getId());
        final ArticleParse articleParse = _operationFactory.createArticleParse(article, _folio.isRightBinding());
        articleParse.run();
        Throwable throwable = articleParse.getThrowable();
        if(throwable != null)
        {
            throw throwable;
        }
        else if (_folio.getSupportedOrientations() != article.getOrientations())
        {
            // An article whose orientations differ from the folio's supported orientations fails
            // the whole parse rather than being skipped.
            throw new IllegalStateException("Folio contains articles that do not support all of the folio's orientations!");
        }

        updateProgress(new Progress(article));
    }

    private void addSignalHandler(Article article)
    {
        _needToBeInstalled.add(article);
        article.getChangedSignal().add(_changeHandler);
    }
    
    private void removeSignalHandler(Article article)
    {
        _needToBeInstalled.remove(article);
        article.getChangedSignal().remove(_changeHandler);
    }
    
    /**
     * Returns null for an empty list. Otherwise the target is clamped into range: with 10
     * articles, 12 becomes 9 and -2 becomes 0.
     */
    static PriorityBlockingQueue<Article> buildPrioritizedArticleList(SignalingList<Article> articles, int targetArticleIndex, boolean isRtl)
    {
        final int count = articles.size();
        if (count < 1)
        {
            return null;
        }
        else
        {
            targetArticleIndex = Math.max(0, Math.min(targetArticleIndex, count - 1));
            final Comparator<Article> comparator = new WindowThenRemainderOrder(targetArticleIndex, isRtl);
            PriorityBlockingQueue<Article> queue = new PriorityBlockingQueue<Article>(count, comparator);
            for (int i = 0; i < count; ++i)
                queue.add(articles.get(i));
            return queue;
        }
    }
    
    /**
     * drainTo moves every element into a queue ordered by the new comparator and leaves the old
     * queue empty. Unlike the build step, the target is not clamped here.
     */
    static PriorityBlockingQueue<Article> reprioritizeArticleList(PriorityBlockingQueue<Article> articleQueue, int targetArticleIndex, boolean isRtl)
    {
        int count = articleQueue.size();
        Comparator<Article> comparator = new WindowThenRemainderOrder(targetArticleIndex, isRtl);
        PriorityBlockingQueue<Article> newQueue = new PriorityBlockingQueue<Article>(count, comparator);
        articleQueue.drainTo(newQueue);
        return newQueue;
    }
    /**
     * Orders the target first, then up to three articles on each side of it (the side after it
     * first, or the side before it when right-to-left), then everything after it, then everything
     * before it. Within each group, nearer articles come first. With target 5 among articles
     * 0..11, left to right gives 5,6,7,8,4,3,2,9,10,11,1,0.
     */
    private final static class WindowThenRemainderOrder implements Comparator<Article>
    {
        final int _initialArticleIndex;
        final boolean _isRightToLeft;
        
        WindowThenRemainderOrder(int initialArticleIndex, boolean isRightToLeft)
        {
            _initialArticleIndex = initialArticleIndex;
            _isRightToLeft = isRightToLeft;
        }
        
        @Override
        public int compare(Article lhs, Article rhs)
        {
            final int lhsIndex = lhs.getIndex();
            if (lhsIndex == _initialArticleIndex)
                return -1;
            
            final int rhsIndex = rhs.getIndex();
            if (rhsIndex == _initialArticleIndex)
                return 1;
            
            final int lhsOffset = Math.abs(lhsIndex - _initialArticleIndex);
            final int rhsOffset = Math.abs(rhsIndex - _initialArticleIndex);
            final boolean lhsIsAfterInitial = lhsIndex > _initialArticleIndex;
            final boolean rhsIsAfterInitial = rhsIndex > _initialArticleIndex;
            
            // With target 0 there is no window: every other article is after it, so the order is
            // simply 0,1,2 and so on.
            if (_initialArticleIndex > 0)
            {
                boolean lhsIsInInitialWindow = (lhsOffset <= 3);
                boolean rhsIsInInitialWindow = (rhsOffset <= 3);
                if (lhsIsInInitialWindow)
                {
                    if (rhsIsInInitialWindow)
                    {
                        if (lhsIsAfterInitial != rhsIsAfterInitial)
                        {
                            if (_isRightToLeft)
                                return lhsIsAfterInitial ? 1 : -1;
                            else
                                return lhsIsAfterInitial ? -1 : 1;
                        }
                        else
                        {
                            return lhsOffset < rhsOffset ? -1 : 1;
                        }
                    }
                    else
                    {
                        return -1;
                    }
                }
                else if (rhsIsInInitialWindow)
                {
                    return 1;
                }
            }
            
            if (lhsIsAfterInitial && !rhsIsAfterInitial)
                return -1;
            else if (!lhsIsAfterInitial && rhsIsAfterInitial)
                return 1;
            
            return (lhsOffset < rhsOffset) ? -1 : 1;
        }
    }
    /**
     * Carries the article that was just parsed and is passed to updateProgress.
     */
    public static final class Progress
    {
        private Article _article;
        
        Progress(Article article)
        {
            _article = article;
        }
    }
}
