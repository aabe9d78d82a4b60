/*
 * Downloads one folio as a pausable, cancellable operation. doWork checks the network and then
 * loops. On the first pass, preDownload runs in background tasks: it checks the download
 * allowance, the entitlement, the manifest, the metadata, the format version and free space. After
 * that, sections move from a priority queue into an active set that holds at most one section.
 * When both are empty, postDownload sends the completion nonce. Each section operation reports
 * through signal handlers, which add its byte deltas to this progress and wake the loop through
 * _workLock. The queue and the active set are serialized into a string column, saved through an
 * ORMLite Dao on the executor, and restored lazily on first access.
 */
package com.brironix.subaru.drive.android.library.operation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.brironix.subaru.drive.android.LibraryActivity;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.ViewerException;
import com.brironix.subaru.drive.android.ViewerExceptionCode;
import com.brironix.subaru.drive.android.analytics.TrackerService;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.distribution.DistributionService;
import com.brironix.subaru.drive.android.distribution.EntitlementVerificationResponse;
import com.brironix.subaru.drive.android.foliomodel.parser.FolioXmlReader;
import com.brironix.subaru.drive.android.image.BitmapFactory;
import com.brironix.subaru.drive.android.library.operation.exceptions.FolioDownloadException;
import com.brironix.subaru.drive.android.library.operation.exceptions.ManifestRetrievalFailedException;
import com.brironix.subaru.drive.android.library.operation.exceptions.MetadataRetrievalFailedException;
import com.brironix.subaru.drive.android.library.operation.exceptions.NetworkUnavailableException;
import com.brironix.subaru.drive.android.library.operation.exceptions.OperationException;
import com.brironix.subaru.drive.android.library.operation.exceptions.SectionDownloadException;
import com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider;
import com.brironix.subaru.drive.android.logging.LoggingService;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.Section;
import com.brironix.subaru.drive.android.model.vo.FolioDescriptor;
import com.brironix.subaru.drive.android.persistence.Persistable;
import com.brironix.subaru.drive.android.persistence.PersistenceManager;
import com.brironix.subaru.drive.android.persistence.PostConstruct;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.AlertUtils;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.NetworkUtils;
import com.brironix.subaru.drive.android.utils.NotificationHelper;
import com.brironix.subaru.drive.android.utils.PreferencesService;
import com.brironix.subaru.drive.android.utils.StorageLocation;
import com.brironix.subaru.drive.android.utils.StorageUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.utils.factories.StreamFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress> implements Persistable,
	PostConstruct
{
	@Inject
	OperationFactory _operationFactory;
	@Inject
	DistributionService _distributionService;
	@Inject
	DownloadManager _downloadManager;
	@Inject
	NotificationHelper _notificationHelper;

	/**
	 * Static, so it is set once for the whole class by the static injection rather than once per
	 * instance.
	 */
	@Inject
	static PersistenceManager _persistenceManager;
	@Inject
	PersistenceUtils _persistenceUtils;

	@Inject
	BitmapFactory _bitmapFactory;
	@Inject
	TrackerService _trackerService;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	AlertUtils _alertUtils;
	@Inject
	FileUtils _fileUtils;
	@Inject
	SettingsService _settingsService;
	@Inject
	StreamFactory _streamFactory;
	@Inject
	FolioXmlReader _folioXmlReader;
	@Inject
	StorageUtils _storageUtils;
	@Inject
	LoggingService _loggingService;
	@Inject
	PreferencesService _preferencesService;
	@Inject
	FolioPreviewProvider _folioPreviewProvider;

	/**
	 * Stored as a foreign-key column, so after loading from the database this may hold only the
	 * id. _getFolio replaces it with the full row on first access.
	 */
	@DatabaseField(columnName = "folioId", foreign = true)
	private Folio _folio;

	/**
	 * Guards the one-time restore of the queue and the active set from _serializedPersistenceData.
	 * Only loadSerializedPersistenceData sets it.
	 */
	private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
	/**
	 * Ordered by the natural ordering of Section. processQueue polls it one section at a time.
	 */
	private final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<Section>();
	/**
	 * Capacity of one, so at most one section downloads at a time. processQueue pulls from the
	 * queue only while this is empty.
	 */
	private final Collection<Section> _activeSections = new ArrayBlockingQueue<Section>(1);
	/**
	 * False for an instance loaded from the database until _getFolio reloads the folio. setFolio
	 * marks it true.
	 */
	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
	/**
	 * Last progress seen for each section operation. _progressHandler uses it to turn each
	 * cumulative report into a byte delta.
	 */
	private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress = new ConcurrentHashMap<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress>();

	/**
	 * Set by the section-done handler or the network handler, and cleared by resume. While it is
	 * non-null, checkForFailure pauses and rethrows it, and pause skips trackPaused. It is stored
	 * serialized with the row.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Throwable _executionException = null;

	/**
	 * Monitor the doWork loop waits on. cancel and doMoreWork notify it.
	 */
	private final Object _workLock = new Object();
	/**
	 * Serializes the Dao writes, so a createOrUpdate and a delete for this row never run at the
	 * same time on the executor.
	 */
	private final Object _persistenceLock = new Object();

	/**
	 * Once true, persist does nothing, so a persist call made after unpersist cannot create the
	 * row again.
	 */
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	// Serialized data of the section queue and the active sections
	@DatabaseField(columnName = "serializedPersistenceData")
	protected String _serializedPersistenceData;

	/**
	 * Entitlement result set by preDownload. postDownload reads its nonce, so postDownload depends
	 * on a successful preDownload.
	 */
	protected EntitlementVerificationResponse _er;
	/**
	 * Cleared by resume, so a resumed download repeats the whole preDownload phase.
	 */
	protected boolean _preDownloadComplete = false;

	/**
	 * Created by acquireWifiLock on each doWork run and released in that run's finally block.
	 */
	private WifiManager.WifiLock _wifiLock = null;

	/**
	 * Guards _executionException between the section-done handler and checkForFailure.
	 */
	private final Object _exceptionLock = new Object();

	public BaseFolioDownload()
	{
		super(true);
		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
	}

	/**
	 * If this download was cancelled, resets its folio and completes the operation in the background.
	 */
	@Override
	public void postConstruct()
	{
		super.postConstruct();

		// Only a download loaded in the CANCELLED state takes this path. The completion it
		// triggers calls unpersist, which removes its row from the database.
		if (getState().equals(OperationState.CANCELLED))
		{
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					// Runs on the executor, so the folio reload in _getFolio and the database work
					// stay off the calling thread.
					_getFolio().reset(_key);

					try
					{
						triggerCompletion(true);
					}
					catch (OperationException e)
					{
						DpsLog.e(DpsLogCategory.OPERATIONS, e);
					}
				}
			});
		}
	}

	/**
	 * Sets the owner of this download, the Folio.
	 */
	public void setFolio(Folio folio)
	{
		_folio = folio;
		// Marks the folio as loaded, so _getFolio skips its database reload.
		_haveLoadedFolio.set(true);
		setOwner(folio);
	}

	@Override
	public FolioDownloadProgress getProgress()
	{
		synchronized (_progressLock)
		{
			// Progress is built lazily on the first read, because it depends on the folio and on
			// the restored active sections.
			if (super.getProgress() == null)
			{
				resetProgress();
			}

			return (FolioDownloadProgress) super.getProgress();
		}
	}

	// This method does the actual download work.
	@Override
	public void doWork() throws Throwable
	{
		try
		{
			_downloadManager.monitor(this);

			synchronized (_isFailureTerminalLock)
			{
				// Reset on every run. While it is false, a FAILED result keeps this download's row
				// in the database (see triggerCompletion).
				_isFailureTerminal = false;
			}

			acquireWifiLock();

			_networkUtils.monitorNetworkState();
			// The handler is removed in the finally block, so it stays attached only while this
			// run is in progress.
			_networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

			// If the network isn't available, we have a problem.
			if (!_networkUtils.isOnline())
			{
				throw new NetworkUnavailableException();
			}

			if (_getFolio() == null)
			{
				throw new IllegalStateException("setFolio was never called for FolioDownload");
			}

			// Double check and make sure we don't try to download *too* new a folio
			if (!_getFolio().isCompatible())
			{
				throw new FolioDownloadException(
					ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED,
					"Attempting to downlaod a " + _getFolio() + " that is newer (V" + _getFolio().getTargetViewerVersion()
						+ ") than this viewer (V" + MainApplication.VIEWER_VERSION + ") supports.");
			}

			// Queues a save of this download before any folio fields change.
			persist();

			checkForInterruption(false);

			_getFolio().setInstalledVersion(_key, _getFolio().getCurrentServerVersion());
			// An existing volume id is kept. Only a folio with no volume id gets the storage
			// location that is currently selected.
			if (_getFolio().getVolumeId() == null)
			{
				_getFolio().setVolumeId(_key, _storageUtils.getSelectedLocationVolumeId());
				DpsLog.d(DpsLogCategory.DOWNLOAD, "Setting volume id '%s' on folio", _getFolio().getVolumeId());
			}
			else
			{
				DpsLog.d(DpsLogCategory.DOWNLOAD, "Using existing volume id '%s'", _getFolio().getVolumeId());
			}

			long startTime = System.currentTimeMillis();

			// Fills the queue with every section only when both collections are empty. A restored
			// queue or active section keeps only the remaining work.
			if (_getSectionQueue().isEmpty() && _getActiveSections().isEmpty())
			{
				_getSectionQueue().addAll(_getFolio().getSections().values());
			}

			// Each pass either retries preDownload or starts at most one section. It then waits
			// for a section-done, resume or cancel notification before checking for interruption
			// and failure.
			while (!_preDownloadComplete || _getSectionQueue().size() > 0 || _getActiveSections().size() > 0)
			{
				preDownloadIfNecessary();

				if (_preDownloadComplete)
				{
					try
					{
						processQueue();
					}
					catch (Operation.PausedException e)
					{
						// Paused; we wait at the end of the loop.
					}
				}

				synchronized (_workLock)
				{
					// Waits only while something can still wake it: a pending preDownload (woken
					// by resume) or an active section (woken by its done handler). Otherwise the
					// loop re-checks at once.
					if (!_preDownloadComplete || !_getActiveSections().isEmpty())
					{
						_workLock.wait();
					}
				}

				checkForInterruption();

				// Rethrows a section failure recorded by the done handler, after pausing.
				checkForFailure();
			}
			postDownload();

			DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms", _getFolio().getId(), System.currentTimeMillis()
				- startTime);
		}
		catch (Throwable t)
		{
			// Shows an alert for user-facing errors, then rethrows the original throwable to the
			// caller.
			handleDownloadException(t);

			throw t;
		}
		finally
		{
			// Runs on success and on failure, undoing the Wi-Fi lock and the network listener set
			// up at the start.
			releaseWifiLock();
			_networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
			_networkUtils.stopMonitoringNetworkState();
		}
	}

	private void preDownloadIfNecessary() throws FolioDownloadException, MetadataRetrievalFailedException,
		SectionDownloadException, InterruptedException, IOException
	{
		// Returns at once after a successful preDownload, so calling this on every loop pass costs
		// little.
		if (_preDownloadComplete)
		{
			return;
		}

		try
		{
			// A pause during this phase leaves _preDownloadComplete false, so the loop waits and
			// retries the whole phase after resume.
			preDownload();
		}
		catch (Operation.PausedException e1)
		{

		}
	}

	private void handleDownloadException(Throwable exception)
	{
		// Only a ViewerException with a user-facing message produces an alert; anything else is
		// left to the rethrow in doWork.
		if (!(exception instanceof ViewerException))
		{
			return;
		}

		final ViewerException viewerException = (ViewerException) exception;

		if (viewerException.getUserFacingErrorMessage() == null)
		{
			return;
		}

		try
		{
			Activity activity = MainApplication.getCurrentActivity();
			// Alerts appear only over the library screen, and not when that screen disables native
			// alerts.
			if (!(activity instanceof LibraryActivity))
			{
				return;
			}
			if (!((LibraryActivity) activity).shouldDisableNativeAlert())
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						String message = viewerException.getUserFacingErrorMessage();
						try
						{
							AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
							if (builder != null)
							{
								builder.setMessage(message);

								builder.setNegativeButton(R.string.alert_pause_OK, null);

								AlertDialog dialog = builder.create();
								// Checked again on the UI thread, because the current activity may
								// have changed after the runnable was posted.
								if (MainApplication.getCurrentActivity() instanceof LibraryActivity)
								{
									dialog.show();
								}
							}
						}
						catch (Throwable throwable)
						{
						}
					}
				});
			}
		}
		catch (Throwable throwable)
		{

		}
	}

	///
	// Control operations
	///
	@Override
	public boolean cancel()
	{
		// Active section operations are cancelled only after the base cancel succeeds. The loop is
		// then woken so doWork sees the new state.
		if (super.cancel())
		{
			for (Section section : _getActiveSections())
			{
				Operation operation = section.getCurrentStateChangingOperation();

				if (operation != null)
				{
					operation.cancel();
				}
			}

			synchronized (_workLock)
			{
				_workLock.notifyAll();
			}

			return true;
		}
		return false;
	}

	@Override
	public boolean suspend()
	{
		boolean result = false;

		// Unlike cancel, suspend does not wake the work loop.
		if (super.suspend())
		{
			for (Section section : _getActiveSections())
			{
				Operation operation = section.getCurrentStateChangingOperation();

				if (operation != null)
				{
					operation.suspend();
				}
			}

			result = true;
		}

		return result;
	}

	// Pause the download if we're active, and the queue isn't already paused
	@Override
	public boolean pause()
	{
		// A pause caused by a recorded error, from the network handler or a failed section, is not
		// tracked as a user pause.
		if (_executionException == null)
		{
			trackPaused();
		}

		boolean pausedSuccessfully = false;
		if (super.pause())
		{

			DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections", getId(),
				_getActiveSections().size());

			for (Section section : _getActiveSections())
			{
				Operation operation = section.getCurrentStateChangingOperation();

				if (operation != null)
				{
					operation.pause();
				}
			}

			persistIfStarted();

			pausedSuccessfully = true;
		}

		return pausedSuccessfully;
	}

	// Resume the queue
	@Override
	public boolean resume()
	{
		// Clearing both fields first means the next loop pass reruns preDownload, and
		// checkForFailure no longer rethrows the old error.
		_preDownloadComplete = false;
		_executionException = null;

		if (super.resume())
		{
			DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections", getId(),
				_getActiveSections().size());

			// Progress shows QUOTA_PENDING until preDownload moves it to METADATA and then to
			// DOWNLOADING.
			updateProgress(getProgress().cloneForUpdate(null, null, null, null, null,
				FolioDownloadProgress.State.QUOTA_PENDING));
			persistIfStarted();

			// Wakes a doWork loop waiting on _workLock so that it retries preDownload.
			doMoreWork();

			return true;
		}

		return false;
	}

	public boolean addSection(Section section)
	{
		// Rejects sections that are not in this folio or that the subclass skips. An accepted
		// section adds its size to the requested total: 100 requested bytes plus a 40-byte section
		// gives 140.
		if (!_getFolio().getSections().values().contains(section) || !shouldDownloadSection(section))
		{
			return false;
		}

		boolean result;

		// Locks the queue, so a poll in processQueue cannot interleave with the add and the
		// progress update.
		synchronized (_getSectionQueue())
		{
			result = _getSectionQueue().add(section);

			updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() + section.getDownloadSize());

			persistIfStarted();
		}

		return result;
	}

	public void persist() throws SQLException
	{
		// After unpersist, saving stays disabled for good.
		if (_unpersisted.get())
		{
			return;
		}

		// Runs on the executor, so the caller never blocks on serialization or the database. The
		// collections are read when the task runs, not when persist is called.
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", getId(),
					_folio);
				// Serialize and store the section queue and the active sections.
				ArrayList<Collection<Section>> sectionCollections = new ArrayList<Collection<Section>>(2);
				// Index 0 is the queue and index 1 is the active set.
				// loadSerializedPersistenceData reads them back in this order.
				sectionCollections.add(0, _getSectionQueue());
				sectionCollections.add(1, _getActiveSections());

				try
				{
					// On an IOException the previous serialized string stays in place and is
					// written with the row.
					_serializedPersistenceData = _persistenceUtils
						.writeObjectCollectionsForPersistence(sectionCollections);
				}
				catch (IOException e)
				{
					DpsLog.e(DpsLogCategory.DOWNLOAD, e,
						"There was a problem serializing the Section collections for foliodownload [%s]",
						BaseFolioDownload.this);
				}
				synchronized (_persistenceLock)
				{
					try
					{
						// The Dao is typed by the subclass, so T must be the concrete class of
						// this object.
						getInternalDao().createOrUpdate((T) BaseFolioDownload.this);
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist FolioDownload");
					}
				}
			}
		});
	}

	public void unpersist() throws SQLException
	{
		// getAndSet makes the delete run at most once, even when several threads call this.
		if (_unpersisted.getAndSet(true))
		{
			return;
		}

		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (_persistenceLock)
				{
					try
					{
						getInternalDao().delete((T) BaseFolioDownload.this);
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist FolioDownload");
					}
				}
			}
		});
	}

	public Folio getFolio()
	{
		return _getFolio();
	}

	protected Folio _getFolio()
	{
		synchronized (_haveLoadedFolio)
		{
			// The flag is set before the query, so a failed query is not retried and the id-only
			// folio from the row is returned.
			if (!_haveLoadedFolio.getAndSet(true))
			{
				try
				{
					// _folio holds only the foreign id read from this row. setFolio replaces it
					// with the full folio and sets it as the owner.
					setFolio((Folio) Folio.getDao().queryForId(_folio.getLocalStorageId()));
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio
						.getLocalStorageId());
					return _folio;
				}
			}
		}

		return _folio;
	}

	@Override
	protected void cleanUp()
	{
		try
		{
			// Cleanup queues a save of the current queues, then calls reset on the folio.
			persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist BaseFolioDownload during cleanup");
		}

		_getFolio().reset(_key);
	}

	@Override
	protected void triggerCompletion(boolean forced) throws OperationException
	{
		super.triggerCompletion(forced);

		if (getState() == OperationState.CANCELLED)
		{

			trackCancel();
		}

		// Unless forced, a failed Download that isn't terminal stays in the Database.
		if (!forced && getState() == OperationState.FAILED && !isFailureTerminal())
		{
			return;
		}

		try
		{
			unpersist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
		}
	}

	/**
	 * Both accessors restore persisted sections on first use, so code should go through them
	 * rather than the fields when a download is loaded from the database.
	 */
	protected PriorityBlockingQueue<Section> _getSectionQueue()
	{
		// Make sure to load any serialized persistence data before returning
		// the queues.
		loadSerializedPersistenceData();

		return _sectionQueue;
	}

	protected Collection<Section> _getActiveSections()
	{
		// Make sure to load any serialized persistence data before returning
		// the active collection.
		loadSerializedPersistenceData();

		return _activeSections;
	}

	/**
	 * Loads any serialized data that was persisted into the given section
	 * queues.
	 */
	@SuppressWarnings("unchecked")
	private void loadSerializedPersistenceData()
	{
		synchronized (_haveLoadedQueues)
		{
			// Runs at most once per instance. The flag is set before reading, so a failed read is
			// not retried and the collections keep whatever was read.
			if (!_haveLoadedQueues.getAndSet(true))
			{
				try
				{
					if (_serializedPersistenceData != null && _serializedPersistenceData.length() > 0)
					{
						// Flag 0 is Base64.DEFAULT.
						byte[] readData = Base64.decode(_serializedPersistenceData, 0);

						// Parse the stored data and grab all of the stored
						// sections and stick them back in the queue.
						ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(readData));

						// Lets the reader look up each Section by its id through the Section Dao.
						Queryable<Section> sectionQueryable = new Queryable<Section>()
						{
							@Override
							public Section queryForId(String id) throws SQLException
							{
								return (Section) Section.getDao().queryForId(id);
							}
						};

						// Reads in the order persist wrote them, queue first. It fills the fields
						// directly, because the accessors would call back into this method.
						_persistenceUtils.readPersistedObjectCollection(objectInputStream, _sectionQueue,
							sectionQueryable);
						_persistenceUtils.readPersistedObjectCollection(objectInputStream, _activeSections,
							sectionQueryable);

						objectInputStream.close();
					}
				}
				catch (IOException err)
				{
					DpsLog.e(DpsLogCategory.DATABASE, err, "Unable to read persisted data for [%s]", this);
				}
				catch (SQLException err)
				{
					// SQL errors are logged as warnings and IO errors as errors. Either way the
					// download goes on with whatever was restored.
					DpsLog.w(DpsLogCategory.DATABASE, err, "Unable to read persisted data for [%s]", this);
				}
			}
		}
	}

	private void acquireWifiLock()
	{
		Context context = MainApplication.getAppContext();
		if (context == null)
		{
			return;
		}

		// A new lock is created on every call, and a new lock is not held, so acquire runs
		// whenever the service exists.
		WifiManager service = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (service == null)
		{
			return;
		}

		// WIFI_MODE_FULL keeps the Wi-Fi radio active for the download. The tag is the log
		// category name.
		_wifiLock = service.createWifiLock(WifiManager.WIFI_MODE_FULL, DpsLogCategory.DOWNLOAD.name());
		if (!_wifiLock.isHeld())
		{
			_wifiLock.acquire();
		}
	}

	private void releaseWifiLock()
	{
		// Null when no context or Wi-Fi service was available at acquire time.
		if (_wifiLock != null && _wifiLock.isHeld())
		{
			_wifiLock.release();
		}
	}

	@TargetApi(18)
	private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException,
		SectionDownloadException, Operation.PausedException, InterruptedException, IOException
	{
		checkForInterruption(true);

		// The allowance, entitlement, manifest and metadata tasks start together below. The format
		// and space check starts only after the entitlement has updated the folio.
		FutureTask<Boolean> downloadFolioComplete = new FutureTask<Boolean>(new Callable<Boolean>()
		{
			@Override
			public Boolean call() throws Exception
			{
				return _distributionService.verifyDownloadAllowed();
			}
		});

		FutureTask<EntitlementVerificationResponse> entitlementTask = new FutureTask<EntitlementVerificationResponse>(
			new Callable<EntitlementVerificationResponse>()
			{
				@Override
				public EntitlementVerificationResponse call() throws Exception
				{
					return _distributionService.verifyEntitlement(_getFolio());
				}
			});

		FutureTask<FolioDownloadException> checkFormatVersion = new FutureTask<FolioDownloadException>(
			new Callable<FolioDownloadException>()
			{
				@Override
				public FolioDownloadException call() throws Exception
				{
					// The format version is compared with the minimum this viewer can parse. The
					// folio fields checked here were updated from the entitlement's descriptor.
					if (_folio.getFormatVersion().compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0)
					{
						return new FolioDownloadException(
							ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED,
							"Attempting to download a " + _folio + "which format version (" + _folio.getFormatVersion()
								+ ") is smaller than the min version(" + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION
								+ ")");
					}

					StorageLocation location = _storageUtils.getLocation(_folio.getVolumeId());
					if (location == null || !location.canWrite())
					{
						return new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR,
							"External storage is not present! Cannot download content.");
					}

					// Free space is measured on the filesystem that holds the parent directory of
					// the folio root.
					StatFs stats = _fileUtils.createStatFs(_getFolio().getRoot().getParent());
					long freeBlocks, blockSize;
					// The long variants need API 18, which matches @TargetApi; older devices use
					// the int versions.
					if (Build.VERSION.SDK_INT < 18)
					{
						freeBlocks = stats.getAvailableBlocks();
						blockSize = stats.getBlockSize();
					}
					else
					{
						freeBlocks = stats.getAvailableBlocksLong();
						blockSize = stats.getBlockSizeLong();
					}
					// For example, 1000 free blocks of 4096 bytes give 4,096,000 bytes, and a
					// folio with a larger download size fails with NOT_ENOUGH_SPACE_TO_DOWNLOAD.
					long freeBytes = freeBlocks * blockSize;

					if (freeBytes < _getFolio().getDownloadSize())
					{
						return new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
							"There is not enough space to download " + _getFolio());
					}

					// Returns the exception instead of throwing it, so the caller can throw it
					// directly rather than unwrap an ExecutionException.
					return null;
				}
			});

		FutureTask<FolioDescriptor> retrieveManifest = getManifestFuture();
		FutureTask<FolioDescriptor> retrieveMetadata = getMetadataFuture();

		// Time to start doing real work.
		_executor.execute(entitlementTask);
		_executor.execute(downloadFolioComplete);
		_executor.execute(retrieveManifest);
		_executor.execute(retrieveMetadata);

		try
		{
			Boolean allowed;

			// Results are taken in a fixed order with an interruption check after each, so a pause
			// or cancel is noticed between the blocking waits.
			allowed = downloadFolioComplete.get();

			if (!allowed)
			{
				throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED,
					"It appears that this publisher account has run out of downloads.");
			}

			checkForInterruption(true);

			_er = entitlementTask.get();

			checkForInterruption(true);

			if (_er == null)
			{
				throw new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED,
					"The entitlement provided for the " + _getFolio() + " does not appear to be valid");
			}

			// Applies the entitlement's descriptor before the format check, which reads the
			// folio's format version and volume.
			_getFolio().updateWith(_key, _er.folioDescriptor);

			_executor.execute(checkFormatVersion);

			checkForInterruption(true);

			FolioDownloadException exception = checkFormatVersion.get();
			if (exception != null)
			{
				throw exception;
			}

			checkForInterruption(true);

			// Sums the sizes of the queued sections: queued sections of 30 and 70 bytes give 100.
			// The sum becomes the requested total only if none was set, for example by addSection.
			long requestedBytes = 0;
			Iterator<Section> i = _getSectionQueue().iterator();

			while (i.hasNext())
			{
				Section section = i.next();

				requestedBytes += section.getDownloadSize();
			}

			updateProgress(getProgress().cloneForUpdate(_getFolio().getDownloadSize(),
				getProgress().getTotalRequestedBytes() > 0 ? null : requestedBytes, null, null, null,
				FolioDownloadProgress.State.METADATA));

			trackStartResume();

			// Waits for the manifest task started earlier. A null result is tracked and thrown as
			// a retrieval failure.
			FolioDescriptor manifestData = retrieveManifest.get();

			checkForInterruption(true);

			if (manifestData != null)
			{
				_getFolio().updateWith(_key, manifestData);
			}
			else
			{
				ManifestRetrievalFailedException manifestException = new ManifestRetrievalFailedException(
					ViewerExceptionCode.UNKNOWN_ERROR);

				trackFailure(manifestException);

				throw manifestException;
			}

			checkForInterruption(true);

			FolioDescriptor metadata = retrieveMetadata.get();
			checkForInterruption(true);

			if (metadata != null)
			{
				_getFolio().updateWith(_key, metadata);
			}
			else
			{
				MetadataRetrievalFailedException metadataException = new MetadataRetrievalFailedException(
					ViewerExceptionCode.UNKNOWN_ERROR);

				trackFailure(metadataException);

				throw metadataException;
			}
		}
		catch (ExecutionException e)
		{
			// Only these three causes abort preDownload. Any other task failure is logged, and the
			// method goes on to mark the pre-download complete.
			Throwable cause = e.getCause();

			if (cause instanceof IllegalArgumentException)
			{
				trackFailure(cause);
				throw (IllegalArgumentException) cause;
			}
			else if (cause instanceof ManifestRetrievalFailedException)
			{
				trackFailure(cause);
				throw (ManifestRetrievalFailedException) cause;
			}
			else if (cause instanceof MetadataRetrievalFailedException)
			{
				trackFailure(cause);
				throw (MetadataRetrievalFailedException) cause;
			}
			else
			{
				// Log unexpected exceptions but attempt to proceed anyway
				DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Caught unexpected pre-download exception");
			}
		}

		checkForInterruption(true);

		// Saves the updated folio in the background, so this thread does not wait on the database.
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					_getFolio().persist();
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
				}
			}
		});
		preDownloadExtra();
	}

	/**
	 * Subclasses may override this to add steps. An override must still set _preDownloadComplete,
	 * or the doWork loop never starts sections.
	 */
	protected void preDownloadExtra()
	{
		updateProgressState(FolioDownloadProgress.State.DOWNLOADING);

		_preDownloadComplete = true;
	}

	private FutureTask<FolioDescriptor> getManifestFuture() throws ManifestRetrievalFailedException
	{
		return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>()
		{
			@Override
			public FolioDescriptor call() throws Exception
			{
				return _distributionService.retrieveManifest(_folio);
			}
		});
	}

	private FutureTask<FolioDescriptor> getMetadataFuture() throws MetadataRetrievalFailedException
	{
		return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>()
		{
			@Override
			public FolioDescriptor call() throws Exception
			{
				return _distributionService.retrieveMetadata(_folio);
			}
		});
	}

	protected void postDownload() throws FolioDownloadException
	{
		updateProgressState(FolioDownloadProgress.State.NONCE);

		// Uses the nonce from the entitlement response obtained in preDownload.
		if (!_distributionService.sendDownloadComplete(_getFolio(), _er.downloadCompleteNonce))
		{
			throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED,
				"Failed to send download complete");
		}

		updateProgressState(FolioDownloadProgress.State.COMPLETED);

		trackComplete();

		// The folio is marked installed and viewable only after the server has accepted the
		// completion.
		_getFolio().setInstalled(_key, true);
		_getFolio().setViewable(_key, true);
	}

	// Called from doWork; starts or resumes sections until one is active.
	private void processQueue() throws InterruptedException
	{
		checkForInterruption(true);

		// Serializes concurrent processQueue calls on this instance.
		synchronized (this)
		{
			// If there are active sections, resume / start them.
			if (!_getActiveSections().isEmpty())
			{
				// For each active section: one with no operation gets a new download, a stopped
				// one is resumed, and a running one is only watched again.
				for (Section section : _getActiveSections())
				{
					Operation operation = section.getCurrentStateChangingOperation();
					if (operation == null)
					{
						downloadSection(section);
					}
					else
					{
						if (!operation.isActive())
						{
							watchOperation(section);

							operation.resume();
						}
						else
						{
							watchOperation(section);
						}
					}
				}
			}

			// As long as we have no active sections, pull from the queue.
			while (_getActiveSections().size() < 1)
			{
				Section section;

				synchronized (_getSectionQueue())
				{
					section = _getSectionQueue().poll();
				}

				// An empty queue ends this pass. A section the subclass rejects is dropped, and
				// the next one is polled.
				if (section == null)
				{
					return;
				}
				else if (shouldDownloadSection(section))
				{
					// Add the section to the active list
					_getActiveSections().add(section);
					Operation operation = section.getCurrentStateChangingOperation();
					if (operation != null)
					{
						watchOperation(section);

						operation.resume();
					}
					else
					{
						downloadSection(section);
					}
				}
			}
		}

		// Saves the changed queues after every pass, outside the monitor.
		try
		{
			persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the queue changes for foliodownload [%s]",
				this);
		}
	}

	protected void watchOperation(Section section)
	{
		Operation operation = section.getCurrentStateChangingOperation();

		// Only BaseSectionDownload operations report back. Other operations are not watched, so
		// their end does not wake the work loop.
		if (operation instanceof BaseSectionDownload)
		{
			BaseSectionDownload sectionOperation = (BaseSectionDownload) operation;

			sectionOperation.getProgressSignal().add(_progressHandler);
			sectionOperation.getWorkDoneSignal().add(_doneHandler);
		}
	}

	// Starts downloading the given section.
	protected abstract void downloadSection(Section section);

	private Signal.Handler<NetworkInfo> _networkChangedHandler = new Signal.Handler<NetworkInfo>()
	{
		@Override
		public void onDispatch(NetworkInfo networkInfo)
		{
			// On a metered network without permission to download there,
			// simulate an IOException so that the download gets paused.
			if (_preferencesService.getBoolean(2131296257, false)
				|| !_networkUtils.isNetworkMetered())
			{
				return;
			}

			// Recording the exception makes checkForFailure rethrow it once the loop wakes, and it
			// stops pause from tracking a user pause.
			_executionException = new IOException("Mimicking legacy switch from mobile to wifi network");
			pause();
		}
	};

	/**
	 * Turns each section's cumulative progress into deltas: a section that reports 500 bytes after
	 * an earlier 300 adds 200 to the folio's downloaded bytes.
	 */
	private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>()
	{
		@Override
		public synchronized void onDispatch(Operation<BaseSectionDownload.Progress> sectionOperation)
		{
			BaseSectionDownload.Progress lastProgress = _operationProgress.get(sectionOperation);
			long lastBytesDownloaded = lastProgress == null ? 0 : lastProgress.getBytesDownloaded();
			long lastBytesExtracted = lastProgress == null ? 0 : lastProgress.getBytesExtracted();
			long lastBytesValidated = lastProgress == null ? 0 : lastProgress.getBytesValidated();
			long increasedBytesDownloaded = sectionOperation.getProgress().getBytesDownloaded() - lastBytesDownloaded;
			long increasedBytesExtracted = sectionOperation.getProgress().getBytesExtracted() - lastBytesExtracted;
			long increasedBytesValidated = sectionOperation.getProgress().getBytesValidated() - lastBytesValidated;

			FolioDownloadProgress updatedProgress = getProgress().cloneForUpdate(null, null,
				getProgress().getBytesDownloaded() + increasedBytesDownloaded,
				getProgress().getBytesExtracted() + increasedBytesExtracted,
				getProgress().getBytesValidated() + increasedBytesValidated, null);

			// The baseline is updated even while inactive, so the next delta starts from this
			// report.
			_operationProgress.put(sectionOperation, sectionOperation.getProgress().clone());

			// While the operation is not ACTIVE, the computed bytes are not added to the folio
			// progress.
			if (!OperationState.ACTIVE.equals(getState()))
			{
				return;
			}

			updateDownloadProgress(updatedProgress);
		}
	};

	// - Handler to determine completed/failed sections.
	private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>()
	{
		@Override
		public void onDispatch(Operation<BaseSectionDownload.Progress> sectionOperation)
		{
			synchronized (_exceptionLock)
			{
				if (sectionOperation.getThrowable() != null)
				{
					_executionException = sectionOperation.getThrowable();
				}
			}

			sectionOperation.getWorkDoneSignal().remove(_doneHandler);
			sectionOperation.getProgressSignal().remove(_progressHandler);

			// The section leaves the active set when no error is recorded or its failure is
			// terminal. Otherwise it stays active, and processQueue resumes its operation.
			if (sectionOperation.isFailureTerminal() || _executionException == null)
			{
				_getActiveSections().remove(((BaseSectionDownload) sectionOperation).getSection());
				_operationProgress.remove(sectionOperation);

				if (_executionException != null)
				{
					// We failed; put the section back into the queue
					_getSectionQueue().add((Section) sectionOperation.getOwner());
				}
			}

			onSectionDownloadDone(sectionOperation);

			// Wakes the doWork loop so it checks for failure and starts the next section.
			doMoreWork();
		}
	};

	protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> sectionOperation);

	private void doMoreWork()
	{
		synchronized (_workLock)
		{
			// doWork is the only method in this class that waits on this lock.
			_workLock.notify();
		}
	}

	/**
	 * Keeps the requested total and the state, and takes the total bytes and the three counters
	 * from the given progress.
	 */
	private void updateDownloadProgress(DownloadProgress downloadProgress)
	{
		synchronized (_progressLock)
		{
			updateProgress(getProgress().cloneForUpdate(downloadProgress.getTotalBytes(), null,
				downloadProgress.getBytesDownloaded(), downloadProgress.getBytesExtracted(),
				downloadProgress.getBytesValidated(), null));
		}
	}

	protected void updateProgressState(FolioDownloadProgress.State state)
	{
		synchronized (_progressLock)
		{
			updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, state));
		}
	}

	protected void updateRequestedBytesProgress(long bytesRequested)
	{
		synchronized (_progressLock)
		{
			updateProgress(getProgress().cloneForUpdate(null, bytesRequested, null, null, null, null));
		}
	}

	private void checkForFailure() throws Throwable
	{
		// A FAILED state while the loop is still running is treated as inconsistent and thrown.
		if (getState() == OperationState.FAILED)
		{
			throw new IllegalStateException("FolioDownload appears to have failed but the thread is still executing!");
		}

		synchronized (_exceptionLock)
		{
			if (_executionException != null)
			{
				// Pauses first so section operations stop and the queues are saved, then tracks
				// the recorded error and rethrows it out of doWork. pause skips trackPaused here
				// because the error is set.
				pause();

				trackRecoverableError(_executionException);

				throw _executionException;
			}
		}
	}

	private void resetProgress()
	{
		// Starts from the bytes of the active sections plus the full size of every installed
		// section that this operation does not download again.
		FolioDownloadProgress newProgress = new FolioDownloadProgress(_getFolio().getDownloadSize());
		long bytesDownloaded = 0;

		for (Section section : _getActiveSections())
		{
			// Links each restored section to this folio before its operation is read.
			section.associateFolio(_getFolio());

			Operation operation;

			if (section.getCurrentStateChangingOperation() instanceof BaseSectionDownload)
			{
				operation = section.getCurrentStateChangingOperation();
				BaseSectionDownload.Progress sectionProgress = ((BaseSectionDownload) operation).getProgress();

				bytesDownloaded += sectionProgress.getBytesDownloaded();
				// Seeds the delta baseline, so the next report from this section is not counted
				// twice.
				_operationProgress.put((Operation<BaseSectionDownload.Progress>) operation, sectionProgress);
			}
		}

		// For example, two skipped installed sections of 200 and 300 bytes plus 50 bytes done in
		// an active section start the progress at 550.
		for (Section section : _getFolio().getSections().values())
		{
			if (section.isInstalled() && !shouldDownloadSection(section))
			{
				bytesDownloaded += section.getDownloadSize();
			}
		}

		newProgress.setBytesDownloaded(bytesDownloaded);
		setProgress(newProgress);
	}

	protected void persistIfStarted()
	{
		// Before the start, no save is queued; the persist call in doWork writes the first row.
		if (_started.get())
		{
			try
			{
				persist();
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
			}
		}
	}

	/**
	 * addSection, processQueue and resetProgress use this to filter sections.
	 */
	protected abstract boolean shouldDownloadSection(Section section);

	public String getFolioName()
	{
		// For example, title X, product P and issue 5 give "X: P: 5".
		return _getFolio().getMagazineTitle() + ": " + _getFolio().getProductId() + ": " + _getFolio().getIssueId();
	}

	protected abstract void trackFailure(Throwable throwable);

	protected abstract void trackCancel();

	protected abstract void trackComplete();

	protected abstract void trackRecoverableError(Throwable throwable);

	protected abstract void trackPaused();

	protected abstract void trackPausedByAnotherDownload();

	protected abstract void trackStartResume();

	/**
	 * Must return the Dao for the concrete subclass, because persist and unpersist write this
	 * object through it.
	 */
	public abstract Dao<T, String> getInternalDao() throws SQLException;
}
