package com.brironix.subaru.drive.android.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.google.common.io.Files;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.Normalizer.Form;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility methods to help with obtaining and managing files and directories.
 */
@Singleton
public class FileUtils
{
	private static final Form[] UNICODE_NORMALIZATION_FORMS = {Form.NFD, Form.NFC};
	/**
	 * Resolved once, when the class loads. The index is the power of 1024: 0 is B and 4 is TB.
	 */
	private static final String[] FILE_SIZE_UNITS = {
		MainApplication.getResourceString(R.string.file_size_units_b),
		MainApplication.getResourceString(R.string.file_size_units_kb),
		MainApplication.getResourceString(R.string.file_size_units_mb),
		MainApplication.getResourceString(R.string.file_size_units_gb),
		MainApplication.getResourceString(R.string.file_size_units_tb)
	};

	@Inject
	public FileUtils() {}

	/**
	 * Returns true if the specified path and all of its sub-paths were
	 * successfully deleted, false otherwise.
	 * @return true if deletion is successful.
	 */
	public boolean recursiveDelete(File fileOrDirectory, FileFilter filter)
	{
	    if (fileOrDirectory == null)
	    {
	        throw new NullPointerException();
	    }

	    boolean success = true;
	    File[] children;
	    // listFiles() returns null on an I/O error, so such a directory is treated as having no
	    // children.
	    if (fileOrDirectory.isDirectory() && (children = fileOrDirectory.listFiles()) != null)
	    {
	        for (File child : children)
	        {
	            // Recursion comes first, so every child is attempted even after an earlier
	            // failure.
	            success = recursiveDelete(child, filter) && success;
	        }
	    }
	    
	    // A directory is deleted only after all its children succeeded. Entries the filter rejects
	    // stay, and the result is still true.
	    if (success && (filter == null || filter.accept(fileOrDirectory)))
	    {
	    	// No sub-files left to delete, so delete this guy.
	    	return fileOrDirectory.delete();
	    }
	    
	    return success;
	}
	
	/**
	 * Creates a temporary File.  A wrapper for File.createTempFile.
	 */
	public File createTempFile(String prefix, String suffix, File parentDirectory) throws IOException
	{
		return File.createTempFile(prefix, suffix, parentDirectory);
	}
	
	/**
	 * Creates a file based on the path string.  Convenience method.
	 */
	public File createFile(String path)
	{
		return new File(path);
	}

	
	/**
	 * Creates a File from the directory component and file name.  Convenience method.
	 */
	public File createFile(File parentDirectory, String fileName)
	{
		return new File(parentDirectory, fileName);
	}
	
	/**
	 * Appends the argument directoryPath to the specified File and returns the result. Convenience method.
	 */
	public File appendPathToFile(File file, String directoryPath)
	{
		return createFile(file.getAbsolutePath() + File.separatorChar + directoryPath);
	}
	
	/**
	 * Wrapper for Android's StatFs object, for testing convenience.
	 */
	public StatFs createStatFs(String path)
	{
		return new StatFs(path);
	}
	
	/**
	 * Returns true if the path exists on the file system.
	 */
	public boolean pathExists(String destPath) 
	{
		File folder = new File(destPath);
		
		return folder.exists();
	}
	
	/**
	 * If the path does not exist, tries other Unicode normalization forms of it and returns the first one that exists.
	 * @param path The file path.
	 * @return The existing normalized path, or the passed path otherwise.
	 */
	public String normalizeUnicodeInFilePath(String path)
	{
		// An existing path is returned unchanged. Otherwise NFD is tried before NFC.
		if (!pathExists(path))
		{
			// To deal with Unicode normalization issues, try out various normalization forms to see if the file path exists.
			for (Form unicodeFormat : UNICODE_NORMALIZATION_FORMS)
			{
				if (!Normalizer.isNormalized(path, unicodeFormat))
				{
					String newUnicodeFormat = Normalizer.normalize(path, unicodeFormat);
					
					// If this format works, use it.
					if (pathExists(newUnicodeFormat))
					{
						return newUnicodeFormat;
					}
				}
			}
		}

		return path;
	}
	
	/** 
	 * Return file size in a human readable format 
	 */
	public Pair<String,String> getReadableFileSize(long size)
	{
		Pair<String,String> fileSize;
		// Zero or negative sizes give "0" with an empty unit.
		if(size<=0)
		{
			fileSize = new Pair<String, String>("0", "");
		}
		else
		{
			// This is floor(log1024(size)). For example, 1536 gives 0.0458/0.0301, which floors to
			// 1, so the result is "1.5" with KB. Sizes of 1024^5 or more would index past TB.
			final int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
	
			DecimalFormat formatter = new DecimalFormat("#,##0.#");
			fileSize = new Pair<String, String>(formatter.format(size / Math.pow(1024, digitGroups)), FILE_SIZE_UNITS[digitGroups]);
		}
		
		
		return fileSize;
	}
	
	/**
	 * Check whether the passed directory is writeable.
	 * The directory counts as writeable if its storage is mounted, or if the storage state is unknown and the directory can be written to.
	 * @param dir The directory.
	 * @return True if the passed directory is writeable, false otherwise.
	 */
	public boolean canWriteCompat(File dir)
	{
		if (dir == null) 
		{
			return false;
		}
		else
		{
			String storageState = EnvironmentCompat.getStorageState(dir);
			if (Environment.MEDIA_MOUNTED.equals(storageState))
			{
				return true;
			}
			else if (Environment.MEDIA_UNKNOWN.equals(storageState))
			{
				// State unknown, check if we can write to it
				return dir.canWrite();
			}
			else
			{
				return false;
			}
		}
	}
	
    /**
     * Given some base directory and a set of subdirectories, the function will build up a set of actual file objects for the paths.
     * @param baseDir The base directory.
     * @param subdirectories The sub-directories.
     * @return The resulting directory.
     */
    public File buildPath(File baseDir, String... subdirectories)
    {
    	File destination = baseDir;
    	
    	for (String subdirectory : subdirectories)
    	{
    		// A null base makes the first segment the root of the path, so it is relative unless
    		// that segment is absolute.
    		if (destination == null)
    		{
    			destination = new File(subdirectory);
    		}
    		else
    		{
    			destination = new File(destination, subdirectory);
    		}
    	}
    	
    	return destination;
    }    
    
    /**
     * Ensures the existence of the passed-in directory.
     * @return The passed-in directory if it exists.  Will be null if the directory could not be made.
     */
    public File ensureDirExists(File directory)
    {
    	// directory must not be null.
    	if (!directory.exists())
    	{
    		boolean dirsCreated = directory.mkdirs();
    		
    		// The existence recheck covers another creator making the directory between the check
    		// and mkdirs().
    		if (!dirsCreated && !directory.exists())
    		{
    			DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", directory);
    			directory = null;
    		}
    	}
    	
    	return directory;
    }

	/**
	 * Facade for {@link Files#readFirstLine(java.io.File, java.nio.charset.Charset)}
	 */
	public String readFirstLine(File file, Charset charset) throws IOException
	{
		return Files.readFirstLine(file, charset);
	}

    /**
	 * Facade for {@link Files#write(byte[], java.io.File)}
     */
	public void write(byte[] from, File to) throws IOException
	{
		Files.write(from, to);
	}

	/**
	 * Facade for {@link Files#touch(java.io.File)}
	 */
	public void touch(File file) throws IOException
	{
		Files.touch(file);
	}
}
