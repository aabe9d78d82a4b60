/*
 * A tile that shows one folio's cover preview, with a title and status label beneath it, a
 * download or archive progress bar along the image's bottom edge, a stage badge and an overflow
 * menu. setFolio binds a folio: it subscribes the change handler to the folio and the progress,
 * state and removal handlers to any running download or archive. Those handlers touch the UI only
 * through postIfAttached, which queues runnables while the view is detached and flushes them on
 * attach. The preview is requested by loadPreview, retained by the done handler and shown by a
 * posted task, and _previewLoadLock guards changes to the future, the bitmap and the task.
 * Detaching drops the preview and unhooks every handler, and the next attach rebinds the same
 * folio from scratch.
 */
package com.brironix.subaru.drive.android.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.content.MediaPlaybackManager;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.TargetDimension;
import com.brironix.subaru.drive.android.image.RefCountedBitmap;
import com.brironix.subaru.drive.android.library.operation.BaseFolioDownload;
import com.brironix.subaru.drive.android.library.operation.DownloadManager;
import com.brironix.subaru.drive.android.library.operation.FolioArchive;
import com.brironix.subaru.drive.android.library.operation.FolioDownload;
import com.brironix.subaru.drive.android.library.operation.FolioDownloadProgress;
import com.brironix.subaru.drive.android.library.operation.Operation;
import com.brironix.subaru.drive.android.library.operation.OperationState;
import com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider;
import com.brironix.subaru.drive.android.library.preview.PreviewDescriptor;
import com.brironix.subaru.drive.android.library.preview.PreviewLoadPriority;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.model.PropertyChange;
import com.brironix.subaru.drive.android.purchasing.PurchasingActivity;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.AlertUtils;
import com.brironix.subaru.drive.android.utils.NetworkUtils;
import com.brironix.subaru.drive.android.utils.StorageLocation;
import com.brironix.subaru.drive.android.utils.StorageUtils;
import com.brironix.subaru.drive.android.utils.UiUtils;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;

/**
 * Displays preview image, along with title, description and progress.
 * <p/>
 * Important: Runnables and handlers should be added to queue and posted only when attached to the window.
 */
public class CoverView extends ViewGroup implements PopupMenu.OnMenuItemClickListener {
    /**
     * Height-to-width ratio used only while no folio is bound; a width of 300 px gives (int)(300 *
     * 1.777) = 533 px.
     */
    private static final double TALL_TABLET_RATIO = 1.777d;
    /**
     * Fallback height-to-width ratio for a folio without target dimensions; a width of 300 px
     * gives (int)(300 * 16 / 9) = 533 px.
     */
    private static final double WIDESCREEN_RATIO = 16.0d / 9.0d;
    /**
     * The small title size is used whenever the detail line is shown under the title, and the
     * large one when the title stands alone.
     */
    private static final int TITLE_DETAIL_TEXT_SIZE_SMALL = 13;
    private static final int TITLE_DETAIL_TEXT_SIZE_LARGE = 16;
    /**
     * Progress is scaled to 0..1000, so the bar resolves tenths of a percent; normalizeProgress
     * maps byte counts into this range.
     */
    private static final int MAX_PROGRESS = 1000;
    /**
     * getLabelSize converts this through the display metrics into the pixel height of the label
     * strip that onMeasure adds below the image.
     */
    private static final float FONT_HEIGHT = 35;

    /**
     * Set by CoverView$$InjectAdapter during init. These fields are package-private so the adapter
     * can assign them directly.
     */
    @Inject
    FolioPreviewProvider _folioPreviewProvider;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    FolioOpenController _folioOpenController;
    @Inject
    AlertUtils _alertUtils;
    @Inject
    StorageUtils _storageUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    DownloadManager _downloadManager;
    @Inject
    MediaPlaybackManager _mediaPlaybackManager;

    /**
     * Set in processAttributes; used for resources, for building popup menus and as the activity
     * passed to purchase.
     */
    private Context _context;

    private Drawable _selector;
    /**
     * While false, the touch listener consumes every event, so the tile neither clicks nor shows a
     * pressed state; the operation handlers switch it as downloads and archives start and end.
     */
    private boolean _selectionEnabled = true;

    /**
     * Supplies one priority per preview request. It must be set before any preview loads, because
     * loadPreview calls getNext() on it without a null check.
     */
    private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;

    private ProgressBar _progressBar;
    private CoverTextView _title;
    private CoverTextView _detail;
    private ImageButton _overflowButton;
    private ImageView _stageBadgeView;
    /**
     * Both menus are created on the first overflow click and then reused; the downloading menu is
     * also dismissed when its download is removed.
     */
    private PopupMenu _menuForDownloading;
    private PopupMenu _menuForInstalled;

    /**
     * The visibility setFolio last asked for. onMeasure reads this rather than getVisibility() to
     * decide whether to measure to 0x0.
     */
    private int _visibility;

    // Width and height of the cover's image view portion
    private int _coverWidth = 0;
    /**
     * calculateCoverHeight derives _coverHeight from _coverWidth and the folio's target
     * dimensions.
     */
    private int _coverHeight = 0;

    /**
     * _previewLoadLock serialises changes to _loadPreviewFuture, _previewBitmap and
     * _updatePreviewTask between the UI thread and the thread that dispatches the preview done
     * signal.
     */
    private final Object _previewLoadLock = new Object();
    /**
     * _attachLock guards _isAttached so that postIfAttached's choice between posting and queuing
     * sees attach and detach as one step.
     */
    private final Object _attachLock = new Object();
    /**
     * Set when detaching removed the bound folio's handlers and listeners, so attaching binds the
     * folio again; a new folio set meanwhile binds its own and clears it.
     */
    private boolean _rebindOnAttach;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow. Runnables are posted directly, and
     * preview display tasks created, only while it is true.
     */
    private boolean _isAttached = false;

    /**
     * The folio currently bound. While it is null the tile is hidden and measures to 0x0.
     */
    private Folio _folio;

    private ImageView _imageView;
    /**
     * The posted task that puts _previewBitmap into the image view; it is kept so clearPreview can
     * cancel it and remove it from the queue.
     */
    private FutureTask<Void> _updatePreviewTask = null;
    /**
     * The pending preview request. It is non-null from loadPreview until its done handler runs or
     * clearPreview cancels it.
     */
    private FolioPreviewProvider.RequestFuture _loadPreviewFuture = null;
    /**
     * The bitmap this view retained when loading finished; clearPreview releases it, so each
     * retain is matched by one release.
     */
    private RefCountedBitmap _previewBitmap = null;

    // CONSIDER: is this really the best way to do this?
    private Queue<Runnable> _postQueue = new ConcurrentLinkedQueue<Runnable>();

