/*
 * Wraps a storage directory, or a volume known only by id and size, and tags it with a volume id.
 * The file constructor injects its helpers and makes sure the directory exists. For other than
 * internal locations it then reads or creates a .volumeid file and drops a .nomedia marker, while
 * the app's external files directory gets the fixed id "internal". The id-only constructor leaves
 * the file null, so free space reads as zero and equality rests on the id.
 */
package com.brironix.subaru.drive.android.utils;

import com.google.common.base.Charsets;
import com.google.common.base.Objects;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

/**
 * A StorageLocation is an abstraction to refer to some type of storage location provided in the Android file system.
 */
public class StorageLocation
{

    @Inject StorageUtils _storageUtils;
    @Inject FileUtils _fileUtils;

    private final File _file;
    private final boolean _isInternal;
    private String _volumeId = null;
    /**
     * Boxed so that null means not yet computed.
     */
    private Long _totalBytes = null; // cache in memory after the first check


    StorageLocation(File file) throws IOException
    {
        // Injection runs first so that _fileUtils is set before the directory and marker files are
        // handled.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        if (file == null)
        {
            throw new NullPointerException("file must not be null");
        }

        _file = file;
        // Internal means exactly the app's external files directory, compared by path; a
        // subdirectory of it counts as a separate volume.
        _isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));

        _fileUtils.ensureDirExists(_file);
        //If it's internal storage, just hardcode the volume id.
        if (!_isInternal)
        {
            File fileVolumeId = _fileUtils.createFile(_file, ".volumeid");

            // read volume id
            boolean success = fileVolumeId.exists();
            if (success)
            {
                try
                {
                    String vid = _fileUtils.readFirstLine(fileVolumeId, Charsets.UTF_8);
                    // A null first line is treated like a missing file, so a new id gets written.
                    if (vid != null)
                    {
                        _volumeId = vid;
                    }
                    else
                    {
                        success = false;
                    }

                }
                catch (IOException e)
                {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
                    success = false;
                }
            }
            // Reached when the file is absent, unreadable or has no first line. A fresh random
            // UUID replaces it, and a failed write aborts construction with the IOException.
            if (!success)
            {
                // (re)create volume id
                String vid = UUID.randomUUID().toString();
                try
                {
                    _fileUtils.write(vid.getBytes(Charsets.UTF_8), fileVolumeId);
                    _volumeId = vid;
                }
                catch (IOException e)
                {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
                    throw e;
                }
            }

            // drop .nomedia file
            File fileNoMedia = _fileUtils.createFile(_file, ".nomedia");
            if (!fileNoMedia.exists())
            {
                try
                {
                    _fileUtils.touch(fileNoMedia);
                }
                catch (IOException e)
                {
                    // Creating this file should really never fail, but in case it does we want to indicate that to the caller.
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
                    throw e;
                }
            }
        }
        else
        {
            _volumeId = "internal";
        }
    }

    /**
     * Describes a volume known only by id and stored size, with no directory behind it.
     */
    StorageLocation(String volumeId, long totalBytes)
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _volumeId = volumeId;
        _totalBytes = totalBytes;
        _isInternal = false;
        _file = null;
    }

    /** Returns <code>true</code> if the File can be written **/
    public boolean canWrite()
    {
        return _fileUtils.canWriteCompat(_file);
    }

    public String getVolumeId()
    {
        return _volumeId;
    }

    public long getTotalBytes()
    {
        if (_totalBytes == null)
        {
            // Computed once from the file and reused on later calls.
            _totalBytes = _file == null ? 0 : _file.getTotalSpace();
        }
        return _totalBytes;
    }

    public long getFreeBytes()
    {
        // live check
        return _file == null ? 0 : _file.getUsableSpace();
    }

    public File getFile()
    {
        return _file;
    }

    public boolean isInternal()
    {
        return _isInternal;
    }

    /**
     * Hash and equality both use the file and the volume id, so id-only locations compare by id
     * alone.
     */
    @Override
    public int hashCode()
    {
        return Objects.hashCode(_file, _volumeId);
    }

    @Override
    public boolean equals(final Object obj)
    {
        boolean result = false;
        if (obj instanceof StorageLocation)
        {
            StorageLocation that = (StorageLocation) obj;
            result = Objects.equal(this._file, that._file) && Objects.equal(this._volumeId, that._volumeId);
        }
        return result;
    }

    @Override
    public String toString()
    {
        return com.google.common.base.MoreObjects.toStringHelper(this).add("file", _file)
                .add("volumedId", _volumeId).toString();
    }
}
