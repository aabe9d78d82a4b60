/*
 * Keeps folio downloads on a stack so that the most recently started one runs, and mirrors that
 * download in a single status-bar notification with id 0. monitor pauses the old head and pushes
 * an active task onto the head of the deque. The done, progress and folio-change handlers are
 * attached only to the head, while the state-change handler watches every monitored task and moves
 * a task that turns active to the head. When the head ends, the next usable task below it is
 * resumed or started. Lifecycle callbacks track the resumed activity, which tryOpenFolio checks
 * before opening a finished or viewable folio.
 */
package com.brironix.subaru.drive.android.library.operation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.brironix.subaru.drive.android.LibraryActivity;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.folioview.FolioActivity;
import com.brironix.subaru.drive.android.image.BitmapFactory;
import com.brironix.subaru.drive.android.library.FolioOpenController;
import com.brironix.subaru.drive.android.library.model.Marketplace;
import com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.PropertyChange;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.NotificationHelper;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import java.util.ArrayDeque;
import java.util.List;

import javax.inject.Inject;

/**
 * This class manages Folio downloads, maintaining a stack of downloads and displaying a single notification to show
 * the current download. Based on whether Folio opening is enabled and the current activity, this may also open the
 * downloaded Folio for the user.
 */
public class StackDownloadManager implements Application.ActivityLifecycleCallbacks, DownloadManager {
    /**
     * Progress is kept in tenths of a percent from 0 to 1000, so 537 means 53.7%.
     */
    private static final int PROGRESS_MAX = 1000;
    /**
     * Shared notification state: the builder for the one notification, the last progress value
     * posted (-1 means nothing posted yet, so the next value always passes the change test), and
     * the folio the notification shows.
     */
    private Notification.Builder _notificationBuilder = null;
    private int _notificationProgress = -1;
    private Folio _notificationFolio = null;
    private Resources _resources;
    private Context _context;

    @Inject
    BackgroundExecutor _executor;
    @Inject
    FolioOpenController _folioOpenController;
    @Inject
    NotificationHelper _notificationHelper;
    @Inject
    FolioPreviewProvider _folioPreviewProvider;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    SettingsService _settingsService;

    private final DpsLogCategory LOG_CAT = DpsLogCategory.DOWNLOAD;
    /**
     * The head is the running download. addFirst pushes onto it, peek and poll read and remove it,
     * and the tail holds the oldest paused downloads. Changes are made under this deque's monitor.
     */
    private ArrayDeque<BaseFolioDownload<?>> _downloadDeque = new ArrayDeque<BaseFolioDownload<?>>();
    /**
     * Owner of the download most recently pushed to the head. tryOpenFolio only auto-opens this
     * folio, and the lifecycle callbacks reset it to null.
     */
    private OperationOwner _mostRecentlyDownloaded = null;
    private Activity _currentActivity = null;

