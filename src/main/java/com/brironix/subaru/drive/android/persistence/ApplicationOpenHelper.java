/*
 * OrmLite SQLite open helper for the app database, configured from a raw resource. The constructor
 * allows only one live instance, counted in a static AtomicInteger, and registers two custom data
 * persisters. onCreate creates no tables. Upgrades go to the injected UpgradeHelper. That field is
 * set only after construction, so the database must not be opened for upgrade before injection has
 * finished.
 */
package com.brironix.subaru.drive.android.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.persistence.datatypes.FolioPartType;
import com.brironix.subaru.drive.android.persistence.datatypes.OperationType;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationOpenHelper
                extends OrmLiteSqliteOpenHelper
{

    @Inject
    public ApplicationOpenHelper(final Context ctx)
    {
        super( ctx, DATABASE_NAME, null, DATABASE_VERSION,
                        R.raw.database_config );

        // incrementAndGet returns 1 only for the first instance. A second construction gets 2,
        // decrements back to 1 and throws.
        if( 1 != _instanceCount.incrementAndGet() )
        {
            // Undoing the increment keeps the count at the one instance that already exists.
            _instanceCount.decrementAndGet();
            throw new IllegalStateException(
                            "Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!" );
        }

        // The persisters are registered only after the instance check has passed.
        DataPersisterManager
                        .registerDataPersisters( FolioPartType
                                        .getSingleton() );
        DataPersisterManager
                        .registerDataPersisters( OperationType
                                        .getSingleton() );
    }

    @Override
    public void onCreate( final SQLiteDatabase db, final ConnectionSource cs )
    {
        // Tables are created on demand by PersistenceManager.
    }

    @Override
    public void onUpgrade( final SQLiteDatabase db, final ConnectionSource cs,
                    final int oldVersion, final int newVersion )
    {
        // Passes the raw SQLiteDatabase, not the connection source, along with both version
        // numbers.
        _upgradeHelper.upgradeDatabase( db, oldVersion, newVersion );
    }

    private static final AtomicInteger _instanceCount = new AtomicInteger( 0 );
    private static final String DATABASE_NAME         = "com.brironix.subaru.drive.android.db";

    /**
     * Database schema version. Upgrades between versions are performed by
     * {@link UpgradeHelper}.
     */
    private static final int                    DATABASE_VERSION = 7;

    @Inject
    UpgradeHelper                               _upgradeHelper;
}