    /**
     * Sets the title text and size, the detail text, colour and visibility, and the overflow
     * button's visibility from the folio's state. Cases are checked in this order: running
     * download or archive, entitled but not installed, installed, everything else. It runs through
     * post and also directly from onMeasure.
     */
    private final Runnable _updateTitleAndDetailRunnable = new Runnable() {
        @Override
        public void run() {
            if (_folio != null) {
                // The TitleDisplayProperty setting chooses the title source: PublicationName shows
                // the magazine title, and any other value, including null, shows the folio number.
                final String namePropertyName = _settingsService.getString("TitleDisplayProperty");
                if ("PublicationName".equals(namePropertyName)) {
                    _title.setText(Strings.nullToEmpty(_folio.getMagazineTitle()));
                } else {
                    _title.setText(Strings.nullToEmpty(_folio.getFolioNumber()));
                }

                final Operation currentOperation = _folio.getCurrentStateChangingOperation();
                // A download or archive in progress shows its status in the highlight colour and
                // exposes the overflow button for the cancel menu.
                if (currentOperation instanceof BaseFolioDownload
                        || currentOperation instanceof FolioArchive) {
                    _detail.setText(Strings.nullToEmpty(getDetailString()));
                    _title.setTextSize(TITLE_DETAIL_TEXT_SIZE_SMALL);
                    _detail.setHighlightColor();
                    _detail.setVisibility(View.VISIBLE);
                    _overflowButton.setVisibility(View.VISIBLE);
                    // A new layout is requested so the label positions take account of the detail
                    // line that is now visible.
                    requestLayout();
                } else if (!Strings.isNullOrEmpty(_folio.getEntitlementType()) && !_folio.isInstalled()) {
                    _detail.setText(Strings.nullToEmpty(getDetailString()));
                    _title.setTextSize(TITLE_DETAIL_TEXT_SIZE_SMALL);
                    _detail.setDarkColor();
                    _detail.setVisibility(View.VISIBLE);
                    _overflowButton.setVisibility(View.INVISIBLE);
                } else if (_folio.isInstalled()) {
                    _title.setTextSize(TITLE_DETAIL_TEXT_SIZE_LARGE);
                    _detail.setVisibility(View.GONE);
                    if (_folio.canUpdate()) {
                        _detail.setText(Strings.nullToEmpty(getDetailString()));
                        _title.setTextSize(TITLE_DETAIL_TEXT_SIZE_SMALL);
                        _detail.setHighlightColor();
                        _detail.setVisibility(View.VISIBLE);
                    } else {
                        _title.setTextSize(TITLE_DETAIL_TEXT_SIZE_LARGE);
                        _detail.setVisibility(View.GONE);
                    }
                    _overflowButton.setVisibility(View.VISIBLE);
                } else {
                    // A folio that is neither installed nor entitled shows Free or its price in
                    // the default colour.
                    _detail.setText(Strings.nullToEmpty(getDetailString()));
                    _title.setTextSize(TITLE_DETAIL_TEXT_SIZE_SMALL);
                    _detail.setDefaultColor();
                    _detail.setVisibility(View.VISIBLE);
                    _overflowButton.setVisibility(View.INVISIBLE);
                    requestLayout();
                }
            }
        }
    };

    /**
     * Shows a spinning bar while there is no byte progress to display, for example when an
     * operation has just started or has left the downloading state.
     */
    private final Runnable _showIndeterminateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            _progressBar.setIndeterminate(true);
            _progressBar.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Reloads only once a width is known, because loadPreview sizes its request by _coverWidth.
     */
    private final Runnable _updateCoverRunnable = new Runnable() {
        @Override
        public void run() {
            if (_coverWidth > 0) {
                clearPreview();
                loadPreview();
            }
        }
    };

