package com.brironix.subaru.drive.android.model;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.library.operation.Operation;
import com.brironix.subaru.drive.android.persistence.ModelObjectCache;
import com.brironix.subaru.drive.android.persistence.PersistenceManager;
import com.brironix.subaru.drive.android.persistence.PostConstruct;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.signal.collection.SignalingHashMap;
import com.brironix.subaru.drive.android.signal.collection.SignalingMap;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.ModificationKey;
import com.brironix.subaru.drive.android.utils.StorageLocation;
import com.brironix.subaru.drive.android.utils.StorageUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * A [images, audio, video, pdf,...] piece of content in a Folio
 * 
 * 
 * @see Operation
 * 
 * @param <T> The implementing class. This is needed in order to dispatch signals correctly
 */

public abstract class ContentImpl<T> implements Content<T>, PostConstruct {
    /**
     * A [small] class for the constructor that marks it as the only one that can be used to create a new instance
     */
    protected static class NewInstanceKey {

    }

    /**
     * Shared marker passed to the public constructor, which gives each new instance a fresh
     * storage id and marks it as never persisted.
     */
    public static final NewInstanceKey NEW_INSTANCE = new NewInstanceKey();

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    SignalFactory _signalFactory;

    @DatabaseField(columnName = "volumeId")
    protected String _volumeId;

    @Inject
    BackgroundExecutor _executor;

    protected ModificationKey modificationKey = new ModificationKey();

    @Inject
    FileUtils _fileUtils;

    @Inject
    StorageUtils _storageUtils;

    /**
     * One read/write lock guards the mutable fields below. Signals are dispatched only after the
     * write lock is released, so listeners that read back through the getters cannot block on it.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    /**
     * -1 means "no version". markForDeletion sets the server version back to -1, and canDownload
     * and canUpdate treat -1 as unset.
     */
    @DatabaseField(columnName = "currentServerVersion")
    protected int _currentServerVersion = -1;

    @DatabaseField(columnName = "installedVersion")
    protected int _installedVersion = -1;

    @DatabaseField(columnName = "isInstalled")
    protected boolean _isInstalled = false;

    @DatabaseField(columnName = "shouldPersist")
    protected boolean _shouldPersist = true;