    private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Folio>> changes) {
            for (PropertyChange<Folio> change : changes) {
                // Only the isViewable property matters, and other changes in the batch are
                // ignored. A folio that turns viewable while still downloading goes through
                // tryOpenFolio.
                if (change.getPropertyName().equals("isViewable")) {
                    Folio changedObject = change.getChangedObject();
                    DpsLog.d(LOG_CAT, "folio %s is VIEWABLE. try to auto open it", changedObject);
                    tryOpenFolio(changedObject);
                }
            }
        }
    };

    /**
     * Runs when the head download ends in any state. It updates or removes the notification, pops
     * the finished task, starts the next usable one and, on completion, tries to open the folio.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _doneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @SuppressLint("NewApi")
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation) {
            OperationState state = operation.getState();
            Throwable throwable = operation.getThrowable();
            String folioName = ((BaseFolioDownload<?>) operation).getFolioName();

            if (operation.getState().equals(OperationState.COMPLETED)) {
                Folio folio = (Folio) operation.getOwner();
                // For any marketplace other than the one sendSamsungBroadcast serves, the existing
                // notification is reused: the progress bar goes, it stops being ongoing, and
                // touching it opens FolioActivity for this folio.
                if (!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
                    //If completed, we want the notification to open the Folio when touched.
                    Intent intent = new Intent(_context, FolioActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("folioId", folio.getId());
                    _notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification);
                    _notificationBuilder.setContentText(_resources.getString(R.string.folio_already_downloaded));
                    _notificationBuilder.setProgress(0, 0, false);
                    _notificationBuilder.setContentInfo(null);
                    _notificationBuilder.setOngoing(false);
                    _notificationBuilder.setTicker(_resources.getString(R.string.folio_already_downloaded));
                    _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    _notificationBuilder.setAutoCancel(true); // dismiss the notification when it's touched
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // NotificationBuilder.build() was added in API 16.
                        _notificationHelper.managerNotify(0, _notificationBuilder.build());
                    } else {
                        _notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
                    }
                }

                // 1000 is PROGRESS_MAX, so the broadcast reports 100.0.
                sendSamsungBroadcast((BaseFolioDownload<?>) operation, 1000); //not sent if Marketplace not Samsung
            } else {
                // Any other end state removes the notification, and the broadcast carries the last
                // progress that was posted.
                _notificationHelper.managerCancel(0);
                sendSamsungBroadcast((BaseFolioDownload<?>) operation, _notificationProgress);
            }

            if (throwable == null) {
                DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
            } else {
                DpsLog.d(LOG_CAT, throwable, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
            }

            // Only the head owns the handlers; if a task that is not the head signals done, the
            // deque is left unchanged.
            synchronized (_downloadDeque) {
                if (operation.equals(_downloadDeque.peek())) {
                    BaseFolioDownload<?> task = _downloadDeque.poll();
                    removeSignalHandlers(task);
                    // Pops until a task starts. With [B cancelled, C paused] left after the poll,
                    // internalStart(B) fails, B is polled, then C is resumed and the loop ends. On
                    // an empty deque internalStart(null) returns false and poll returns null,
                    // which breaks the loop.
                    while (!internalStart(_downloadDeque.peek())) {
                        if (_downloadDeque.poll() == null) {
                            break;
                        }
                    }
                }
            }

            // Coming after the deque step, the next download has already been started by the time
            // the folio is opened.
            if (state.equals(OperationState.COMPLETED)) {
                final Folio folio = (Folio) operation.getOwner();
                //This condition covers the case when the issue downloading is finished first
                // before the issue even got viewable and therefore folio opening operation is needed in the future
                DpsLog.d(LOG_CAT, "folio %s download is COMPLETED. try to auto open it", folio);
                tryOpenFolio(folio);
            }
        }
    };

    /**
     * Turns byte counts into per-mil progress and refreshes the notification only when that value
     * changes.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        // Held in the single handler instance, so it is shared by every download the handler is
        // attached to.
        private int _lastProgress = -1;

        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation) {
            FolioDownloadProgress progress = operation.getProgress();
            // Casting to double makes the product and quotient floating point, so the division
            // does not truncate before scaling. Example: 2,684,354 of 5,000,000 bytes gives
            // 536.87, truncated to 536.
            int currentProgress = (int) (progress.getBytesDownloaded() * (double) PROGRESS_MAX / progress.getTotalBytes());
            if (currentProgress != _lastProgress) {
                _lastProgress = currentProgress;

                final Folio folio = (Folio) operation.getOwner();

                // A viewable folio keeps downloading, but its notification now says so and opens
                // FolioActivity when touched. Otherwise the downloading look set in monitor is
                // restored.
                if (folio != null && folio.isViewable()) {
                    Intent intent = new Intent(_context, FolioActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("folioId", folio.getId());

                    _notificationBuilder.setTicker(_resources.getString(R.string.folio_viewable));
                    _notificationBuilder.setContentText(_resources.getString(R.string.folio_viewable));
                    _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                } else {
                    _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
                    _notificationBuilder.setContentText(_resources.getString(R.string.msg_download));
                    _notificationBuilder.setOngoing(true);
                    _notificationBuilder.setContentInfo(null);
                    _notificationBuilder.setTicker(null);
                    _notificationBuilder.setContentIntent(null);
                    _notificationBuilder.setSmallIcon(R.drawable.ic_stat_downloading);
                }

                // Content info shows whole percent: 536 / 10 gives "53%".
                _notificationBuilder.setContentInfo((currentProgress / 10) + "%");
                // The bar is indeterminate while the progress state comes before DOWNLOADING in
                // the enum order.
                sendNotification((Folio) operation.getOwner(),
                        currentProgress,
                        progress.getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());
            }
        }
    };

    /**
     * Attached to every monitored task by monitor, and it detaches itself once that task is done.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _stateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation) {
            if (operation.isDone()) {
                operation.getStateChangeSignal().remove(_stateChangeHandler);
            } else {
                OperationState state = operation.getState();
                String folioName = ((BaseFolioDownload<?>) operation).getFolioName();
                // An active task that is not the head pauses the current head, is moved to the
                // front and gains the signal handlers.
                if (operation.isActive()) {
                    synchronized (_downloadDeque) {
                        BaseFolioDownload<?> topDownload = _downloadDeque.peek();
                        if(operation.equals(_downloadDeque.peek())){
                            DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
                        } else {
                            DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s] explicit", state, folioName);

                            internalPause(topDownload);

                            // Removing it first keeps the task from appearing twice in the deque.
                            if (_downloadDeque.contains((BaseFolioDownload<?>) operation)) {
                                _downloadDeque.remove((BaseFolioDownload<?>) operation);
                            }
                            _downloadDeque.addFirst((BaseFolioDownload<?>) operation);
                            addSignalHandlers((BaseFolioDownload<?>) operation);
                            // Marks this folio as the one tryOpenFolio may open.
                            _mostRecentlyDownloaded = operation.getOwner();
                        }
                    }
                } else if (operation.isPaused()) {
                    DpsLog.d(DpsLogCategory.DOWNLOAD, "[FolioDownload - %9s] Folio=[%s]",
                            state, folioName);
                    // Reference comparison with the folio shown in the notification; only a pause
                    // of that folio removes the notification.
                    if (_notificationFolio == operation.getOwner()) {
                        _notificationHelper.managerCancel(0);
                        sendSamsungBroadcast((BaseFolioDownload<?>) operation, _notificationProgress);
                    }
                }
            }
        }
    };

    /**
     * Injection constructor
     */
    @Inject
    public StackDownloadManager(final Context context) {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);  // inject into itself
        ((MainApplication) context.getApplicationContext()).registerActivityLifecycleCallbacks(this); // watch the lifecycle
        // Seeded here because registering the callbacks does not report an activity that is
        // already resumed.
        _currentActivity = MainApplication.getCurrentActivity();
        _resources = context.getResources();
        _context = context;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pausing or resuming an activity clears _mostRecentlyDownloaded, so a download pushed
        // before the switch is not auto-opened unless it reaches the head again.
        synchronized (_downloadDeque) {
            _currentActivity = null;
            _mostRecentlyDownloaded = null;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (_downloadDeque) {
            // The resumed activity is what tryOpenFolio tests against LibraryActivity.
            _currentActivity = activity;
            _mostRecentlyDownloaded = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    private void tryOpenFolio(Folio folio) {
        // All four must hold: the folio is the last one pushed to the head, the library screen is
        // in front, the open controller allows auto-open, and the folio's current operation id
        // begins with "Native-".
        if (folio.equals(_mostRecentlyDownloaded) &&
                (_currentActivity instanceof LibraryActivity) &&
                _folioOpenController.canAutoOpenFolio(folio) &&
                isOperationStartedFromNative(folio.getCurrentStateChangingOperation())) {
            _mostRecentlyDownloaded = null; //clear this value in order not to process folio.isViewable()
            // - folio.isDownloadComplete() sequence again
            _folioOpenController.openFolio(folio);
        }
    }

    /**
     * A null operation or a null id counts as not native.
     */
    private boolean isOperationStartedFromNative(Operation<?> operation) {
        if (operation != null && operation.getId() != null) {
            return operation.getId().startsWith("Native-");
        }
        return false;
    }

    /**
     * Marks the task as paused by another download and drops its handlers before pausing, so its
     * later signals no longer reach this manager. Returns the result of pause, or false for null.
     */
    private boolean internalPause(BaseFolioDownload<?> task) {
        boolean retval = false;
        if (task != null) {
            task.trackPausedByAnotherDownload();
            removeSignalHandlers(task);
            retval = task.pause();
        }
        return retval;
    }

    /**
     * Resumes a paused task, refuses a cancelled one and starts any other on _executor. It returns
     * whether the task resumed or started. Handlers are attached first and removed again on
     * failure, so only a started task keeps them; null gives false.
     */
    private boolean internalStart(BaseFolioDownload<?> task) {
        boolean retval = false;
        if (task != null) {
            addSignalHandlers(task);
            if (task.isPaused()) {
                retval = task.resume();
            } else if(task.isCancelled()) {
                // A cancelled task does not count as started, so the caller drops it from the deque.
                retval = false;
            } else {
                // A double start is logged and treated as a failure, which makes the done handler
                // drop the task.
                try {
                    task.start(_executor);
                    retval = true;
                } catch (Operation.DoubleStartException e) {
                    DpsLog.w(LOG_CAT, e, "Unexpected double start");
                }
            }
            if (!retval) {
                removeSignalHandlers(task);
            }
        }
        return retval;
    }

    /**
     * Each handler added here is removed in removeSignalHandlers, so the two must stay in step;
     * the folio-change signal lives on the owning folio.
     */
    private void addSignalHandlers(BaseFolioDownload<?> task) {
        task.getWorkDoneSignal().add(_doneHandler);
        task.getProgressSignal().add(_progressHandler);
        ((Folio) task.getOwner()).getChangedSignal().add(_changeHandler);
    }

    private void removeSignalHandlers(BaseFolioDownload<?> task) {
        task.getWorkDoneSignal().remove(_doneHandler);
        task.getProgressSignal().remove(_progressHandler);
        ((Folio) task.getOwner()).getChangedSignal().remove(_changeHandler);
    }

    /**
     * Entry point for downloads; a task that is already done is ignored.
     */
    @Override
    public void monitor(BaseFolioDownload<?> task) {
        if (task.isDone()) {
            return;
        }
        DpsLog.d(LOG_CAT, "[FolioDownload - %9s] start to monitor Folio=[%s]", task.getState(), task.getFolioName());

        // Every unfinished task gets the state-change handler, even when it is not active, so it
        // can take the head later once it becomes active.
        task.getStateChangeSignal().add(_stateChangeHandler);
        if (task.isActive()) {
            synchronized (_downloadDeque) {
                // The old head is paused first. With an empty deque peek returns null and
                // internalPause does nothing.
                internalPause(_downloadDeque.peek());

                // -1 makes the next sendNotification post whatever the progress is.
                _notificationProgress = -1;
                final Folio folio = task.getFolio();
                _notificationFolio = folio;
                // A new builder for each pushed download, so no text or intent from an earlier
                // download carries over.
                _notificationBuilder = _notificationHelper.getNewBuilder();
                _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
                _notificationBuilder.setContentText(_resources.getString(R.string.msg_download));
                _notificationBuilder.setOngoing(true);
                _notificationBuilder.setContentInfo(null);
                _notificationBuilder.setTicker(null);
                _notificationBuilder.setContentIntent(null);
                _notificationBuilder.setSmallIcon(R.drawable.ic_stat_downloading);
                // Same per-mil formula as the progress handler; for example, 0 bytes of any
                // nonzero total gives 0.
                sendNotification(folio,
                        (int) ((task.getProgress().getBytesDownloaded() * (double) PROGRESS_MAX) / task.getProgress()
                                .getTotalBytes()),
                        task.getProgress().getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());

                // Pushing and attaching happen under the deque lock together with the pause of the
                // old head.
                _downloadDeque.addFirst(task);
                addSignalHandlers(task);
                _mostRecentlyDownloaded = task.getOwner();
            }
        }
    }

    /**
     * Compares by reference with the folio the notification shows.
     */
    @Override
    public void informOfArchive(final Folio folio) {
        // If the folio being archived is the one currently being displayed in the notification, then remove that
        // notification.
        if (folio == _notificationFolio) {
            _notificationHelper.managerCancel(0);
        }
    }

    /**
     * Drops every queued task except the head. It removes from the tail while head and tail
     * differ, detaching each one's handlers, and stops when one task is left or the deque is
     * empty. Removed tasks are not paused or cancelled here.
     */
    @Override
    public void clearDownloadQueueExceptTop() {
        synchronized (_downloadDeque) {
            while (_downloadDeque.peekFirst() != null) {
                if (_downloadDeque.peekFirst() != _downloadDeque.peekLast()) {
                    BaseFolioDownload<?> task = _downloadDeque.removeLast();
                    removeSignalHandlers(task);
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Synchronized on the manager itself, a different lock from the deque's monitor.
     */
    @SuppressLint("NewApi")
    private synchronized void sendNotification(final Folio folio, int progress, boolean indeterminate) {
        //when the progress hasn't changed, there's no reason to send any notification anywhere
        if (progress != _notificationProgress) {
            // Switching folio rewrites the title; the reference test keeps the title when the same
            // Folio object is passed again.
            if (_notificationFolio != folio) {
                _notificationFolio = folio;
                _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
            }
            // For the marketplace that sendSamsungBroadcast serves, nothing is posted and
            // _notificationProgress is not updated, so the change test above compares against a
            // stale value.
            if (!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
                _notificationProgress = progress;

                // Example: -5 becomes 0 and 1200 becomes 1000, while the unclamped value is the
                // one stored above.
                progress = Math.min(PROGRESS_MAX, Math.max(0, progress));  // Clamp it up/down.

                _notificationBuilder.setProgress(PROGRESS_MAX, progress, indeterminate);
                _notificationBuilder.setLargeIcon(android.graphics.BitmapFactory.decodeResource(_resources, R.drawable.app_icon));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // NotificationBuilder.build() was added in API 16.
                    _notificationHelper.managerNotify(0, _notificationBuilder.build());
                } else {
                    _notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
                }
            }
            // The download is looked up through the shown folio's current operation; a null
            // operation sends nothing.
            sendSamsungBroadcast((BaseFolioDownload<?>) _notificationFolio.getCurrentStateChangingOperation(), progress);
        }
    }

    /**
     * Does nothing unless a download is given and the configured marketplace matches. Otherwise it
     * broadcasts the product id, the state name and the progress.
     */
    private synchronized void sendSamsungBroadcast(BaseFolioDownload<?> baseFolioDownload, int progress) {
        if (baseFolioDownload != null && _settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
            Folio folio = baseFolioDownload.getFolio();
            Intent intent = new Intent("com.sec.app.magazine.DOWNLOAD_PROGRESS");
            intent.putExtra("productId", folio.getProductId());
            intent.putExtra("state", baseFolioDownload.getState().toString());
            // Converted to percent: 537 becomes 53.7.
            intent.putExtra("progress", (double) progress / 10);
            MainApplication.getAppContext().sendBroadcast(intent);
        }
    }
}
