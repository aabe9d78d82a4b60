/*
 * Shows an article's kicker, title, author and description, and tracks the article's download with
 * a status label and a progress bar. setArticle binds the article and hooks onto any part download
 * it already has. setDistanceFromFocusArticle with 0 schedules a dwell runnable 300 ms later on
 * the injected executor, and any other distance detaches everything through removeContent. The
 * dwell either attaches to a live part download or waits on the article's change signal for one to
 * start. It also asks the folio download to prioritize this article, and offers to resume that
 * download when it is paused or failed. Because the dwell runs on the executor thread, label
 * updates are posted to the view instead of being made directly.
 */
package com.brironix.subaru.drive.android.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.widget.ProgressBar;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.ViewerException;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.library.operation.BaseFolioDownload;
import com.brironix.subaru.drive.android.library.operation.FolioDownload;
import com.brironix.subaru.drive.android.library.operation.FolioDownloadProgress;
import com.brironix.subaru.drive.android.library.operation.Operation;
import com.brironix.subaru.drive.android.library.operation.OperationState;
import com.brironix.subaru.drive.android.library.operation.PartDownload;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.PropertyChange;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.AlertUtils;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class ArticleInfoView extends LinearLayout
{
    /**
     * Read from resources when the view is constructed. It is shown when a focused article has no
     * live part download.
     */
    final String WAITING_TO_DOWNLOAD = getResources().getString(R.string.download_state_waiting);
    final String INITIALIZE_DOWNLOAD = getResources().getString(R.string.download_state_initialize);

    /**
     * Set by bootstrapInjection in each constructor, through the generated adapter.
     */
    @Inject ScheduledExecutorService _executor;
    @Inject AlertUtils _alertUtils;

    private final DpsLogCategory LOG_CAT = DpsLogCategory.FOLIO_VIEW;

    private TextView _downloadState;
    private ProgressBar _progressBar;
    private Article _article;
    /**
     * Handle for the pending dwell, so that removeContent can cancel it before it starts.
     */
    ScheduledFuture<?> _future;
    /**
     * Last percentage shown. While it is 0, the progress handler swaps the label for the bar on
     * the next change.
     */
    private int _downloadPercent = 0;

    Runnable _dwellingRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The handler is registered before the current operation is read, and removed again if
            // a live download is found. A download that starts right after the check is therefore
            // still seen.
            _article.getChangedSignal().add(_articleChangeHandler);

            Operation currentOperation = _article.getCurrentStateChangingOperation();
            // A suspended or cancelled part download counts as none: the label shows the waiting
            // text and the change handler stays registered for a later operation.
            if (currentOperation instanceof PartDownload && !currentOperation.isSuspended() && !currentOperation.isCancelled())
            {
                _article.getChangedSignal().remove(_articleChangeHandler);
                addSignalHandlers((PartDownload) currentOperation);
                // Pushes the current state once, so a download that has already failed shows its
                // message without waiting for another state change.
                _articleDownloadStateChangeHandler.onDispatch((PartDownload) currentOperation);
            }
            else
            {
                // This code runs on the executor thread, so the label change is posted to the
                // view's UI queue.
                ArticleInfoView.this.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _downloadState.setText(WAITING_TO_DOWNLOAD);
                        _downloadState.setVisibility(View.VISIBLE);
                    }
                });
            }
            // A folio download is told to fetch this article first and reports its failures
            // through _folioDownloadDoneHandler.
            final Operation folioOp = _article.getFolio().getCurrentStateChangingOperation();
            if (folioOp instanceof FolioDownload)
            {
                ((FolioDownload) folioOp).getWorkDoneSignal().add(_folioDownloadDoneHandler);
                ((FolioDownload) folioOp).prioritizeArticle(_article);

                // When the folio download is paused or failed, it goes to the metered-connection
                // check with one runnable that resumes it and one that hides the status label.
                if (folioOp.getState() == OperationState.PAUSED || folioOp.getState() == OperationState.FAILED)
                {
                    _alertUtils.warnUserIfMeteredConnectionBeforeDownload(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    folioOp.resume();
                                }
                            },
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    _downloadState.setVisibility(INVISIBLE);
                                }
                            }
                    );
                }
            }
            else
            {
                // Any other folio operation, including none, is only logged.
                DpsLog.e(LOG_CAT, "Folio download cannot be null unless ArticleInfoView is alive. %s, %s", _article.getId(), folioOp);
            }
        }
    };

    public ArticleInfoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Injection runs in the constructor, so _executor and _alertUtils are set before any other
        // method can read them. The application context must be a MainApplication, or the cast
        // throws.
        bootstrapInjection(context);
    }

    public ArticleInfoView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        bootstrapInjection(context);
    }

    private void bootstrapInjection(Context context)
    {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
    }

    /**
     * Must be called before setDistanceFromFocusArticle or removeContent, since both read
     * _article.
     */
    public void setArticle(Article article)
    {
        _article = article;
        initContentView();
    }

    private void initContentView()
    {
        // Children are looked up here, not in a constructor, so the layout must already hold these
        // ids when setArticle runs.
        _downloadState = (TextView) findViewById(R.id.articleInfoDownloadState);
        _progressBar = (ProgressBar)findViewById(R.id.articleInfoProgressBar);
        ((TextView) findViewById(R.id.articleInfoKicker)).setText(_article.getKicker());
        ((TextView) findViewById(R.id.articleInfoTitle)).setText(_article.getTitle());
        ((TextView) findViewById(R.id.articleInfoAuthor)).setText(_article.getAuthor());
        ((TextView) findViewById(R.id.articleInfoDescription)).setText(_article.getDescription());

        Operation currentOperation = _article.getCurrentStateChangingOperation();
        // Unlike the dwell, this hooks any part download, even a suspended or cancelled one. It
        // also shows that download's state and progress at once.
        if (currentOperation instanceof PartDownload)
        {
            addSignalHandlers((PartDownload) currentOperation);
            _articleDownloadStateChangeHandler.onDispatch((PartDownload) currentOperation);
            _articleDownloadProgressHandler.onDispatch((PartDownload) currentOperation);
        }

        DpsLog.d(LOG_CAT, "==============================================");
        DpsLog.d(LOG_CAT, "| article: %s", _article);
        DpsLog.d(LOG_CAT, "| kicker: %s", _article.getKicker());
        DpsLog.d(LOG_CAT, "| title: %s", _article.getTitle());
        DpsLog.d(LOG_CAT, "| author: %s", _article.getAuthor());
        DpsLog.d(LOG_CAT, "| desc: %s", _article.getDescription());
        DpsLog.d(LOG_CAT, "==============================================");
    }

    /**
     * Cancels a pending dwell without interrupting one already running, then detaches from the
     * article's part download, its change signal and the folio's work-done signal. Requires
     * setArticle to have been called, since _article is read.
     */
    public void removeContent()
    {
        // cancel(false) lets a dwell that has already started finish, so that run may still
        // register handlers after this method returns.
        if (_future != null)
            _future.cancel(false);

        Operation currentOperation = _article.getCurrentStateChangingOperation();
        if (currentOperation instanceof PartDownload)
            removeSignalHandlers((PartDownload)currentOperation);

        // Removed unconditionally, because a dwell may have left this handler registered while it
        // waited for a download.
        _article.getChangedSignal().remove(_articleChangeHandler);
        Folio folio = _article.getFolio();
        if (folio != null)
        {
            Operation op = folio.getCurrentStateChangingOperation();
            if (op instanceof BaseFolioDownload)
                ((BaseFolioDownload) op).getWorkDoneSignal().remove(_folioDownloadDoneHandler);
        }
    }

    /**
     * Example: 0 for the focused article schedules the dwell after 300 ms, while any nonzero
     * value, such as 1, goes to removeContent.
     */
    public void setDistanceFromFocusArticle(int number)
    {
        if (number == 0)
        {
            // Each call with 0 schedules a new dwell and overwrites _future, so only the latest
            // dwell can be cancelled.
            _future = _executor.schedule(_dwellingRunnable, 300, TimeUnit.MILLISECONDS);
            // Handlers attach right away, so progress shows during the 300 ms delay before the
            // dwell runs.
            Operation currentOperation = _article.getCurrentStateChangingOperation();
            if (currentOperation instanceof PartDownload)
                addSignalHandlers((PartDownload) currentOperation);
        }
        else
            removeContent();
    }

    /**
     * Uses the same three handlers as removeSignalHandlers; the two lists must stay in step.
     */
    private void addSignalHandlers(PartDownload download)
    {
        download.getStateChangeSignal().add(_articleDownloadStateChangeHandler);
        download.getProgressSignal().add(_articleDownloadProgressHandler);
        download.getRemovedSignal().add(_articleDownloadDoneHandler);
    }

    private void removeSignalHandlers(PartDownload download)
    {
        download.getStateChangeSignal().remove(_articleDownloadStateChangeHandler);
        download.getProgressSignal().remove(_articleDownloadProgressHandler);
        download.getRemovedSignal().remove(_articleDownloadDoneHandler);
    }

    /**
     * Only a failed folio download whose throwable is a ViewerException with a non-null
     * user-facing message changes the label. Every other outcome is ignored.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> state)
        {
            if (state.getState() == OperationState.FAILED)
            {
                Throwable throwable = state.getThrowable();

                if (throwable instanceof ViewerException)
                {
                    final String msg = ((ViewerException)throwable).getUserFacingErrorMessage();

                    if (msg != null)
                    {
                        ArticleInfoView.this.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                _downloadState.setText(msg);
                                _downloadState.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        }
    };

    private Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
    {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> state)
        {
            PartDownload.Progress download = state.getProgress();
            // Multiplying by 100L does the product in long before the cast. Example: 512 of 2048
            // bytes gives 51200 / 2048 = 25.
            final int progressPercentage = (int) (download.getBytesDownloaded() * 100L / download.getTotalBytes());

            if (progressPercentage != _downloadPercent)
            {
                // The bar replaces the label on the first change from 0, or whenever the label is
                // still visible, such as after the waiting text.
                if (_downloadPercent == 0 || _downloadState.getVisibility() == View.VISIBLE)
                {
                    ArticleInfoView.this.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _downloadState.setVisibility(View.INVISIBLE);
                            _progressBar.setVisibility(View.VISIBLE);
                        }
                    });
                }

                // Stored before the bar is updated, so a repeat of the same percentage does
                // nothing.
                _downloadPercent = progressPercentage;

                // At 100 the bar switches to indeterminate instead of showing a numeric value.
                if (progressPercentage < 100)
                {
                    _progressBar.setIndeterminate(false);
                    _progressBar.setProgress(progressPercentage);
                }
                else
                {
                    _progressBar.setIndeterminate(true);
                }
            }
        }
    };

    /**
     * Logs every state change. On failure with a ViewerException, it posts that exception's
     * user-facing message to the label.
     */
    private final Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadStateChangeHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
    {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> state)
        {
            DpsLog.d(LOG_CAT, "article (%s) download state is %s", _article, state.getState().toString());
            if (state.getState() == OperationState.FAILED)
            {
                Throwable throwable = state.getThrowable();

                if (throwable instanceof ViewerException)
                {
                    final String msg = ((ViewerException)throwable).getUserFacingErrorMessage();

                    ArticleInfoView.this.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _downloadState.setText(msg);
                            _downloadState.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    };

    /**
     * Fired by the part download's removed signal. The operation is cast back to PartDownload to
     * detach all three handlers, and the folio's work-done handler is dropped too, so the view
     * stops tracking this article.
     */
    private Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
    {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> state)
        {
            removeSignalHandlers((PartDownload) state);
            DpsLog.d(LOG_CAT, "article (%s) download is done", _article);

            Folio folio = _article.getFolio();
            if (folio != null)
            {
                Operation op = folio.getCurrentStateChangingOperation();
                if (op instanceof BaseFolioDownload)
                    ((BaseFolioDownload) op).getWorkDoneSignal().remove(_folioDownloadDoneHandler);
            }
        }
    };

    /**
     * Watches for the article's current operation to become a PartDownload. When it does, this
     * hooks the download's signals, posts the initializing text, and unregisters itself until the
     * next dwell adds it again.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Article>> change)
        {
            for (PropertyChange<Article> property: change)
            {
                // Matched by exact property name, and other changes in the same batch are skipped.
                if (property.getPropertyName().equals("currentStateChangingOperation"))
                {
                    Operation operation = (Operation)property.getNewValue();
                    if (operation instanceof PartDownload)
                    {
                        addSignalHandlers((PartDownload)operation);

                        ArticleInfoView.this.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                _downloadState.setText(INITIALIZE_DOWNLOAD);
                                _downloadState.setVisibility(View.VISIBLE);
                            }
                        });
                        _article.getChangedSignal().remove(_articleChangeHandler);

                        DpsLog.d(LOG_CAT, "article (%s) download operation is initiated.", _article);
                    }
                }
            }
        }
    };
}
