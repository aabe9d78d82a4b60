/*
 * OrmLite object cache with weak references that, on put, injects newly stored PostConstruct
 * objects through the application object graph and calls their postConstruct. silentPut stores
 * objects without these steps.
 */
package com.brironix.subaru.drive.android.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ModelObjectCache
                extends ReferenceObjectCache
{

    @Inject
    public ModelObjectCache()
    {
        super( true );
    }

    @Override
    public < T, ID > void put( final Class< T > clazz, final ID id,
                    final T data )
    {
        final T currentCachedObject = get( clazz, id );
        // Identity comparison. Putting the same instance again under the same id stores nothing
        // and does not inject or post-construct it a second time. A different instance with that
        // id replaces the old one and is processed.
        if( currentCachedObject != data )
        {
            super.put( clazz, id, data );
            if( data instanceof PostConstruct
                            && ( (PostConstruct)data ).shouldPostConstruct() )
            {
                // Injection comes before postConstruct, so postConstruct can use the injected
                // fields.
                applicationGraph.inject( data );
                ( (PostConstruct)data ).postConstruct();
            }
        }
    }

    /**
     * Puts the object into the cache without injecting it or calling
     * postConstruct.
     */
    public < T, ID > void silentPut( final Class< T > clazz, final ID id,
                    final T data )
    {
        super.put( clazz, id, data );
    }

    @Inject ObjectGraph applicationGraph;
}