    /**
     * Loaded rows hold only a stub of the foreign operation (its id). The real operation is
     * fetched lazily on first access, and this flag makes that fetch happen at most once.
     */
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);

    @DatabaseField(columnName = "currentStateChangingOperation", foreign = true)
    protected Operation<?> _currentStateChangingOperation = null;

    @DatabaseField(columnName = "tempFile", dataType = DataType.SERIALIZABLE)
    protected File _tempFile = null;

    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;

    /**
     * True while the in-memory state matches the database. Every mutator clears it so that the
     * next persist() writes the row.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);

    /**
     * Once set by unpersist(), persist() becomes a no-op for good, so a deleted row is never
     * recreated.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    private boolean _hasPostConstructed = false;

    @DatabaseField(id = true, columnName = "localStorageId")
    protected String _localStorageId;

    /**
     * Package-private constructor needed for ORMLite, but not usable because we need to call the postConstruct method
     * to configure the object correctly
     */
    ContentImpl() {
        // Should only be used internally by ORM Lite
        _persisted.set(true);
    }

    /**
     * Constructor that must be used to create a new ContentImpl object in order to get the lifecycle methods called
     * 
     * @param newInstanceKey
     */
    public ContentImpl(NewInstanceKey newInstanceKey) {
        // A new random id per instance. It names the on-disk directory and is the database primary
        // key, so it must not change after this point.
        _localStorageId = UUID.randomUUID().toString();

        // A new object has nothing in the database to load, so the lazy operation load is skipped.
        _haveLoadedCurrentStateChangingOperation.set(true);
        _persisted.set(false);
    }

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        // The signal exists only after postConstruct(). Any mutator that dispatches before then
        // would fail on a null signal.
        _changedSignal = _signalFactory.<List<PropertyChange<T>>> createSignal();
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * Adds this object type to the cache stored with the provided Dao
     * 
     * @param clazz The class of this object
     */
    @SuppressWarnings("unchecked")
    protected void addToCache(Class<T> clazz) {
        try {
            // The cast assumes the DAO was configured with a ModelObjectCache. silentPut registers
            // this instance under its storage id.
            ModelObjectCache cache = ((ModelObjectCache) getInternalDao().getObjectCache());
            cache.silentPut(clazz, _localStorageId, getTyped());
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding an [%s] to the database cache", this);
        }
    }

    /**
     * Returns the currentOperations in this Content item
     */
    public SignalingMap<String, Operation<?>> getCurrentOperations() {
        // The lock guards only the field read. Callers get the live map, not a copy.
        _readLock.lock();
        try {
            return _currentOperations;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the current state - changing operation of this object
     * 
     * @return Returns the current state - changing operation of this object
     */
    public Operation<?> getCurrentStateChangingOperation() {
        return _getCurrentStateChangingOperation();
    }

    protected Operation<?> _getCurrentStateChangingOperation() {

        // This synchronizes on the flag so that only one thread replaces the stub with the
        // database copy. Other threads wait here until the load is done rather than seeing the
        // stub.
        synchronized (_haveLoadedCurrentStateChangingOperation) {
            if (!_haveLoadedCurrentStateChangingOperation.getAndSet(true)) {
                if (_currentStateChangingOperation != null) {
                    try {
                        // The operation is looked up by the stub's id. If no row exists, the field
                        // becomes null and the content no longer has a state-changing operation.
                        _currentStateChangingOperation = Operation.getOperationById(this,
                                _currentStateChangingOperation.getId());
                        if (_currentStateChangingOperation != null) {
                            // The reloaded operation is re-attached to this owner and tracked in
                            // the current operations, just as registerOperation would do.
                            _currentStateChangingOperation.setOwner(this);
                            _currentOperations.put(_currentStateChangingOperation.getId(),
                                    _currentStateChangingOperation);
                        }
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load [%s] from the database", this);
                    }
                }

            }
        }

        _readLock.lock();
        try {
            return _currentStateChangingOperation;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    /**
     * Adds the operation to the current operations of this content item. A state-changing operation also becomes the
     * current state-changing operation
     * 
     */
    public void registerOperation(Operation<?> operation) {
        List<PropertyChange<T>> changes = null;

        _writeLock.lock();
        Queue<Object> oldValues = null;

        try {
            // The calculated flags (canDownload, canArchive, canUpdate) are captured before the
            // change so that getCalculatedChanges can report only the flags that actually flipped.
            oldValues = getCalculatedPropertyValues();
            if (operation.isStateChanging()) {

                Operation<?> currentStateChangingOperation = _getCurrentStateChangingOperation();
                // Registering the same operation again, by identity, equals or id, is allowed. A
                // different one is rejected until the current one completes.
                if (currentStateChangingOperation != null && !currentStateChangingOperation.equals(operation)
                        && currentStateChangingOperation.getId() != null
                        && !currentStateChangingOperation.getId().equals(operation.getId())) {
                    // We have a current one, and we are trying to add a new one... that needs to be handled elsewhere
                    throw new IllegalArgumentException(
                            "Cannot add a StateChanging Operation when one already exists");

                }

                if (_getCurrentStateChangingOperation() != operation) {
                    _currentStateChangingOperation = operation;
                    _persisted.set(false);

                    changes = PropertyChange.<T> createList(getTyped(), "currentStateChangingOperation", null,
                            _getCurrentStateChangingOperation());

                }

                // The operation receives this object's current key, which is what the key-guarded
                // setters check. operationComplete replaces the key, so an operation's key stops
                // working after it finishes.
                operation.provideKey(modificationKey);
                if (changes != null) {
                    // The write runs on the executor because persist() takes the read lock. The
                    // write lock is still held here, so the task waits until it is released.
                    backgroundPersist();
                }
            }
            _currentOperations.put(operation.getId(), operation);
        } finally {
            _writeLock.unlock();
            // The changes are dispatched outside the lock. The calculated diff is computed after
            // the unlock so that canDownload and the other flags see the new operation.
            if (changes != null) {
                changes.addAll(getCalculatedChanges(oldValues));
                _changedSignal.dispatch(changes);
            }
        }

    }

    private void backgroundPersist() {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
                }

            }
        };
        FutureTask<Void> future = new FutureTask<Void>(runnable, (Void) null);
        _executor.execute(future);
    }

    @Override
    /**
     * If the operation is the currently executing state-changing operation then it will be unset
     */
    public void operationComplete(Operation<?> operation) {
        List<PropertyChange<T>> changes = null;

        _writeLock.lock();
        Queue<Object> oldValues = null;
        try {
            oldValues = getCalculatedPropertyValues();
            _currentOperations.remove(operation.getId());
            // This is an identity comparison. Completing an operation that is not the current
            // state-changing one only removes it from the map.
            if (_getCurrentStateChangingOperation() == operation) {
                // This is the current Operation that is being removed
                _currentStateChangingOperation = null;

                _persisted.set(false);
                // A new key invalidates the key handed to the finished operation, so it can no
                // longer call key-guarded setters.
                modificationKey = new ModificationKey();
                changes = PropertyChange.<T> createList(getTyped(), "currentStateChangingOperation", operation, null);
            }
        } finally {
            _writeLock.unlock();
            if (changes != null) {
                changes.addAll(getCalculatedChanges(oldValues));

                _changedSignal.dispatch(changes);
            }

        }
        try {
            // This persists on the calling thread after the lock is released. If nothing was
            // marked dirty it is a no-op.
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
        }

    }

    public int getCurrentServerVersion() {
        _readLock.lock();
        try {
            return _currentServerVersion;
        } finally {
            _readLock.unlock();
        }

    }

    /**
     * Marks this object as having been deleted from the server
     */
    public void markForDeletion(ModificationKey key) {

        // The key check runs before locking. A stale or foreign key throws and leaves the state
        // untouched.
        if (!validateKey(key)) {

            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<T>> changes = null;
        Queue<Object> oldValues = null;
        _writeLock.lock();
        int oldVersion = _currentServerVersion;
        try {
            oldValues = getCalculatedPropertyValues();
            _currentServerVersion = -1;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
            // The change list is built and dispatched even if the version was already -1, so
            // listeners may receive a change from -1 to -1.
            changes = PropertyChange.<T> createList(getTyped(), "currentServerVersion", oldVersion,
                    _currentServerVersion);

            changes.addAll(getCalculatedChanges(oldValues));

            _changedSignal.dispatch(changes);

        }

    }

    public int getInstalledVersion() {
        _readLock.lock();
        try {
            return _installedVersion;
        } finally {
            _readLock.unlock();
        }

    }

    public boolean isInstalled() {
        _readLock.lock();
        try {
            return _isInstalled;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean shouldPersist() {
        _readLock.lock();
        try {
            return _shouldPersist;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns true if the base content can be downloaded.
     */
    public boolean canDownload() {
        boolean result = false;
        // This is evaluated before taking the read lock. The lazy operation load inside it may hit
        // the database and must not run while holding the lock.
        boolean currentOperationStateChanging = isNewStateChangingOperationAllowed();

        _readLock.lock();
        try {
            if (currentOperationStateChanging) {
                // Downloading is allowed only for content that has never been installed: not
                // installed and with no installed version.
                if (!_isInstalled && _installedVersion == -1) {
                    result = true;
                }
            }
        } finally {
            _readLock.unlock();
        }
        return result;
    }

    /**
     * Returns true if the Folio is installed and can be archived
     */
    public boolean canArchive() {
        boolean result = false;

        boolean currentOperationStateChanging = isNewStateChangingOperationAllowed();

        _readLock.lock();
        try {
            if (currentOperationStateChanging) {
                if (_isInstalled) {
                    result = true;
                }
            }
        } finally {
            _readLock.unlock();
        }

        return result;
    }

    /**
     * Returns true if an update is available for this Folio
     */
    public boolean canUpdate() {
        boolean result = false;

        boolean currentOperationStateChanging = isNewStateChangingOperationAllowed();

        _readLock.lock();
        try {
            if (currentOperationStateChanging) {
                // Example: installed version 3 and server version 5 means an update is available.
                // A server version of -1, after deletion, or an installed version of -1 means no
                // update.
                if ((_installedVersion > -1) && (_currentServerVersion != -1)
                        && (_installedVersion != _currentServerVersion)) {
                    result = true;
                }
            }
        } finally {
            _readLock.unlock();
        }

        return result;
    }

    public void setInstalledVersion(ModificationKey key, int installedVersion) {
        if (!validateKey(key)) {

            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        _writeLock.lock();
        try {
            if (_installedVersion != installedVersion) {
                Queue<Object> oldValues = getCalculatedPropertyValues();
                changes.add(new PropertyChange<T>(getTyped(), "installedVersion", _installedVersion, installedVersion));
                _installedVersion = installedVersion;
                _persisted.set(false);

                changes.addAll(getCalculatedChanges(oldValues));
            }
        } finally {
            _writeLock.unlock();
            // The list stays empty when the version was unchanged, so no signal is sent in that
            // case.
            if (changes.size() > 0) {

                _changedSignal.dispatch(changes);
            }
        }
    }

    public void setInstalled(ModificationKey key, boolean installed) {
        if (!validateKey(key)) {

            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        if (_isInstalled != installed) {
            List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
            // These values are taken before the write lock is acquired, and the comparison of
            // _isInstalled also happens outside the lock.
            Queue<Object> oldValues = getCalculatedPropertyValues();

            changes.add(new PropertyChange<T>(getTyped(), "isInstalled", _isInstalled, installed));
            _writeLock.lock();
            try {
                _isInstalled = installed;
                _persisted.set(false);
            } finally {
                _writeLock.unlock();

                changes.addAll(getCalculatedChanges(oldValues));
                if (changes.size() > 0) {

                    _changedSignal.dispatch(changes);
                }
            }
        }
    }

    public void setShouldPersist(ModificationKey key, boolean shouldPersist) {
        if (!validateKey(key)) {

            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        if (_shouldPersist != shouldPersist) {
            _writeLock.lock();
            try {
                _shouldPersist = shouldPersist;
                // Only the dirty flag changes here. No signal is dispatched for shouldPersist.
                _persisted.set(false);
            } finally {
                _writeLock.unlock();
            }
        }
    }

    /**
     * Returns the temp file of this content, creating it in the application cache directory if it does not exist yet
     * 
     * @param key The key, provided by the STATE_CHANGING operation that has permission to call this method
     * @return Returns a temp file that should be used to hold data temporarily during downloads and unpacking
     * @throws IOException
     */
    public File getTempFile(ModificationKey key) throws IOException {

        _writeLock.lock();
        try {
            // The key is checked under the write lock, so it cannot be swapped by
            // operationComplete in the middle of the call.
            if (!validateKey(key)) {

                throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
            }
            // The file is recreated if it was deleted from the cache directory since the last
            // call. The storage id is used as the temp file prefix.
            if (_tempFile == null || !_tempFile.exists()) {
                File localDirectory = MainApplication.getAppContext().getCacheDir();
                _tempFile = File.createTempFile(_localStorageId, "temp_folio", localDirectory);
                _persisted.set(false);
            }

            return _tempFile;
        } finally {
            _writeLock.unlock();
        }

    }

    /**
     * All files for this Folio should be stored inside the root for that Folio. There should be no files directly
     * inside the volume root.
     * 
     * Without a volumeId the root is computed from the selected storage location and not remembered.
     * 
     * @return the File representing the root directory for this Folio, or null if no storage location is available
     */
    public File getRoot() {
        File localRoot = null;
        _writeLock.lock();
        try {
            if (_root == null) {
                // Without a volume, the path follows the currently selected location on every call
                // and is neither cached nor persisted.
                if (_volumeId == null) {

                    StorageLocation location = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());

                    if (null == location) {
                        return null;
                    }

                    File storageDevice = location.getFile();
                    if (null == storageDevice) {
                        return null;
                    }
                    localRoot = _fileUtils.createFile(storageDevice, getLocalStorageId());
                    return localRoot;
                } else {

                    StorageLocation location = _storageUtils.getLocation(_volumeId);

                    if (null == location) {
                        return null;
                    }

                    File storageDevice = location.getFile();
                    if (null == storageDevice) {
                        return null;
                    }
                    localRoot = _fileUtils.createFile(storageDevice, getLocalStorageId());

                    // The root is cached and persisted only when it was derived from an explicit
                    // volume.
                    _root = localRoot;
                    _persisted.set(false);
                }

            }
            localRoot = _root;
            return localRoot;
        } finally {
            _writeLock.unlock();
        }

    }

    @Override
    /**
     * {@inheritDoc}
     */
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            return _localStorageId;
        } finally {
            _readLock.unlock();
        }

    }

    /**
     * Sets the volumeId for this piece of content
     * 
     * @param key The named key to authorize setting the volume ID
     * @param volumeId The volumeId for this content
     */
    public void setVolumeId(ModificationKey key, String volumeId) {
        if (!validateKey(key)) {

            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try {
            if (!Objects.equal(volumeId, _volumeId)) {
                _volumeId = volumeId;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Retrieves the volumeId for this piece of content.
     * 
     * @return the volumeId for this piece of content.
     */
    public String getVolumeId() {
        _readLock.lock();
        try {
            return _volumeId;
        } finally {
            _readLock.unlock();
        }

    }

    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Return true if the current operation allows for another operation to be executed
     * 
     * @return if another operation may take place
     */
    public boolean isNewStateChangingOperationAllowed() {

        // This lazily loads the operation from the database on its first call.
        boolean result = _getCurrentStateChangingOperation() == null;

        return result;

    }

    /**
     * Assembles a queue of calculated values on the assumption that they are getting ready to change
     * 
     * @return An ordered queue containing the old vales of all calculated properties.
     */
    protected Queue<Object> getCalculatedPropertyValues() {
        Queue<Object> resultQueue = new LinkedList<Object>();
        resultQueue.add(canDownload());
        resultQueue.add(canArchive());
        resultQueue.add(canUpdate());

        return resultQueue;
    }

    /**
     * Generates a List of changes to calculated properties since the oldValues.
     * 
     * @param oldValues An Queue of values that have been promised to change, but have not yet
     * @return the changes of the calculated properties
     */
    protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues) {
        List<PropertyChange<T>> result = new ArrayList<PropertyChange<T>>();

        // The queue must hold three non-null Booleans in the order canDownload, canArchive,
        // canUpdate, matching getCalculatedPropertyValues. The queue is consumed as it is read.
        if ((Boolean) oldValues.peek() == null) {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        Object oldCanDownload = oldValues.remove();
        if (safeAssign((Boolean) oldCanDownload) != canDownload()) {
            result.add(new PropertyChange<T>(getTyped(), "canDownload", oldCanDownload, Boolean.valueOf(canDownload())));
        }

        if ((Boolean) oldValues.peek() == null) {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        Object oldCanArchive = oldValues.remove();
        if (safeAssign((Boolean) oldCanArchive) != canArchive()) {
            result.add(new PropertyChange<T>(getTyped(), "canArchive", oldCanArchive, Boolean.valueOf(canArchive())));
        }

        if ((Boolean) oldValues.peek() == null) {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        Object oldCanUpdate = oldValues.remove();
        if (safeAssign((Boolean) oldCanUpdate) != canUpdate()) {
            result.add(new PropertyChange<T>(getTyped(), "canUpdate", oldCanUpdate, Boolean.valueOf(canUpdate())));
        }

        return result;
    }

    /**
     * A null Boolean is treated as false.
     */
    protected boolean safeAssign(Boolean argument) {
        if (argument == null) {
            return false;
        }
        return argument;
    }

    /**
     * A null Integer maps to -1, the same value used for an unset version.
     */
    protected int safeAssign(Integer argument) {
        if (argument == null) {
            return -1;
        }
        return argument;
    }

    protected long safeAssign(Long argument) {
        if (argument == null) {
            return -1;
        }
        return argument;
    }

    public boolean validateKey(ModificationKey key) {
        _readLock.lock();
        try {
            // This is a reference comparison. Only the exact key instance currently held is
            // accepted, never an equal copy.
            return key == modificationKey;
        } finally {
            _readLock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private T getTyped() {
        return (T) this;
    }

    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // getAndSet marks the object clean before writing. If createOrUpdate throws, the
            // object stays marked clean, and the change is not retried until another mutator
            // dirties it.
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                getInternalDao().createOrUpdate(getTyped());
            }
        } finally {
            _readLock.unlock();
        }
    }

    public void unpersist() throws SQLException {
        _writeLock.lock();
        try {
            // Deletion happens at most once. Setting _persisted afterwards keeps later persist()
            // calls from writing.
            if (!_unpersisted.getAndSet(true)) {
                getInternalDao().delete(getTyped());
                _persisted.set(true);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    protected abstract Dao<T, String> getInternalDao() throws SQLException;

}
