package com.brironix.subaru.drive.android.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.brironix.subaru.drive.android.ViewerExceptionCode;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.library.operation.exceptions.OperationException;
import com.brironix.subaru.drive.android.library.operation.exceptions.PartDownloadException;
import com.brironix.subaru.drive.android.library.operation.exceptions.SectionDownloadException;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Content;
import com.brironix.subaru.drive.android.model.FolioPart;
import com.brironix.subaru.drive.android.model.OtherFolioPart;
import com.brironix.subaru.drive.android.model.Section;
import com.brironix.subaru.drive.android.model.vo.DownloadPriority;
import com.brironix.subaru.drive.android.persistence.Persistable;
import com.brironix.subaru.drive.android.persistence.PersistenceManager;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.signal.collection.SignalingMap;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Base for a section download that runs up to NUM_SIMULTANEOUS_PART_DOWNLOADS part downloads at
 * once from a priority queue, counts repeated part failures and stores both queues in the database
 * so the download can be restored.
 */
@SuppressWarnings({"restriction", "unchecked"})
public abstract class BaseSectionDownload<T> extends Operation<BaseSectionDownload.Progress> implements Persistable {
	
	/**
	 * The number of PartDownloads that should be executed in parallel
	 */
	protected int NUM_SIMULTANEOUS_PART_DOWNLOADS = 4;

	
	//-------------------------------------------------------------------------
	//  Static
	//-------------------------------------------------------------------------
    @Inject
    static PersistenceManager _persistenceManager;

	
	//-------------------------------------------------------------------------
	//  Public API
	//-------------------------------------------------------------------------
	
	protected Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
		
