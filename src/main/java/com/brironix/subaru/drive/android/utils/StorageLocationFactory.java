/*
 * Builds StorageLocation objects, turning an IOException from the file-based constructor into a
 * null result.
 */
package com.brironix.subaru.drive.android.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageLocationFactory {

    @Inject
    public StorageLocationFactory() {}

    StorageLocation createStorageLocation(File file)
    {
        StorageLocation sl = null;
        // Only IOException is caught, so a null file still throws NullPointerException.
        try
        {
            sl = new StorageLocation(file);
        }
        catch (IOException e)
        {
            // Will return null
        }
        return sl;
    }

    StorageLocation createStorageLocation(String volumeId, long totalBytes)
    {
        return new StorageLocation(volumeId, totalBytes);
    }
}
