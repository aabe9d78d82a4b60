/*
 * Creates OrmLite DAOs on the single database connection. Each call makes sure the entity's table
 * exists, builds the DAO and attaches the shared ModelObjectCache, so objects the DAO loads go
 * through its put. The one-argument overload assumes String ids.
 */
package com.brironix.subaru.drive.android.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceManager
{

    @Inject
    public PersistenceManager()
    {
    }

    public < T, ID > Dao< T, ID > createDao( final Class< T > cls,
                    final Class< ID > idClass ) throws SQLException
    {
        final ConnectionSource connectionSource = _helper
                        .getConnectionSource();

        // Tables are created here, the first time a DAO is made for a class, which is why
        // ApplicationOpenHelper.onCreate does nothing.
        TableUtils.createTableIfNotExists( connectionSource, cls );
        final Dao< T, ID > dao = DaoManager.createDao( connectionSource, cls );
        // The shared cache replaces the DAO's own, so every DAO made here stores into one identity
        // cache.
        dao.setObjectCache( _modelObjectCache );
        return dao;
    }

    public < T > Dao< T, String > createDao( final Class< T > cls )
                    throws SQLException
    {
        // Same as above with String as the id type.
        return createDao( cls, String.class );
    }

    @Inject ApplicationOpenHelper _helper;

    @Inject ModelObjectCache      _modelObjectCache;
}