		@Override
		public void onDispatch(Operation<com.brironix.subaru.drive.android.library.operation.PartDownload.Progress> message) {
			// Progress from parts is ignored unless this operation is active, so paused or
			// cancelled sections stop moving their totals.
			if(getState() == OperationState.ACTIVE) {
				synchronized(_progressLock) {
					updateProgress(getProgress().updateWith(message.getProgress()));
				}
			}
		}
	};
	
	/**
	 * A Handler for the Removed signal for PartDownloads.  Takes a failed PartDownload and uses it to evaluate how its failure
	 * should affect the SectionDownload as a whole
	 */
	protected Signal.Handler<Operation<PartDownload.Progress>> _partDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
		
		@Override
		public void onDispatch(final Operation<PartDownload.Progress> lastFailedOperation) {
			// Takes _workLock before _activeDownloads, the same order doWork and processQueue use,
			// so two threads cannot hold the locks in opposite order.
			synchronized(_workLock) {
				if(getState() == OperationState.CANCELLED) {
					// If we have been cancelled, remove the operation and be done with it
					synchronized(_activeDownloads){
						// When cancelled, the part is only dropped from the active set; the worker
						// is woken only if something was really removed, so that it sees the
						// active set empty and leaves its loop.
						if(_activeDownloads.remove(((PartDownload)lastFailedOperation).getPart())) {
							doMoreWork();
						}
					}
					return;
				}
				// The state is read before the handlers are detached because a suspended part must
				// stay in _activeDownloads so that it is resumed later.
				boolean wasSuspended = lastFailedOperation.getState().equals(OperationState.SUSPENDED);
				lastFailedOperation.getProgressSignal().remove(_partProgressHandler);
				lastFailedOperation.getRemovedSignal().remove(_partDoneHandler);
				FolioPart<?> missedPart = (FolioPart<?>)lastFailedOperation.getOwner();
				
				// A finished part that is not FAILED counts as a success and clears any failure
				// record, so a part that fails once and then succeeds never adds to section
				// failure.
				boolean failed = lastFailedOperation.getState() == OperationState.FAILED;
				// Once the prioritized article is done, restore the normal number of parallel downloads
				if(missedPart == _prioritizedArticle) {
					// Assumes the prioritized article was downloaded with a changed limit; once it
					// finishes the limit goes back to the default of 4.
					NUM_SIMULTANEOUS_PART_DOWNLOADS = 4;
				}
				// If we had failed to download a part, we should see if we should fail the whole SectionDownload operation
				if(failed) {
					// The first failure creates a record with numberOfFailures 1 and a second
					// failure raises it to 2, which is the threshold in sectionConsideredFailed.
					OperationFailure previousFailedPart = _failedParts.get(missedPart);
					if(previousFailedPart == null) {
						// If this is the first failure of the part, then there has not been a previous failed part so we should just track the last failure
						previousFailedPart = new OperationFailure();
						previousFailedPart.lastFailedOperation = lastFailedOperation;
						_failedParts.put(missedPart, previousFailedPart);
					} else {
						// If we've failed previously then we should overwrite the last failed operation and increment the number failures
						previousFailedPart.lastFailedOperation = lastFailedOperation;
						++previousFailedPart.numberOfFailures;
					}
				} else {
					_failedParts.remove(missedPart);
				}
				
				synchronized(_activeDownloads){
					// If we got here and we had failed to complete the part, re-add it to the download queue
					if(failed) {
						// A failed part goes back into the queue so it is retried; only the second
						// failure of the same part makes the whole section fail.
						_downloadQueue.add(missedPart);
					} else {
						DpsLog.d(DpsLogCategory.DOWNLOAD, "Part(%s) download completed." ,missedPart);
					}
					// Be done with this part download and give a kick to the worker to go look on the queue
					if (!wasSuspended && _activeDownloads.remove(missedPart)) {
						doMoreWork();
					}else{
						DpsLog.e(DpsLogCategory.DOWNLOAD, "PartDownload completed but was unable to be removed from activeDownload collection.");
					}
				}
			}
			
		// Before quitting, make sure we persist the _activeDownloads and _downloadQueue
			if (lastFailedOperation.getState() != OperationState.CANCELLED && lastFailedOperation.getState() != OperationState.SUSPENDED) {
				try {
					persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the sectiondownload [%s]",this);
				}
			}
			// Notify others that a part download has ended
			notifyOthersPartDone();
		}
	};

	
	//-------------------------------------------------------------------------
	//  State
	//-------------------------------------------------------------------------
	final private Object _persistenceLock = new Object();
	
	/**
	 * Keeps track of whether the Section has been loaded.  It will almost always be loaded
	 * but sometimes it is necessary to set the Section later
	 */
	protected AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
	
	/**
	 * Keeps track of whether the SectionDownload has been unpersisted.  This is to make sure that the 
	 * SectionDownload doesn't send its persistence data out to the database after it has been removed.
	 * This is particularly important in the case where a section completes before a prior persist() call
	 * has been processed by the background executor
	 */
	protected AtomicBoolean _unpersisted = new AtomicBoolean(false);

	// One failed part: its latest failed operation, whose throwable goes into the section error,
	// and how many times that part has failed, starting at 1.
	private class OperationFailure {
		public Operation<PartDownload.Progress> lastFailedOperation;
		public int numberOfFailures = 1;
	}
	
	/**
	 * A map from the FolioParts whose downloads have failed to the OperationFailure object
	 * containing the last failed operation, and the number of times that part has failed
	 */
	final private Map<FolioPart<?>,OperationFailure> _failedParts = new HashMap<FolioPart<?>,BaseSectionDownload<T>.OperationFailure>();
	
	@Inject FolioViewModel _folioViewModel;
	@DatabaseField(columnName = "sectionId", foreign = true) private Section _section;
	@Inject PersistenceUtils _persistenceUtils;
	@Inject OperationFactory _operationFactory;
	@Inject BackgroundExecutor _executor;
	@Inject SignalFactory _signalFactory;
	@DatabaseField(columnName = "serializedPersistenceData") protected String _serializedPersistenceData;
	
	/**
	 * The Article that will be downloaded first for prioritized pre-download.
	 */
	protected Article _prioritizedArticle = null;
	
	/**
	 * A super-comparator with the ability to compare FolioParts intelligently
	 */
	final private Comparator<FolioPart<?>> FolioPartComparator = new Comparator<FolioPart<?>>() {
		// Orders the queue so the head is taken first: the prioritized article, then higher
		// DownloadPriority ordinals, then OtherFolioParts, then articles by index. Nulls go last.
		@Override
		public int compare(FolioPart<?> lhs, FolioPart<?> rhs) {
			int result = 0;
			// If they are equal, this is easy.  If either is null, then that makes things easy too
			if(lhs == rhs) { result = 0; }
			else if(lhs == null) { result = 1;  }
			else if(rhs == null) { result = -1; }
			else if(lhs == _prioritizedArticle) { result = -1; }
			else if(rhs == _prioritizedArticle) { result = 1; }
			
			else {
				final DownloadPriority lhsPart = lhs.getDownloadPriority();
				final DownloadPriority rhsPart = rhs.getDownloadPriority();
				
				// First check to see if they DownloadPriorities match.  Higher priorities go first and lower priorities go last
				
				if(lhsPart.ordinal() > rhsPart.ordinal()) { result = -1; }
				else if(lhsPart.ordinal() < rhsPart.ordinal()) { result = 1; }
				else {
					// Now check to see if either is an OtherFolioPart but the other isn't
					
					if(lhs instanceof OtherFolioPart && !(rhs instanceof OtherFolioPart)) { 
						// Within the same priority, non-article parts that are OtherFolioParts go
						// before articles.
						result = -1; 
					} else if(!(lhs instanceof OtherFolioPart) && rhs instanceof OtherFolioPart) { 
						result = 1; 
					} else if(lhs instanceof OtherFolioPart && rhs instanceof OtherFolioPart) {
						// Two OtherFolioParts are considered equal
					} else {
						// Finally, we're back to normal article vs article comparisons.
						
						int prioritizeIndex = (_prioritizedArticle != null ? _prioritizedArticle.getIndex() : 0);
						// Parts that are not Articles get MAX_VALUE, so they sort as far after the
						// prioritized index as possible.
						int lhsIndex = lhs instanceof Article ? ((Article)lhs).getIndex() : Integer.MAX_VALUE;
						int rhsIndex = rhs instanceof Article ? ((Article)rhs).getIndex() : Integer.MAX_VALUE;
						
						// Articles at or after the prioritized index come first in rising order,
						// then earlier ones in falling order. With prioritized index 5 and indices
						// 2,4,5,7,9 the order is 5,7,9,4,2.
						if(lhsIndex == prioritizeIndex) { result = -1; }
						else if(rhsIndex == prioritizeIndex) { result = 1; }
						else if(lhsIndex >= prioritizeIndex && rhsIndex < prioritizeIndex) { result = -1; }
						else if(rhsIndex >= prioritizeIndex && lhsIndex < prioritizeIndex) { result = 1; }
						else if(lhsIndex > prioritizeIndex && rhsIndex > prioritizeIndex) {
							if(lhsIndex < rhsIndex) { result = -1; }
							else if(rhsIndex < lhsIndex) { result = 1; }
						} else if(lhsIndex < prioritizeIndex && rhsIndex < prioritizeIndex) {
							if(lhsIndex > rhsIndex) { result = -1; }
							else if(rhsIndex > lhsIndex) { result = 1; }
						}
					}
				}
			}
			
			return result;
		}
	};
	
	/**
	 * A flag to keep track of whether we've already loaded the queues from the persistent history.  Accesses to this
	 * should always be synchronized against itself
	 */
	private final AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
	
	/**
	 * The download queue which holds the FolioParts are waiting to be downloaded.  The priority queue helps us to have 
	 * prioritised downloading behavior.  The FoliiPartComparator should make the priority algorithm self-sustaining 
	 * even if some parts are removed or added asynchronously.  Accesses to this collection should be synchronised
	 * against the _activeDownloads collection. Also note that in order to remove from this collection, you're going to
	 * need to use the _getDownloadQueue() method to ensure that the collection has been loaded before deletion is requested.
	 */
	protected final PriorityQueue<FolioPart<?>> _downloadQueue = new PriorityQueue<FolioPart<?>>(100, FolioPartComparator);
	
	/**
	 * A collection of Download operations currently being executed in parallel by this thread.  This collection will have
	 * its maximum capacity set to prevent more than {@link this.NUM_SIMULTANEOUS_PART_DOWNLOADS} downloads being started.
	 * This collection's size cannot be guaranteed as against a worker-wide synchronization lock, _workLock.  Accesses to this
	 * collection should be synchronized against itself but should always be synchronized against _workLock first
	 */
	protected final Collection<FolioPart<?>> _activeDownloads = new ArrayBlockingQueue<FolioPart<?>>(NUM_SIMULTANEOUS_PART_DOWNLOADS);
	
	/**
	 * It's unfortunate that this synchronized lock is necessary, but it seems that many things can affect the size of, and the size dependencies
	 * of both _downloadQueue and _activeDownloads.  This synchronization lock keeps the two collections naive to eachother and is used a lot.
	 * This synchronized block should always be acquired before _activeDownloads
	 */
	private final Object _workLock = new Object();
	
	//-------------------------------------------------------------------------
	//  Initialization
	//-------------------------------------------------------------------------
	BaseSectionDownload() {
		// The true passed to super is part of the Operation contract. A section download can be
		// cancelled, paused and measured, and a failure is not final, so the section can be
		// resumed after it fails.
		super(true);
		
		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
		_isFailureTerminal = false;
	}
	
	//-------------------------------------------------------------------------
	//  Public API -- Operation Overrides
	//-------------------------------------------------------------------------
	/**
	 * Gets the progress and updates
	 */
	@Override
	public Progress getProgress() {
		synchronized(_progressLock) {
			// Progress is built lazily on first read from the section parts, and the section is
			// then attached to it.
			if(super.getProgress() == null) {
				
				// If this is being called for the first time, we should setup the progress object according to what
				// was found in the queues
				createQueuesAndProgress();
				// Lazy load and set the section in the progress
				((Progress)super.getProgress())._section = _getSection();
			}
			return ((Progress)super.getProgress());
		}
	}

	@Override
	public boolean pause() {
		boolean success = false;
		// Each active part is paused with the section. The queues are then saved only if the
		// operation has started.
		if(super.pause()) {
			DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] SectionDownload w/ id: %s, %d active part", getId(), _activeDownloads.size());
			synchronized(_activeDownloads) {
				for(FolioPart<?> part : _activeDownloads) {
					Operation<?> operation = part.getCurrentStateChangingOperation();
					if(operation != null) {
						operation.pause();
					}
				}
			}
			persistIfStarted();
			success = true;
		}
		return success;
	}

	@Override
	public boolean resume() {
		boolean success = false;
		if(super.resume()) {
			// clear any existing failed parts because the section offers a new chance for download
			_failedParts.clear();
			synchronized(_activeDownloads) {
				// Each active part is resumed, restarted when it has no operation, or dropped when
				// it is already installed. Handlers are attached again because _partDoneHandler
				// removes them.
				for(FolioPart<?> part : _getActiveDownloads()) {
					if(!part.isInstalled()) {
						Operation<?> operation = part.getCurrentStateChangingOperation();
						if(operation != null && !operation.isActive()) {
							watchOperation(operation);
							operation.resume();
						} else if(operation == null) {
							startDownload(part);
						} else {
							watchOperation(operation);
							operation.resume();
						}
						
					} else {
						// Removes from the collection while iterating over it; this is allowed
						// because ArrayBlockingQueue iterators are weakly consistent.
						_getActiveDownloads().remove(part);
					}
				}
			}

			persistIfStarted();
			doMoreWork();
			success = true;
		}
		return success;
	}

	@Override
	public boolean cancel() {
		boolean success = false;
		if(super.cancel()) {
			// Cancel each active part download
			synchronized(_activeDownloads) {
				DpsLog.d(DpsLogCategory.DOWNLOAD, "[CANCEL] SectionDownload w/ id: %s, %d active part", getId(), _activeDownloads.size());
				
				for(FolioPart<?> part : _activeDownloads) {
					Operation<?> operation = part.getCurrentStateChangingOperation();
					if(operation != null) {
						operation.cancel();
					}
				}
				success = true;
			}
		}
		
		return success;
	}

	@Override
	public boolean suspend() {
		boolean success = false;
		if(super.suspend()) {
			// Suspend each active part download
			synchronized(_activeDownloads) {
				DpsLog.d(DpsLogCategory.DOWNLOAD, "[SUSPEND] SectionDownload w/ id: %s, %d active part", getId(), _activeDownloads.size());
				
				for(FolioPart<?> part : _activeDownloads) {
					Operation<?> operation = part.getCurrentStateChangingOperation();
					if(operation != null) {
						operation.suspend();
					}
				}
				success = true;
			}
		}
		
		return success;
	}
	
	/**
	 * In this method should be called only by background threads.  This allows most other functionality to proceed
	 * in UI threads without denying them access to the class
	 */
	@Override
	public void doWork() throws Throwable {
		// The section must be set or restorable from the database before work starts.
		if(_getSection() == null) {
			throw new IllegalStateException("setSection was never called for SectionDownload");
		}
		// Both collections are empty on first run or after a restore that found no data, so they
		// are rebuilt from the section parts.
		if(_getDownloadQueue().size() == 0 && _activeDownloads.size() == 0)	{		
			createQueuesAndProgress();
		}
		
		preDownloadSection();
				
		// Keep on keepin on until we're done downloading parts.  Note: it is possible that the download queue
		// will be depleted for an indefinite time before it is re-populated.  Therefore, it is necessary
		// to use _activeDownloads to wait until everything is complete.
		while(true) {
			// The lock order _activeDownloads then _downloadQueue matches persist and
			// loadSerializedPersistenceData.
			synchronized(_activeDownloads) {
				synchronized(_downloadQueue) {
					if((_downloadQueue.size() == 0 && _activeDownloads.size() == 0)) {
						
						// All parts are done, so mark the section as installed
						_getSection().setInstalled(_key, true);
						break;
					}
				}
			}
			
			synchronized(_workLock) {
				// This magic method will start any downloads that can be executed
				processQueue();
				// If we've got active download tasks then we should wait here
				if(_getActiveDownloads().size() > 0) {
					// Waits until a part handler calls doMoreWork. The queue can be empty while
					// parts are still running, so the test checks both collections.
					_workLock.wait();
				}
			}
			// this method checks to see if this operation has been interrupted
			checkForInterruption();
			// this method checks to see if the operation is considered a failure yet
			checkForFailure();
		}
	}
	
	//-------------------------------------------------------------------------
	//  Public API -- SectionDownload specific methods
	//-------------------------------------------------------------------------

	/**
	 * Method to let child classes do other stuff before the section downloads.  Specifically, this is meant
	 * to be used to set the currently prioritized Article.
	 */
	protected abstract void preDownloadSection();
	
	// Marks the section as loaded so _getSection does not replace it with a copy from the
	// database.
	public void setSection(Section section) {
		_section = section;
		_haveLoadedSection.set(true);
		this.setOwner(section);
	}
	
	public Section getSection() {
		return _getSection();
	}
	
	// The write is done later on the executor and does nothing once unpersisted. It saves only
	// while parts remain, so a finished section is not written back.
	public void persist() throws SQLException {
		if(!_unpersisted.get()) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					synchronized(_activeDownloads) {
						synchronized(_downloadQueue){
							if(_getDownloadQueue().size() > 0 || _activeDownloads.size() > 0) {
								DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting PartDownload w/id: %s and section: %s", getId(), getSection());
								ArrayList<Collection<FolioPart<?>>> objectCollections = new ArrayList<Collection<FolioPart<?>>>(2);
								// Order matters: the queue is written at index 0 and the active
								// set at index 1, the same order loadSerializedPersistenceData
								// reads them back.
								objectCollections.add(0, _downloadQueue);
								objectCollections.add(1, _activeDownloads);
								try {
									_serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(objectCollections);
								} catch (IOException e) {
									DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the FolioPart collections for sectiondownload [%s]", BaseSectionDownload.this);
								} 
								synchronized (_persistenceLock) {
									try {
										// Waits for _persistenceLock so it cannot overlap with a
										// delete from unpersist.
										getInternalDao().createOrUpdate((T)BaseSectionDownload.this);
									} catch (SQLException e) {
										DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist SectionDownload.");
									}
								}
							} 
						}
					}
				}
			});
		}
	}
	
	
	public abstract Dao<T, String> getInternalDao() throws SQLException;
	
	/**
	 * Strategy for removing this SectionDownload from the database and from the PersistenceManager.  
	 * This should be called when the operation is complete and the owner needs to let it go
	 * @throws SQLException
	 */
	public void unpersist() throws SQLException {
		// getAndSet makes the delete happen only once, and it stops any later persist from writing
		// the row back.
		if(!_unpersisted.getAndSet(true)) {		
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					synchronized (_persistenceLock) {
						try {
							getInternalDao().delete((T)BaseSectionDownload.this);
						} catch (SQLException e) {
							DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist SectionDownload.");
						}
					}
				}
			});
		}
	}
	
	//-------------------------------------------------------------------------
	//  Private API
	//-------------------------------------------------------------------------	
	protected Section _getSection() {
		synchronized (_haveLoadedSection) {
			// The first call loads the section from the database by the id of the stored foreign
			// reference; that reference is assumed to be non-null.
			if(!_haveLoadedSection.getAndSet(true)) {
				try {
					setSection((Section)Section.getDao().queryForId(_section.getLocalStorageId()));
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD,"Database exception when getting section, sectionId = %s", _section.getLocalStorageId());
				}
			}
		}
		return _section;
	}
	
	/**
	 * This method performs the first-time setup of the download and active queues in order to set the 
	 * blocks of the download in the proper state and fills up the download queue with parts.  It 
	 * also initializes the Progress
	 */
	protected void createQueuesAndProgress() {
		// Sums the section size from all parts. Installed parts count in full, parts with a live
		// PartDownload count its progress, and other parts count the size of their temp file.
		long bytesDownloaded = 0l; 
		long bytesValidated = 0l;
		long bytesExtracted = 0l;
		long bytesTotal = 0l;

		SignalingMap partMap = getSection().getPartsMap();
		
		synchronized (_downloadQueue) {
			for(FolioPart<?> part : (Collection<FolioPart<?>>)partMap.values()) {
				bytesTotal += part.getDownloadSize();

				if(part.isInstalled()) {
					bytesDownloaded += part.getDownloadSize();
					bytesValidated += part.getDownloadSize();
					bytesExtracted += part.getDownloadSize();
				} else {
					// Parts with an installed version of -1 have no partial data, so their old
					// progress entry is removed.
					if(part.getInstalledVersion() > -1) {
						if(part.getCurrentStateChangingOperation() != null && part.getCurrentStateChangingOperation() instanceof PartDownload) {
							PartDownload partDownload = (PartDownload)part.getCurrentStateChangingOperation();
							PartDownload.Progress partDownloadProgress = partDownload.getProgress();
							bytesDownloaded += partDownloadProgress.getBytesDownloaded();
							bytesValidated += partDownloadProgress.getBytesValidated();
							bytesExtracted += partDownloadProgress.getBytesExtracted();
							// _partProgressMap is static and shared by every section download; it
							// is keyed by part content.
							Progress._partProgressMap.put(partDownloadProgress.getContent(), partDownloadProgress);
							// Now watch out for failures in the parts and update the main operation and its progress accordingly
							partDownload.getProgressSignal().add(_partProgressHandler);
							partDownload.getRemovedSignal().add(_partDoneHandler);
						} else {
							try {
								if(part.getSection() != _getSection()) {
									part.associateSection(_getSection(),true);
								}
								long length = part.getTempFile(_key).length();
								bytesDownloaded += length;
								PartDownload.Progress progress = new PartDownload.Progress(part);
								progress._bytesDownloaded = length;
								Progress._partProgressMap.put(part, progress);
							} catch(Exception e) {
								DpsLog.e(DpsLogCategory.DOWNLOAD, e);
							}
						}
					} else {
						Progress._partProgressMap.remove(part);
					}
					// Adds only parts not already queued or active, so a restored queue is not
					// duplicated.
					if(!_getDownloadQueue().contains(part) && !_activeDownloads.contains(part)) {
						_getDownloadQueue().add(part);
					}
				}
			}
		}
		
		Progress progress = new Progress(_getSection(),bytesTotal);
		progress._bytesDownloaded = bytesDownloaded;
		progress._bytesValidated = bytesValidated;
		progress._bytesExtracted = bytesExtracted;
		updateProgress(progress);
	}

	/**
	 * Marks the section as being not installed and invalid
	 */
	@Override
	protected void cleanUp() {
		// Sets the installed version to -1, which marks the section as not installed.
		_getSection().setInstalledVersion(_key,-1);
	}
	
	/**
	 * Triggers completion of the SectionDownload operation.  This method also removes traces of the SectionDownload
	 * from the database and from the PersistenceManager, so that the Operation is not retried if there is no need.
	 * This version behaves exactly the same as Operation.triggerCompletion() with the addition of the persistence
	 * management stuff explained just above.
	 */
	@Override
	protected void triggerCompletion(boolean successfully) throws OperationException {
		super.triggerCompletion(successfully);
		
		// Unless the Operation has failed in a way that can be retried, we should remove the download from persistence (it's done).
		if(successfully || getState() != OperationState.FAILED || isFailureTerminal()) {
			try{
				unpersist();
			}catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
			}
		}
	}
	
	/**
	 * Accessor for the _downloadQueue method that makes sure that the queue has been initialized before it
	 * is accessed
	 */
	protected PriorityQueue<FolioPart<?>> _getDownloadQueue() {
		// Reads the saved queues once, before the first access to either collection.
		loadSerializedPersistenceData();
		
		synchronized (_downloadQueue) {
			return _downloadQueue;
		}
	}

	/**
	 * Accessor for the _activeDownloads method that makes sure that the queue has been initialized before it
	 * is accessed
	 */
	protected Collection<FolioPart<?>> _getActiveDownloads() {
		loadSerializedPersistenceData();
		
		synchronized (_activeDownloads) {
			return _activeDownloads;
		}
	}

	private void loadSerializedPersistenceData() {
		synchronized (_haveLoadedQueues) {
			// Runs once per instance, even when there is no data. Saved data never overwrites
			// queues that already have entries.
			if(!_haveLoadedQueues.getAndSet(true)) {
				// Hold the lock on the _activeDownloads collection while getting and setting the _haveLoadedQueues atomic boolean
				// Eventually release the collection when it is time to fill it up
				synchronized (_activeDownloads) {
					synchronized (_downloadQueue) {
						// If we have some serialized persistence data and the queues are empty, then we should
						// set the queues to our unserialized version.  Even if there is serialized data, we shouldn't
						// overwrite existing queue data.
						if(_serializedPersistenceData != null && _serializedPersistenceData.length() > 0) {
							if(_downloadQueue.size() == 0 && _activeDownloads.size() == 0) {
								try {
									byte[] objData = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
									 ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream(objData));
									 Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>() {
										 @Override
										 public FolioPart<?> queryForId(String id) throws SQLException {
											 // Parts are restored by id from the database, so the
											 // queues hold current FolioPart instances.
											 return FolioPart.queryForId(id);
										 }
									 };
									 _persistenceUtils.readPersistedObjectCollection(objectIn, _downloadQueue, queryable);
									 // Reads in the same order persist wrote them: download queue
									 // first, then active set.
									 _persistenceUtils.readPersistedObjectCollection(objectIn, _activeDownloads, queryable);
									 objectIn.close();
								} catch (StreamCorruptedException e) {
									// This is generally not a problem because it probably means that the file is empty.
									DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectiondownload [%s]", BaseSectionDownload.this);
								} catch (IOException e) {
									// Something really horrible might have happened here.  At the very least, the user's
									// experience will definitely be degraded beyond recognition.
									DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectiondownload [%s]", BaseSectionDownload.this);
								} catch (SQLException e) {
									DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectiondownload [%s]", BaseSectionDownload.this);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * This method looks to the collection of failed downloads in order to determine if the entire SectionDownload should be
	 * considered failed.  Parts can fail multiple times and it is not considered a failure for the SectionDownload until a part
	 * has failed its maximum number of times (leeway is pre-built into this algorithm since there are many reasons a part might
	 * fail but we really don't want the user to have to worry about retrying section download every time a single part fails).  
	 * This method works intimately with the _partDoneHandler method.
	 * @throws Throwable 
	 */
	private synchronized void checkForFailure() throws Throwable {
		// The worker loop must not go on after the section has been marked FAILED.
		if(getState() == OperationState.FAILED) {
			throw new IllegalStateException("SectionDownload appears to have failed but the thread is still executing!");
		}
		if(_failedParts.size() != 0 && sectionConsideredFailed())
		{
			setState(OperationState.FAILED);
			throw getError(_failedParts.values());
		}
	}
	
	private boolean sectionConsideredFailed() {
		boolean sectionFailed = false;
		int maxFailures = 0;
		for(OperationFailure failure : _failedParts.values()) {
			maxFailures = Math.max(maxFailures, failure.numberOfFailures);
		}
		// The section fails once any single part has failed twice; failures spread over different
		// parts do not add up.
		if(maxFailures >= 2) {
			sectionFailed = true;
		}
		return sectionFailed;
	}
	
	/**
	 * Builds a SectionDownloadException for the input collection of failures.  The exception
	 * contains the throwable of the last failed operation of each failed part.
	 */
	private SectionDownloadException getError(Collection<OperationFailure> failedPartDownloadOperations) {
		List<Throwable> previousThrowables = new ArrayList<Throwable>();

		for(OperationFailure failedOperation : failedPartDownloadOperations) {
			previousThrowables.add(failedOperation.lastFailedOperation.getThrowable());
		}
		
		SectionDownloadException downloadException = new SectionDownloadException("Download of " + _getSection() + " failed", previousThrowables);
		
		return downloadException;
	}
	
	/**
	 * This method calls polls through the contents of the _downloadQueue.  It synchronizes
	 * against the _activeDownloads queue (which has a max length) and will add parts to
	 * the _activeDownloads safely.    
	 * @throws PartDownloadException 
	 */
	private void processQueue() throws PartDownloadException {
		// This lock should have been acquired before this method was called but just to be 
		// safe we should acquire it again
		synchronized (_workLock) {
			// We need to synchronize against _activeDownloads because it must be added to if we
			// re-add a previous part or grab a new part.
			synchronized(_activeDownloads) {
				
				// The limit is read once, so a change to it during the loop takes effect on the
				// next call.
				final int maxDownloads = NUM_SIMULTANEOUS_PART_DOWNLOADS;
				
				// Finally, as long as things look good we should loop over
				// everything 
				while(isActive() && _activeDownloads.size() < maxDownloads && !sectionConsideredFailed()) {
					final FolioPart<?> part;
					synchronized (_downloadQueue) {
						// A null from poll means the queue is empty, and the method then returns
						// without persisting.
						part = _downloadQueue.poll();
					}
	
					// If there is no part then we are either finished with this SectionDownload or there
					// are still parts being downloaded.
					if(part != null) {
						// Skip parts that are already downloading
						if(!_activeDownloads.contains(part)) {
							
							Operation<?> existingOperation = part.getCurrentStateChangingOperation();
							// If no download for this part exists, then we should start a new download
							// of  this part
							if(existingOperation == null){
								// The part is added to the active set before starting, so the done
								// handler finds it there when it removes it.
								_activeDownloads.add(part);
								startDownload(part);
							// If there is an existing operation then we should try to start it
							} else {
								if(!(existingOperation instanceof PartDownload)){
									throw new PartDownloadException(ViewerExceptionCode.INVALID_OPERATION_STATE, "There is already a stateChangingOperation assocaited with " + part);
								}
								OperationState operationState = existingOperation.getState();
								if(operationState == OperationState.INITIALIZED) {
									_activeDownloads.add(part);
									try {
										watchOperation(existingOperation);
										existingOperation.start(_executor);
									} catch (Operation.DoubleStartException e) {
										DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unexpected DoubleStartException encountered.");
									}
								} else if(operationState == OperationState.PAUSED || operationState == OperationState.ACTIVE) {
									_activeDownloads.add(part);
									watchOperation(existingOperation);
									existingOperation.resume();
								} else if(operationState == OperationState.CANCELLED || operationState == OperationState.SUSPENDED) {
									// The slot is taken now, but the new download starts only
									// after the old operation has been removed.
									_activeDownloads.add(part);
									
									// In this case, we should only start a new download for the part
									// once the old operation has completed execution
									((PartDownload)existingOperation).getRemovedSignal().add(new Signal.Handler<Operation<PartDownload.Progress>>() {
										@Override
										public void onDispatch(Operation<PartDownload.Progress> message) {
											startDownload(part);
										}
									});
								} else {
									// This else statement indicates that an operation already exists with some weirdo state
									throw new PartDownloadException(ViewerExceptionCode.INVALID_OPERATION_STATE, "A download for " + part + " already exists and seems to be in an Illegal state: " + existingOperation.getState());
								}
							}
						}	
					} else {
						return;
					}
				}
			}
		}
		
		try {
			// Saves the queue after new downloads have started.
			persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem persisting sectiondownload [%s]", BaseSectionDownload.this);
		}
	}
	
	/**
	 * Starts downloading of a part and adds all the appropriate handlers to the PartDownload created. DO NOT
	 * use the underlying _activeDownloads / downloadQueue collections or the Operation signals won't be setup
	 */
	private void startDownload(FolioPart<?> part) {
		Operation<PartDownload.Progress> operations = _operationFactory.createPartDownload(part);
		try {
			watchOperation(operations);
			operations.start(_executor);
		} catch(Operation.DoubleStartException e) {
			DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unexpected DoubleStartException encountered.");
		}
	}

	private void watchOperation(Operation<?> operation) {
		if(operation instanceof PartDownload){
			((PartDownload)operation).getProgressSignal().add(_partProgressHandler);
			((PartDownload)operation).getRemovedSignal().add(_partDoneHandler);
		}
	}
	
	/**
	 * This method is called by the part download handlers when more parts are ready to download.  The handler
	 * is expected to have acquired the _workLock first but we should acquire it again, just to be sure that
	 * we don't run into any issues.
	 */
	private void doMoreWork() {
		synchronized (_workLock) {
			// Wakes the single worker that waits in doWork.
			_workLock.notify();
		}
	}
	
	protected void notifyOthersPartDone()
	{
		
	}
	
	private void persistIfStarted() {
		if(_started.get()) {
			try {
				persist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
			} 
		}
	}
	
	//-------------------------------------------------------------------------
	//  Subclasses
	//-------------------------------------------------------------------------
	public static class Progress extends PartDownload.Progress {
		//-------------------------------------------------------------------------
		//  State
		//-------------------------------------------------------------------------
		protected Section _section;
		/**
		 * Static, so it is shared by every section download. Progress for one part is kept across
		 * sections and instances.
		 */
		protected static final Map<Content<?>, PartDownload.Progress> _partProgressMap = new ConcurrentHashMap<Content<?>, PartDownload.Progress>();
		
		//-------------------------------------------------------------------------
		//  Initialization
		//-------------------------------------------------------------------------
		public Progress(Section section, long bytesDownloadSize) {
			super(bytesDownloadSize, null);
			_section = section;
		}
		
		//-------------------------------------------------------------------------
		//  Protected API
		//-------------------------------------------------------------------------
		
		/**
		 * Updates the overall DownloadProgress based on the latest bytesDownloaded stat
		 * recorded by the _newPartProgress handler
		 */
		protected synchronized Progress updateWith(PartDownload.Progress partProgress) {
			
			// The totals change by the new value minus the last value stored for this part.
			// Example: old 300 and new 500 add 200; with no old value the whole 500 is added.
			PartDownload.Progress oldProgress = _partProgressMap.get(partProgress.getContent());
			
			// change in bytes will be the diff between new and old progress
			long downloadDelta = partProgress.getBytesDownloaded();
			long validateDelta = partProgress.getBytesValidated();
			long extractDelta = partProgress.getBytesExtracted();
			
			if(oldProgress != null) {
				downloadDelta -= oldProgress.getBytesDownloaded();
				validateDelta -= oldProgress.getBytesValidated();
				extractDelta -= oldProgress.getBytesExtracted();
			}
			
			// oldProgress is non-null here, because a negative delta can only come from
			// subtracting the old value.
			if(downloadDelta < 0) {
				DpsLog.i(DpsLogCategory.DOWNLOAD, "Progress for part [%s] is decreasing from %d to %d", partProgress.getContent(), oldProgress.getBytesDownloaded(), downloadDelta);
			}
			
			// set the new download progress and clone it so it won't change from here
			_partProgressMap.put(partProgress.getContent(), partProgress.clone());

			
			_bytesDownloaded += (downloadDelta);
			_bytesValidated += (validateDelta);
			_bytesExtracted += (extractDelta);
			
			return this;
		}
		
		/**
		 * 
		 * @see com.brironix.subaru.drive.android.library.operation.PartDownload.Progress#clone()
		 */
		@Override
		public Progress clone() {
			// Don't clone the _partProgressMap because we want to refer to the same shared map
			// as the original Progress object
			
			Progress c = new Progress(_section, _totalBytes);
			
			// The copy keeps the counters but still uses the shared static part map.
			c._bytesDownloaded = this._bytesDownloaded;
			c._bytesValidated = this._bytesValidated;
			c._bytesExtracted = this._bytesExtracted;
			
			return c;
		}	
	}
}
