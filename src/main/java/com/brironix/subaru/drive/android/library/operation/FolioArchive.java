/*
 * Operation that archives a folio and is stored as its own ORMLite row while it runs. doWork()
 * writes this row, informs the download and media playback managers, resets the folio, and in
 * content-viewer mode without authentication also drops the folio from the library model and the
 * database. triggerCompletion() then deletes the row unless the operation failed non-terminally.
 * The folio is held through a foreign column, and _getFolio() swaps the id-only object read from
 * the row for the full folio on first use; persist() and unpersist() share one lock, and once
 * unpersist() has run, persist() does nothing.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brironix.subaru.drive.android.auth.AuthenticationProvider;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.content.MediaPlaybackManager;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.library.operation.exceptions.OperationException;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.persistence.Persistable;
import com.brironix.subaru.drive.android.persistence.PersistenceManager;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@SuppressWarnings("serial")
@DatabaseTable
public class FolioArchive extends Operation<Void> implements Persistable
{
    private static Dao<FolioArchive, String> _dao = null;

    /**
     * Built on first call from the injected static PersistenceManager and reused from _dao
     * afterwards.
     */
    public static Dao<FolioArchive, String> getDao() throws SQLException
    {
        if (_dao == null)
            _dao = _persistenceManager.createDao(FolioArchive.class);

        return _dao;
    }

    /**
     * Starts false, so an archive read from the database loads its folio in _getFolio();
     * setFolio() sets it once the full folio is known.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    /**
     * An ORMLite foreign field without auto-refresh has only its id filled in when the row is
     * read.
     */
    @DatabaseField(columnName = "folioId", foreign = true)
    private Folio _folio;
    private final Object _persistenceLock = new Object();
    /**
     * Once set, persist() returns early, so a late persist cannot write back a row that
     * unpersist() already deleted.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    @Inject
    LibraryModel _libraryModel;
    @Inject
    AuthenticationProvider _authenticationProvider;
    @Inject
    MediaPlaybackManager _mediaPlaybackManager;
    @Inject
    DownloadManager _downloadManager;
    @Inject
    SettingsService _settingsService;
    @Inject
    FileUtils _fileUtils;
    @Inject
    BackgroundExecutor _executor;

    @Inject
    static PersistenceManager _persistenceManager;

    protected FolioArchive()
    {
        super(true);
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();

        // An archive that comes back in PAUSED state is resumed at once instead of being left
        // paused.
        if (getState().equals(OperationState.PAUSED))
            resume();
    }

    public void setFolio(final Folio folio)
    {
        _folio = folio;
        _haveLoadedFolio.set(true);

        setOwner(folio);
    }

    @Override
    public void persist() throws SQLException
    {
        if (_unpersisted.get())
            return;

        // Evaluating these arguments calls _getFolio(), which loads the full folio if only its id
        // is held.
        DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s",
                getId(), _getFolio());

        synchronized (_persistenceLock)
        {
            getDao().createOrUpdate(this);
        }
    }

    @Override
    public void unpersist() throws SQLException
    {
        // getAndSet makes the delete run at most once, even when several threads call this.
        if (!_unpersisted.getAndSet(true))
        {
            synchronized (_persistenceLock)
            {
                getDao().delete(this);
            }
        }
    }

    protected Folio _getFolio()
    {
        synchronized (_haveLoadedFolio)
        {
            // The flag is set before the query, so a failed query is not retried and _folio stays
            // the id-only object; on success setFolio() stores the loaded folio.
            if (!_haveLoadedFolio.getAndSet(true))
            {
                try
                {
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s",
                            _folio.getLocalStorageId());
                }
            }
        }

        return _folio;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // Writing the row first also loads the full folio through the log call in persist(),
        // before _folio is used below.
        persist();

        _downloadManager.informOfArchive(_folio);

        _mediaPlaybackManager.informOfArchive(_folio);

        _folio.reset(_key);

        // Only in content-viewer mode with no authenticated user is the folio also removed from
        // the library model and the database, after which the library model is saved.
        if (_settingsService.isAdobeContentViewer()
                && !_authenticationProvider.isAuthenticated())
        {
            List<Folio> l = new ArrayList<Folio>();
            l.add(_folio);
            _libraryModel.removeFolios(_key, l);
            _folio.unpersist();

            _libraryModel.persist();
        }
    }

    @Override
    protected void triggerCompletion(boolean success) throws OperationException
    {
        super.triggerCompletion(success);

        // The row is kept only for a failure that is not terminal; success, a terminal failure or
        // any state other than FAILED deletes it. Example: success false, state FAILED and
        // isFailureTerminal() false keeps the row. A failed delete is only logged.
        if (success || (getState() != OperationState.FAILED || isFailureTerminal()))
            try
            {
                unpersist();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database",
                        this);
            }
    }
}