    /**
     * Shows a determinate bar only when the download is active or already has bytes;
     * setDeterminateProgress still falls back to a spinner at 0 or 1000.
     */
    private final Runnable _showDeterminateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            final Operation currentOperation = _folio.getCurrentStateChangingOperation();
            if (currentOperation instanceof BaseFolioDownload) {
                BaseFolioDownload operation = (BaseFolioDownload) currentOperation;

                if (OperationState.ACTIVE.equals(operation.getState())
                        || (operation.getProgress() != null && operation.getProgress().getBytesDownloaded() > 0)) {
                    setDeterminateProgress();
                    _progressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Progress is reset to 0 so the next operation does not briefly show the previous value.
     */
    private final Runnable _hideProgressRunnable = new Runnable() {
        @Override
        public void run() {
            _progressBar.setVisibility(View.INVISIBLE);
            _progressBar.setProgress(0);
        }
    };

    /**
     * Freezes the bar at the download's current progress with the grey drawable, for paused and
     * failed downloads. The null check covers a folio that was unbound before the post ran.
     */
    private final Runnable _disableProgressRunnable = new Runnable() {
        @Override
        public void run() {
            final Operation currentOperation = _folio != null ? _folio.getCurrentStateChangingOperation() : null;
            if (currentOperation instanceof BaseFolioDownload) {
                // For example, 2,500,000 of 10,000,000 bytes gives 250 out of 1000.
                final int progress = normalizeProgress((FolioDownloadProgress) currentOperation.getProgress());
                _progressBar.setMax(MAX_PROGRESS);
                _progressBar.setIndeterminate(false);
                _progressBar.setProgress(progress);
                _progressBar.setProgressDrawable(_context.getResources().getDrawable(R.drawable.progressbar_grey));
                _progressBar.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The progress handler removes any pending copy before posting this, so at most one update
     * waits on the view's handler.
     */
    private final Runnable _setProgressRunnable = new Runnable() {
        @Override
        public void run() {
            setDeterminateProgress();
        }
    };

    /**
     * Passed as the proceed action to warnUserIfMeteredConnectionBeforeDownload after a completed
     * purchase or a tap on a downloadable folio.
     */
    private final Runnable _folioDownloadRunnable = new Runnable() {
        @Override
        public void run() {
            _folio.download();
        }
    };

    /**
     * Passed as the alternative action next to the download and update runnables; it trims the
     * download queue down to its top entry.
     */
    private final Runnable _clearDownloadQueueRunnable = new Runnable() {
        @Override
        public void run() {
            _downloadManager.clearDownloadQueueExceptTop();
        }
    };

    private final Runnable _folioUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            _folio.update();
        }
    };

    /**
     * Handles each changed property in the batch. Naming, price, entitlement and install changes
     * refresh the labels. A new state-changing operation gets handlers attached. Preview version
     * changes reload the cover. All other properties are ignored.
     */
    private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler =
            new Signal.Handler<List<PropertyChange<Folio>>>() {
                @Override
                public void onDispatch(List<PropertyChange<Folio>> changes) {
                    for (final PropertyChange<Folio> change : changes) {
                        final String propertyName = change.getPropertyName();
                        if (propertyName.equals("folioNumber")
                                || change.getPropertyName().equals("magazineTitle")) {
                            postIfAttached(_updateTitleAndDetailRunnable);
                        } else if (propertyName.equals("isInstalled")
                                || propertyName.equals("currentServerVersion")
                                || propertyName.equals("price")
                                || propertyName.equals("entitlementType")
                                || propertyName.equals("isFree")
                                || propertyName.equals("installedVersion")) {
                            postIfAttached(_updateTitleAndDetailRunnable);
                        } else if (propertyName.equals("currentStateChangingOperation")) {
                            postIfAttached(_updateTitleAndDetailRunnable);
                            // The operation is read from the folio, not from the change. A
                            // download gets all three handlers, so its progress and completion
                            // reach this view, and selection follows whether the folio can already
                            // be opened.
                            final Operation newOperation = _folio.getCurrentStateChangingOperation();

                            if (newOperation instanceof BaseFolioDownload) {
                                ((BaseFolioDownload) newOperation).getRemovedSignal().add(_downloadCompleteHandler);
                                ((BaseFolioDownload) newOperation).getProgressSignal().add(_folioProgressHandler);
                                ((BaseFolioDownload) newOperation).getStateChangeSignal().add(_downloadStateChangeHandler);
                                postIfAttached(_showIndeterminateProgressRunnable);
                                _selectionEnabled = _folio.isViewable();
                            } else if (newOperation instanceof FolioArchive) {
                                ((FolioArchive) newOperation).getRemovedSignal().add(_archiveDoneHandler);
                                postIfAttached(_showIndeterminateProgressRunnable);
                            }
                        } else if (propertyName.equals("isViewable")) {
                            // Any change to isViewable re-enables selection, whichever way the
                            // value changed.
                            _selectionEnabled = true; // TODO - remove?
                        } else if (propertyName.equals("portraitPreviewVersion")
                                || propertyName.equals("landscapePreviewVersion")) {
                            // A new preview version clears and reloads the preview so the newer
                            // image replaces the one shown.
                            postIfAttached(_updateCoverRunnable);
                        }
                        // other properties are ignored
                    }
                }
            };

    /**
     * Posts an update only when the scaled value differs from what the bar shows, so frequent byte
     * callbacks do not flood the UI queue. For example, staying at 250 after a few more bytes
     * posts nothing.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioProgressHandler =
            new Signal.Handler<Operation<FolioDownloadProgress>>() {
                @Override
                public void onDispatch(Operation<FolioDownloadProgress> operation) {
                    if (FolioDownloadProgress.State.DOWNLOADING.equals(operation.getProgress().getState())) {
                        if (normalizeProgress(operation.getProgress()) != _progressBar.getProgress()) {
                            removeCallbacks(_setProgressRunnable);
                            postIfAttached(_setProgressRunnable);
                        }
                    } else if (operation.getProgress().getState().ordinal()
                            > FolioDownloadProgress.State.DOWNLOADING.ordinal()
                            && !FolioDownloadProgress.State.COMPLETED.equals(operation.getProgress().getState())) {
                        postIfAttached(_showIndeterminateProgressRunnable);
                    }
                }
            };

    /**
     * When the download is done, a failure freezes the bar grey, re-enables the tile and refreshes
     * the labels while this handler stays subscribed; success unsubscribes it. While the download
     * is running, an active state shows a spinner and selection follows isViewable, and a paused
     * state freezes the bar and enables selection.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler =
            new Signal.Handler<Operation<FolioDownloadProgress>>() {
                @Override
                public void onDispatch(Operation<FolioDownloadProgress> operation) {
                    if (operation.isDone()) {
                        if (operation.getState().equals(OperationState.FAILED)) {
                            postIfAttached(_disableProgressRunnable);
                            _selectionEnabled = true;
                            postIfAttached(_updateTitleAndDetailRunnable);
                        } else {
                            // the operation is done without failing, so the handler is no longer needed
                            operation.getStateChangeSignal().remove(_downloadStateChangeHandler);
                        }
                    } else {
                        if (operation.isActive()) {
                            postIfAttached(_showIndeterminateProgressRunnable);
                            _selectionEnabled = _folio.isViewable();
                        } else if (operation.isPaused()) {
                            postIfAttached(_disableProgressRunnable);
                            _selectionEnabled = true;
                        }
                        postIfAttached(_updateTitleAndDetailRunnable);
                    }
                }
            };

    /**
     * Runs when the archive operation is removed. It unsubscribes first, then hides the bar,
     * re-enables taps and refreshes the labels.
     */
    private final Signal.Handler<Operation<Void>> _archiveDoneHandler =
            new Signal.Handler<Operation<Void>>() {
                @Override
                public void onDispatch(Operation<Void> operation) {
                    operation.getRemovedSignal().remove(_archiveDoneHandler);

                    postIfAttached(_hideProgressRunnable);
                    _selectionEnabled = true;
                    postIfAttached(_updateTitleAndDetailRunnable);
                }
            };

    /**
     * Runs when the purchase operation is removed. Only a completed purchase goes on to the
     * metered-connection check and the download.
     */
    private final Signal.Handler<Operation<Void>> _purchaseDoneHandler =
            new Signal.Handler<Operation<Void>>() {
                @Override
                public void onDispatch(Operation<Void> operation) {
                    operation.getRemovedSignal().remove(_purchaseDoneHandler);
                    if (OperationState.COMPLETED.equals(operation.getState())) {
                        _alertUtils.warnUserIfMeteredConnectionBeforeDownload(_folioDownloadRunnable,
                                _clearDownloadQueueRunnable);
                    }
                }
            };

    /**
     * Runs when the download's removed signal fires. It refreshes the labels, re-enables taps,
     * logs any throwable and dismisses the downloading menu.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler =
            new Signal.Handler<Operation<FolioDownloadProgress>>() {
                @Override
                public void onDispatch(Operation<FolioDownloadProgress> operation) {
                    // a non-terminal failure keeps the progress bar and the handlers in place
                    if (operation.getState() == OperationState.FAILED && !operation.isFailureTerminal()) {
                        // The pending progress update is dropped so it cannot repaint the frozen
                        // grey bar with the blue determinate drawable.
                        removeCallbacks(_setProgressRunnable);
                        postIfAttached(_disableProgressRunnable);
                    } else {
                        // Any other outcome hides the bar and unsubscribes both the removal
                        // handler and the progress handler.
                        postIfAttached(_hideProgressRunnable);
                        operation.getRemovedSignal().remove(_downloadCompleteHandler);
                        operation.getProgressSignal().remove(_folioProgressHandler);
                    }

                    postIfAttached(_updateTitleAndDetailRunnable);
                    _selectionEnabled = true;

                    Throwable throwable = operation.getThrowable();
                    if (throwable != null)
                        DpsLog.e(DpsLogCategory.LIBRARY_VIEW, throwable);

                    // Dismiss the download popup menu, if it was created
                    postIfAttached(new Runnable() {
                        @Override
                        public void run() {
                            if (_menuForDownloading != null) {
                                _menuForDownloading.dismiss();
                            }
                        }
                    });
                }
            };

    /**
     * Accepts only the future this view is still waiting for; a future that clearPreview replaced
     * is ignored. The bitmap is retained before it is shown, and clearPreview's release balances
     * that retain.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler =
            new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
        @Override
        public void onDispatch(FolioPreviewProvider.RequestFuture future) {
            synchronized (_previewLoadLock) {
                if (future == _loadPreviewFuture) {
                    try {
                        // A failed or cancelled load throws from get(); the exception is logged
                        // and the cover stays empty.
                        _previewBitmap = _loadPreviewFuture.get();
                        if (_previewBitmap != null) {
                            _previewBitmap.retain();
                            attemptToUpdatePreview();
                        }
                    } catch (Exception e) {
                        // CONSIDER: would it be appropriate to show the user an error?
                        DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "Unable to retrieve preview image!");
                    }
                }

                // With the field cleared, onWindowFocusChanged and the network handler can start a
                // new load if no bitmap arrived.
                _loadPreviewFuture = null;
            }
        }
    };

    /**
     * On a connection, with nothing held or pending, requests the preview; otherwise it re-shows
     * any held bitmap, and attemptToUpdatePreview does nothing without one. Null network info is
     * ignored.
     */
    private final Signal.Handler<NetworkInfo> _networkChangedHandler = new Signal.Handler<NetworkInfo>() {
        @Override
        public void onDispatch(NetworkInfo networkInfo) {
            if (networkInfo != null) {
                if (networkInfo.isConnected() && _previewBitmap == null && _loadPreviewFuture == null) {
                    loadPreview();
                } else {
                    attemptToUpdatePreview();
                }
            }
        }
    };

    /**
     * Decides what a tap does, checked in order: storage check, running download (resume or open),
     * installed folio (update prompt, direct update or open), downloadable folio (download),
     * purchasable folio (purchase).
     */
    private final OnClickListener _onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // errorIfStorageUnavailable shows the alert itself; a true result ends the tap here.
            if (!errorIfStorageUnavailable()) {
                final Operation currentOp = _folio.getCurrentStateChangingOperation();
                if (currentOp instanceof BaseFolioDownload) {
                    // A paused or failed download resumes after the metered-connection check; on
                    // the other choice the queue is trimmed instead. In both cases a viewable
                    // folio is then opened.
                    if (currentOp.getState() == OperationState.PAUSED
                            || currentOp.getState() == OperationState.FAILED) {
                        _alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
                            @Override
                            public void run() {
                                // The state is checked again because the operation may have moved
                                // on while the warning was shown.
                                if (currentOp instanceof BaseFolioDownload
                                        && (currentOp.getState() == OperationState.PAUSED || currentOp.getState() == OperationState.FAILED)) {
                                    currentOp.resume();
                                }
                                if (currentOp instanceof FolioDownload && _folio.isViewable()) {
                                    _folioOpenController.openFolio(_folio);
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                _downloadManager.clearDownloadQueueExceptTop();
                                if (currentOp instanceof FolioDownload && _folio.isViewable()) {
                                    _folioOpenController.openFolio(_folio);
                                }
                            }
                        });
                    } else {
                        if (currentOp instanceof FolioDownload && _folio.isViewable()) {
                            _folioOpenController.openFolio(_folio);
                        }
                    }
                } else if (_folio.isInstalled()) {
                    // PromptOnUpdatedFolios decides whether an update needs confirmation; a null
                    // setting counts as false, so the update then starts without a dialog.
                    Boolean value = _settingsService.getBoolean("PromptOnUpdatedFolios");
                    boolean showUpdateDialog = _folio.canUpdate() && _networkUtils.isOnline();
                    if (showUpdateDialog && value != null && value) {
                        AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
                        // Without a builder the tap does nothing, because the other branches are
                        // skipped.
                        if (builder != null) {
                            builder.setMessage(R.string.kStartUpdateMessage);
                            builder.setPositiveButton(R.string.kUpdateButtonTitle,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            _alertUtils.warnUserIfMeteredConnectionBeforeDownload(_folioUpdateRunnable,
                                                    _clearDownloadQueueRunnable);
                                        }
                                    });

                            builder.setNegativeButton(R.string.kOpenButtonTitle,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            _folioOpenController.openFolio(_folio);
                                        }
                                    });

                            // Dismissing the dialog, for example with Back, opens the installed
                            // version just as the negative button does.
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    _folioOpenController.openFolio(_folio);
                                }
                            });
                            builder.show();
                        }
                    } else if (showUpdateDialog) {
                        // no prompt wanted, update directly
                        _alertUtils.warnUserIfMeteredConnectionBeforeDownload(_folioUpdateRunnable,
                                _clearDownloadQueueRunnable);
                    } else {
                        // no update possible (none available or offline), open the installed folio
                        _folioOpenController.openFolio(_folio);
                    }
                } else if (_folio.canDownload()) {
                    _alertUtils.warnUserIfMeteredConnectionBeforeDownload(_folioDownloadRunnable,
                            _clearDownloadQueueRunnable);
                } else if (_folio.canPurchase()) {
                    // Purchasing casts the view's context to PurchasingActivity, so the tile must
                    // be inflated with such an activity for this branch to work.
                    _folio.purchase((PurchasingActivity) _context, _purchaseDoneHandler);
                }
            }
        }
    };

    /**
     * Chooses a menu by folio state: a running download gets the folio_item_popup menu and an
     * installed folio gets the delete_popup menu; in any other state no menu is shown.
     */
    private final OnClickListener _overflowButtonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupMenu popupMenu = null;
            final Operation currentStateChangingOperation = _folio.getCurrentStateChangingOperation();
            if (currentStateChangingOperation instanceof BaseFolioDownload) {
                if (_menuForDownloading == null) {
                    _menuForDownloading = new PopupMenu(_context, _overflowButton);
                    _menuForDownloading.inflate(R.menu.folio_item_popup);
                    _menuForDownloading.setOnMenuItemClickListener(CoverView.this);
                }
                popupMenu = _menuForDownloading;
            } else if (_folio != null && _folio.isInstalled()) {
                if (_menuForInstalled == null) {
                    _menuForInstalled = new PopupMenu(_context, _overflowButton);
                    _menuForInstalled.inflate(R.menu.delete_popup);
                    _menuForInstalled.setOnMenuItemClickListener(CoverView.this);
                }
                popupMenu = _menuForInstalled;
            } else if (currentStateChangingOperation instanceof BaseFolioDownload) {
                popupMenu = _menuForDownloading;
            }
            if (popupMenu != null) {
                popupMenu.show();
            }
        }
    };

    /**
     * Both constructors inject the services and read the styled attributes before onFinishInflate
     * runs.
     */
    public CoverView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    public CoverView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(context, attributeSet);
    }

    /**
     * Shows exact progress only strictly between 0 and 1000; at 0 (no bytes yet) or at 1000 the
     * bar spins instead. It switches to the blue drawable, replacing the grey one a pause may have
     * set.
     */
    private void setDeterminateProgress() {
        if (_folio != null) {
            final Operation currentOperation = _folio.getCurrentStateChangingOperation();
            if (currentOperation instanceof BaseFolioDownload) {
                final int progress = normalizeProgress((FolioDownloadProgress) currentOperation.getProgress());
                if (progress > 0 && progress < MAX_PROGRESS) {
                    _progressBar.setIndeterminate(false);
                    _progressBar.setProgressDrawable(_context.getResources().getDrawable(R.drawable.progressbar_blue));
                    _progressBar.setMax(MAX_PROGRESS);
                    _progressBar.setProgress(progress);
                } else {
                    _progressBar.setIndeterminate(true);
                }
            }
        }
    }

    /**
     * Checks the volume the folio is stored on or, when it has none, the currently selected
     * storage location. A missing or unwritable location shows kStorageUnavailable or
     * kStorageMissing respectively. It returns true only when the alert was actually shown, so
     * without an alert builder the tap goes ahead.
     */
    private boolean errorIfStorageUnavailable() {
        final String volumeId = _folio.getVolumeId();
        final StorageLocation location;
        final int stringId;

        if (volumeId != null) {
            location = _storageUtils.getLocation(volumeId);
            stringId = R.string.kStorageUnavailable;
        } else {
            location = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
            stringId = R.string.kStorageMissing;
        }

        if (location == null || !location.canWrite()) {
            AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
            if (builder != null) {
                builder.setMessage(stringId);
                builder.setNegativeButton(R.string.kOK, null);
                builder.show();
                return true;
            }
        }
        return false;
    }

    /**
     * Injection comes first, so every service field is set before onFinishInflate or any setFolio
     * call can use it.
     */
    private void init(Context context, AttributeSet attributeSet) {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        processAttributes(context, attributeSet);
    }

    private void processAttributes(Context context, AttributeSet attributeSet) {
        _context = context;

        final TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.CoverView);

        // Fall back to the default selection overlay
        final Resources resources = _context.getResources();
        _selector = resources.getDrawable(
                typedArray.getResourceId(0, R.drawable.selection_overlay));
        // The drawable has already been resolved, so the TypedArray can be recycled here.
        typedArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        // Registering this view as the callback lets the selector's state changes invalidate it;
        // verifyDrawable accepts the selector for the same reason.
        _selector.setCallback(this);

        _imageView = (ImageView) findViewById(R.id.cover_view_preview);
        _progressBar = (ProgressBar) findViewById(R.id.cover_view_progress);
        _title = (CoverTextView) findViewById(R.id.cover_view_title);
        _detail = (CoverTextView) findViewById(R.id.cover_view_detail);
        _overflowButton = (ImageButton) findViewById(R.id.cover_view_overflow);
        // The overflow button starts hidden until the label runnable decides whether it applies.
        _overflowButton.setVisibility(View.INVISIBLE);
        _stageBadgeView = (ImageView) findViewById(R.id.cover_view_stage_badge);
        _overflowButton.setOnClickListener(_overflowButtonOnClickListener);
    }

    /**
     * Scales the folio's wide dimension by the ratio of its narrow dimension to the cover width,
     * keeping the folio's aspect ratio. For example, a 768x1024 target at 300 px gives a ratio of
     * 2.56 and a height of (int)(1024 / 2.56) = 400. Without target dimensions it uses 16:9. The
     * caller must have bound a folio.
     */
    private int calculateCoverHeight() {
        final TargetDimension targetDimension = _folio.getTargetDimensions();

        int result;
        if (targetDimension != null) {
            final double ratio = targetDimension.narrowDimension / (double) _coverWidth;
            result = (int) (targetDimension.wideDimension / ratio);
        } else {
            result = (int) (_coverWidth * WIDESCREEN_RATIO);
        }

        return result;
    }

    /**
     * An unchanged width does nothing. Otherwise the height is recomputed and, with a folio bound,
     * the old preview is dropped and one sized for the new width is requested. It shares the
     * monitor with setFolio and rebindFolio.
     */
    public synchronized void setCoverWidth(int width) {
        if (_coverWidth != width) {
            _coverWidth = width;

            if (_folio != null) {
                _coverHeight = calculateCoverHeight();

                clearPreview();
                loadPreview();
            } else {
                _coverHeight = (int) (width * TALL_TABLET_RATIO);
            }
        }
    }

    public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator) {
        _loadPriorityGenerator = loadPriorityGenerator;
    }

    /**
     * Passing the folio already bound does nothing, and rebindFolio nulls _folio first to force a
     * full rebind. A new folio is unhooked from the old one's handlers, its visibility is posted,
     * handlers are attached for any current operation, the progress state and selection flag are
     * chosen, a label refresh is queued and the preview load restarts.
     */
    public synchronized void setFolio(Folio folio) {
        // Only do stuff if we're dealing with a new folio object
        if (folio != _folio) {
            cleanUpRunnablesAndHandlers();
            // A fresh bind supersedes any rebind pending from a detach.
            _rebindOnAttach = false;
            _folio = folio;

            // If we're being reused, then we need to reset any visibility of elements to visible
            final int visibility = getVisibility();

            if (_folio == null) {
                // The visibility is posted when either the actual or the requested value differs,
                // for example on a reused tile that is still visible from its previous folio.
                if (visibility != View.INVISIBLE || _visibility != View.INVISIBLE) {
                    _visibility = View.INVISIBLE;
                    UiUtils.postVisibility(this, View.INVISIBLE);
                }

                clearPreview();
            } else {
                if (visibility != View.VISIBLE || _visibility != View.VISIBLE) {
                    _visibility = View.VISIBLE;
                    UiUtils.postVisibility(this, View.VISIBLE);
                }

                // The height can only be computed once a width is known; otherwise setCoverWidth
                // computes it later.
                if (_coverWidth != 0) {
                    _coverHeight = calculateCoverHeight();
                }

                if (folio.isStage()) {
                    UiUtils.postVisibility(_stageBadgeView, View.VISIBLE);
                } else {
                    UiUtils.postVisibility(_stageBadgeView, View.INVISIBLE);
                }

                invalidate();
                requestLayout();

                _folio.getChangedSignal().add(_changeHandler);

                // This allows us to bypass any selection states changes if the folio isn't accessible
                setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return !_selectionEnabled;
                    }
                });
                setOnClickListener(_onClickListener);

                final Operation currentOperation = _folio.getCurrentStateChangingOperation();
                if (currentOperation instanceof BaseFolioDownload) {
                    BaseFolioDownload operation = (BaseFolioDownload) currentOperation;
                    operation.getProgressSignal().add(_folioProgressHandler);
                    operation.getStateChangeSignal().add(_downloadStateChangeHandler);
                    operation.getRemovedSignal().add(_downloadCompleteHandler);

                    // An active download with byte progress gets a determinate bar and an active
                    // one still preparing gets a spinner; any other state gets a frozen grey bar
                    // with selection enabled.
                    if (OperationState.ACTIVE.equals(operation.getState())) {
                        if (FolioDownloadProgress.State.DOWNLOADING.equals(operation.getProgress().getState())) {
                            DpsLog.d(DpsLogCategory.DOWNLOAD, "found downloading progress, so posting determinate");
                            postIfAttached(_showDeterminateProgressRunnable);   // will check for actual progress and show bar if possible
                        } else {
                            DpsLog.d(DpsLogCategory.DOWNLOAD, "found nondownloading progress [%s], so posting indeterminate",
                                    ((BaseFolioDownload)currentOperation).getProgress().getState());
                            postIfAttached(_showIndeterminateProgressRunnable);
                        }
                        _selectionEnabled = _folio.isViewable();
                    } else {
                        postIfAttached(_disableProgressRunnable);
                        _selectionEnabled = true;
                    }
                } else if (currentOperation instanceof FolioArchive) {
                    ((FolioArchive) currentOperation).getRemovedSignal().add(_archiveDoneHandler);
                    postIfAttached(_showIndeterminateProgressRunnable);
                    // An archive in progress blocks taps until _archiveDoneHandler re-enables
                    // them.
                    _selectionEnabled = false;
                } else {
                    postIfAttached(_hideProgressRunnable);
                    _selectionEnabled = true;
                }

                // Initialize text
                postIfAttached(_updateTitleAndDetailRunnable);

                // Clear and reload all preview items
                clearPreview();
                // Loading waits for a width; setCoverWidth starts the load once one is set.
                if (_coverWidth > 0) {
                    loadPreview();
                }
            }
        }
    }

    /**
     * Posts immediately while the view is attached; otherwise the runnable is queued for
     * onAttachedToWindow to post. The same runnable can be queued more than once.
     */
    private void postIfAttached(Runnable runnable) {
        synchronized (_attachLock) {
            if (_isAttached) {
                post(runnable);
            } else {
                _postQueue.add(runnable);
            }
        }
    }

    /**
     * Unhooks the handlers attached to the bound folio and its current operation and removes the
     * click and touch listeners. Only the progress and label runnables are removed from the view's
     * handler; entries already in _postQueue remain.
     */
    private void cleanUpRunnablesAndHandlers() {
        if (_folio != null) {
            _folio.getChangedSignal().remove(_changeHandler);

            final Operation currentOperation = _folio.getCurrentStateChangingOperation();
            if (currentOperation instanceof BaseFolioDownload) {
                ((BaseFolioDownload) currentOperation).getRemovedSignal().remove(_downloadCompleteHandler);
                ((BaseFolioDownload) currentOperation).getProgressSignal().remove(_folioProgressHandler);
                ((BaseFolioDownload) currentOperation).getStateChangeSignal().remove(_downloadStateChangeHandler);
            } else if (currentOperation instanceof FolioArchive) {
                ((FolioArchive) currentOperation).getRemovedSignal().remove(_archiveDoneHandler);
            }

            setOnTouchListener(null);
            setOnClickListener(null);
        }

        removeCallbacks(_setProgressRunnable);
        removeCallbacks(_updateTitleAndDetailRunnable);
    }

    /**
     * Get a description of this cover view for use as the accessibility content description.
     */
    @Override
    public String getContentDescription() {
        String description = "";

        if (_folio != null) {
            String[] pieces = {_folio.getMagazineTitle(), _folio.getFolioNumber(), getDetailString()};
            for (String piece : pieces) {
                if (!Strings.isNullOrEmpty(piece)) {
                    if (!description.isEmpty()) {
                        description += " ";
                    }

                    description += piece;
                }
            }
        }

        return description;
    }

    /**
     * Returns the status shown under the title: the download or archive state, update
     * availability, or for a folio not installed Free, Subscribers or its price. It is null when
     * no case applies, for example an installed folio without an update or a download in a state
     * such as completed.
     */
    private String getDetailString() {
        String detailString = null;

        if (_folio != null) {
            final Operation currentOperation = _folio.getCurrentStateChangingOperation();
            Resources res = getContext().getResources();
            if (currentOperation instanceof BaseFolioDownload) {
                if (currentOperation.isActive()
                        || currentOperation.getState() == OperationState.INITIALIZED) {
                    detailString = res.getString(R.string.downloading);
                } else if (currentOperation.isPaused()
                        || currentOperation.getState() == OperationState.FAILED) {
                    detailString = res.getString(R.string.paused);
                }
            } else if (currentOperation instanceof FolioArchive) {
                detailString = res.getString(R.string.archiving);
            } else if (_folio.isInstalled()) {
                if (_folio.canUpdate()) {
                    detailString = res.getString(R.string.updateAvailable);
                } // no else since any installed folio that cannot update has no description
            } else {
                if (_folio.isFree()) {
                    detailString = res.getString(R.string.free);
                } else if (!Strings.isNullOrEmpty(_folio.getEntitlementType())) {
                    detailString = res.getString(R.string.subscribers);
                } else {
                    detailString = _folio.getPrice();
                }
            }
        }

        return detailString;
    }

    /**
     * Scales in double arithmetic; for example, 1,234 of 10,000 bytes gives (int)(0.1234 * 1000) =
     * 123. With a total of 0 bytes the division yields NaN or infinity, which the cast turns into
     * 0 or Integer.MAX_VALUE.
     */
    private int normalizeProgress(FolioDownloadProgress progress) {
        final double total = progress.getTotalBytes();
        return (int) ((progress.getBytesDownloaded() / total) * MAX_PROGRESS);
    }

    /**
     * Posts a new display task only when a folio, a retained bitmap and a window are all present;
     * otherwise the bitmap waits for attach, focus or a network change to call this again.
     */
    private void attemptToUpdatePreview() {
        synchronized (_previewLoadLock) {
            if (_folio != null && _previewBitmap != null && _isAttached) {
                _updatePreviewTask = createUpdatePreviewTask();
                post(_updatePreviewTask);
            }
        }
    }

    /**
     * The FutureTask lets clearPreview cancel the display if it has not run yet, and the run
     * re-checks the bitmap and attachment because either can change before the post executes.
     */
    private FutureTask<Void> createUpdatePreviewTask() {
        return new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                synchronized (_previewLoadLock) {
                    if (_previewBitmap != null && _isAttached) {
                        final BitmapDrawable drawable = new BitmapDrawable(getResources(), _previewBitmap.getBitmap());

                        if (_imageView.getVisibility() != VISIBLE) {
                            _imageView.setVisibility(VISIBLE);
                        }

                        _imageView.setImageDrawable(drawable);
                    }
                }
            }
        }, null);
    }

    /**
     * Unsubscribes before cancelling the pending load so its done handler cannot store a bitmap,
     * removes any queued display task, releases the retained bitmap, and hides the image view
     * after leaving the lock.
     */
    private void clearPreview() {
        synchronized (_previewLoadLock) {
            if (_loadPreviewFuture != null) {
                _loadPreviewFuture.getDoneSignal().remove(_loadDoneHandler);
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Cover View] [%s] Cancelling task [%s].",
                        android.os.Process.myTid(), _loadPreviewFuture.getDescriptor(),
                        System.identityHashCode(_loadPreviewFuture));
                _loadPreviewFuture.cancel(true);

                _loadPreviewFuture = null;
            }

            if (_updatePreviewTask != null) {
                _updatePreviewTask.cancel(false);
                removeCallbacks(_updatePreviewTask);

                _updatePreviewTask = null;
            }

            if (_previewBitmap != null) {
                _previewBitmap.release();
                _previewBitmap = null;
            }
        }

        if (_imageView.getVisibility() != INVISIBLE) {
            _imageView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Always requests the portrait preview at the current cover width, subscribing before submit
     * so an early completion still reaches the handler. It overwrites _loadPreviewFuture without
     * cancelling it, so every caller either clears the preview first or checks that no request is
     * pending.
     */
    private void loadPreview() {
        final Orientation orientation = Orientation.PORTRAIT; // TODO: Why is preview orientation always portrait?

        if (_folio != null) {
            synchronized (_previewLoadLock) {
                PreviewDescriptor desc = new PreviewDescriptor(_folio, orientation, _coverWidth);
                _loadPreviewFuture = _folioPreviewProvider.getPreviewFuture(desc, _loadPriorityGenerator.getNext());
                _loadPreviewFuture.getDoneSignal().add(_loadDoneHandler);
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Cover View] [%s] Requesting preview.",
                        android.os.Process.myTid(), _loadPreviewFuture.getDescriptor());

                _folioPreviewProvider.submit(_loadPreviewFuture);
            }
        }
    }

    /**
     * After a detach, binds the same folio again by nulling _folio so setFolio's identity check
     * passes. It does nothing when setFolio bound another folio in the meantime, because that call
     * cleared the flag.
     */
    private synchronized void rebindFolio() {
        final Folio folio = _folio;
        if (folio != null && _rebindOnAttach) {
            cleanUpRunnablesAndHandlers();
            _folio = null;
            setFolio(folio);
        }
    }

    /**
     * The flag is set before the flush, so runnables posted from here on go straight to post.
     * Queued ones are then posted in arrival order, the folio is rebound, the network watch is
     * restored and any held bitmap is shown.
     */
    @Override
    protected void onAttachedToWindow() {
        synchronized (_attachLock) {
            _isAttached = true;
        }

        super.onAttachedToWindow();

        while (_postQueue.size() > 0) {
            post(_postQueue.poll());
        }

        rebindFolio();
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

        attemptToUpdatePreview();
    }

    /**
     * Drops the preview and its bitmap, stops network updates, unhooks the folio's handlers and
     * marks the folio for rebinding on the next attach; from here on postIfAttached queues instead
     * of posting.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        clearPreview();
        _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);

        synchronized (_attachLock) {
            cleanUpRunnablesAndHandlers();
            _rebindOnAttach = true;
            _isAttached = false;
        }
    }

    /**
     * On gaining focus, starts a load if nothing is held or pending, or re-shows a held bitmap;
     * losing focus does nothing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            if (_previewBitmap == null && _loadPreviewFuture == null) {
                loadPreview();
            } else {
                attemptToUpdatePreview();
            }
        }
    }

    private int getLabelSize() {
        return UiUtils.spToPx(_context.getResources().getDisplayMetrics(), FONT_HEIGHT);
    }

    /**
     * Positions come from _coverWidth, _coverHeight and the children's measured sizes, not from l,
     * t, r and b, so they depend on onMeasure having run.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        /* Layout children:
         * Image    - 0, 0, _coverWidth, _coverHeight
         * Progress - 0, _coverHeight - progress height, _coverWidth, _coverHeight
         * Badge    - bottom left corner of the image
         * Title    - vertically centered in the label (together with detail, if visible)
         * Detail   - below the title; right edge left of the overflow, if visible
         * Overflow - vertically centered in the label, at the right edge
         */

        final DisplayMetrics dm = _context.getResources().getDisplayMetrics();

        final int marginLeft;
        final int marginRight;

        _imageView.layout(0, 0, _coverWidth, _coverHeight);
        _progressBar.layout(0, _coverHeight - _progressBar.getMeasuredHeight(),
                _coverWidth, _coverHeight);

        final int badgeMarginLeft = UiUtils.dpToPx(dm, 3);
        final int bottom = UiUtils.dpToPx(dm, 2);
        _stageBadgeView.layout(badgeMarginLeft, _coverHeight
                - _stageBadgeView.getMeasuredHeight() - bottom,
                badgeMarginLeft + _stageBadgeView.getMeasuredWidth(), _coverHeight
                - bottom);

        final int labelSize = getLabelSize();

        // Title and detail are centred as one block in the label strip; for example, a 70 px strip
        // with a 30 px title and a 20 px detail puts the title (70 - 30 - 20) / 2 = 10 px below
        // the image.
        final int titleTop;
        if (_detail.getVisibility() == VISIBLE) {
            titleTop = (labelSize - _title.getMeasuredHeight()
                    - _detail.getMeasuredHeight()) / 2;
            marginLeft = UiUtils.dpToPx(dm, 5);

        } else {
            titleTop = (labelSize - _title.getMeasuredHeight()) / 2;
            marginLeft = UiUtils.dpToPx(dm, 6);
        }
        // The text stops where the overflow button begins when it is visible; otherwise it keeps
        // the left margin on the right as well.
        if (_overflowButton.getVisibility() == VISIBLE) {
            marginRight = _overflowButton.getMeasuredWidth();
        } else {
            marginRight = marginLeft;
        }

        _title.layout(marginLeft, _coverHeight + titleTop, _coverWidth - marginRight, _coverHeight
                + titleTop + _title.getMeasuredHeight());
        _detail.layout(marginLeft, _coverHeight + titleTop + _title.getMeasuredHeight(), _coverWidth
                - marginRight, _coverHeight + titleTop + _title.getMeasuredHeight()
                + _detail.getMeasuredHeight());

        final int overflowTop = (labelSize - _overflowButton.getMeasuredHeight()) / 2;

        _overflowButton.layout(_coverWidth - _overflowButton.getMeasuredWidth(), _coverHeight
                + overflowTop, _coverWidth, _coverHeight + overflowTop
                + _overflowButton.getMeasuredHeight());
    }

    /**
     * Measures to 0x0 with no folio or a hidden tile, so empty slots take no space. Otherwise the
     * label runnable runs synchronously first, because the detail and overflow visibility it sets
     * decide the margins used here. The total height is the image plus the label strip.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (_folio == null || _visibility != View.VISIBLE) {
            setMeasuredDimension(0, 0);
        } else {
            _updateTitleAndDetailRunnable.run(); // TODO - ugly!!! Call immediately to set things up properly, but this looks not very good.

            /*
             * Measure the children:
             * Image    - EXACTLY dimensions: _coverWidth, _coverHeight
             * Progress - EXACTLY width _coverWidth, unspecified height
             * Title    - EXACTLY width left of the overflow, unspecified height
             * Detail   - EXACTLY width left of the overflow, unspecified height
             * Overflow - unspecified
             * Badge    - EXACTLY 43dp x 42dp
             */

            final DisplayMetrics dm = _context.getResources().getDisplayMetrics();
            final int overflowMargin;
            final int labelSize = getLabelSize();

            int labelTextMargin;

            if (_detail.getVisibility() == VISIBLE) {
                labelTextMargin = UiUtils.dpToPx(dm, 5);
            } else {
                labelTextMargin = UiUtils.dpToPx(dm, 6);
            }

            if (_overflowButton.getVisibility() == VISIBLE) {
                overflowMargin = _overflowButton.getMeasuredWidth();
            } else {
                overflowMargin = labelTextMargin;
            }

            _imageView.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_coverHeight, MeasureSpec.EXACTLY));

            _progressBar.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            // Text width example: a 300 px cover with a 5 px margin and a 48 px overflow button
            // gives 300 - (5 + 48) = 247 px.
            _title.measure(
                    MeasureSpec.makeMeasureSpec(_coverWidth - (labelTextMargin + overflowMargin)
                            , MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,
                            MeasureSpec.UNSPECIFIED));
            _detail.measure(
                    MeasureSpec.makeMeasureSpec(_coverWidth - (labelTextMargin + overflowMargin),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            _overflowButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            _stageBadgeView
                    .measure(
                            MeasureSpec.makeMeasureSpec(UiUtils.dpToPx(dm, 43),
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(UiUtils.dpToPx(dm, 42),
                                    MeasureSpec.EXACTLY));

            setMeasuredDimension(_coverWidth, _coverHeight + labelSize);
        }
    }

    /**
     * When selection is disabled, a state that includes pressed never reaches the selector, so no
     * press highlight appears; every other state change still passes through.
     */
    @Override
    protected void drawableStateChanged() {
        final int[] drawableState = getDrawableState();

        // Don't allow press state to appear for items that can't be selected
        if (_selectionEnabled || !Ints.contains(drawableState, android.R.attr.state_pressed)) {
            _selector.setState(drawableState);
            UiUtils.postInvalidateWithCompatibility(this);
        }

        super.drawableStateChanged();
    }

    /**
     * Keeps the selector's bounds covering the whole view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        _selector.setBounds(0, 0, w, h);
    }

    /**
     * The selector is drawn after the children so the overlay sits on top of the image and labels.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        _selector.setBounds(0, 0, getWidth(), getHeight());
        _selector.draw(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        _selector.draw(canvas);
    }

    /**
     * Accepting the selector here lets its own invalidations redraw this view.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == _selector;
    }

    /**
     * Skips the selector's state transition together with the children's.
     */
    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        _selector.jumpToCurrentState();
    }

    /**
     * Handles both popup menus: delete archives the folio, cancel goes through the confirmation in
     * cancelDownload, and any other item is reported as not handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.delete_folio:
                _folio.archive();
                handled = true;
                break;
            case R.id.cancel_download:
                cancelDownload();
                handled = true;
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Pauses the operation at once, then asks for confirmation. The positive button informs the
     * media playback manager and cancels the folio's current operation, while the negative button
     * or dismissing the dialog resumes the operation only if it was active before the pause.
     */
    private void cancelDownload() {
        final Operation currentOperation = _folio.getCurrentStateChangingOperation();
        if (currentOperation == null) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, "Cannot show cancel dialog because the current operation is null");
        } else {
            // Captured before pause() changes the state, so a download that was already paused
            // stays paused when the user backs out.
            final boolean wasActive = currentOperation.getState() == OperationState.ACTIVE;
            currentOperation.pause();
            // The dialog uses the current activity rather than _context; when there is none, the
            // download stays paused and only an error is logged.
            Activity currentActivity = MainApplication.getCurrentActivity();
            if (currentActivity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setMessage(R.string.kSAreYouSureMessage);
                builder.setPositiveButton(R.string.kUpdateButtonTitle,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // tell the media playback manager, in case audio of that folio is playing
                                _mediaPlaybackManager.informOfDownloadCancellation(_folio);

                                // The operation is fetched again because the folio's current
                                // operation may have changed while the dialog was open.
                                Operation latestOperation = _folio.getCurrentStateChangingOperation();
                                if (latestOperation != null) {
                                    latestOperation.cancel();
                                }
                            }
                        });

                builder.setNegativeButton(R.string.kOpenButtonTitle,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Operation latestOperation = _folio.getCurrentStateChangingOperation();
                                if (latestOperation != null && wasActive)
                                    latestOperation.resume();
                            }
                        });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Operation latestOperation = _folio.getCurrentStateChangingOperation();
                        if (latestOperation != null && wasActive)
                            latestOperation.resume();
                    }
                });
                builder.show();
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show cancel dialog because the currentActivity is null");
            }
        }
    }
}
