/*
 * Wraps java.io file streams in buffered streams, adds zip and MD5 helpers, and defines
 * MonitoredInputStream, which counts bytes passing through another stream. Callers receive the
 * outermost wrapper, so closing it closes the underlying file stream too;
 * createMonitoredFileInputStream stacks the counter over the buffered file stream.
 */
package com.brironix.subaru.drive.android.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory
{
	/**
	 * This class SHOULD only be created via dependency injection where needed.
	 */
	@Inject
	public StreamFactory(){}
	
	public InputStream createFileInputStream(File file) throws FileNotFoundException
	{
		// Uses BufferedInputStream's default buffer size; the overload below lets the caller
		// choose it.
		return new BufferedInputStream(new FileInputStream(file));
	}
	
	public InputStream createFileInputStream(File file, int bufferSize) throws FileNotFoundException
	{
		return new BufferedInputStream(new FileInputStream(file),bufferSize);
	}
	
	public MonitoredInputStream createMonitoredFileInputStream(File file, int bufferSize) throws FileNotFoundException
	{
		return new MonitoredInputStream(createFileInputStream(file, bufferSize));
	}
	
	public OutputStream createFileOutputStream(File file,boolean append) throws FileNotFoundException
	{
		// append true writes after existing content, false truncates the file first;
		// FileNotFoundException is thrown if the file cannot be opened, e.g. when its parent
		// directory is missing.
		return new BufferedOutputStream(new FileOutputStream(file, append));
	}
	
	public OutputStream createFileOutputStream(File file,boolean append, int bufferSize) throws FileNotFoundException
	{
		return new BufferedOutputStream(new FileOutputStream(file, append), bufferSize);
	}
	
	public ZipInputStream createZipInputStream(InputStream inputStream)
	{
		// The zip stream reads entries from the given stream as is and closes that stream when it
		// is itself closed.
		return new ZipInputStream(inputStream);
	}
	
	public MessageDigest getMD5Digest() throws NoSuchAlgorithmException
	{
		return MessageDigest.getInstance("MD5");
	}
	
	public static class MonitoredInputStream extends InputStream
	{
		private final InputStream _inputStream;
		private int _bytesRead = 0;

		public MonitoredInputStream(InputStream inputStream) throws FileNotFoundException
		{
			_inputStream = inputStream;
		}
		
		@Override
		public int read() throws IOException
		{
			int bytes = _inputStream.read();
			if(bytes != -1)
			{
				// Counts one byte only when read() returned a byte, since -1 marks the end of the
				// stream.
				_bytesRead++;
			}
			return bytes;
		}
		
		@Override
		public int read(byte[] buffer) throws IOException
		{
			int bytes = _inputStream.read(buffer);
			_bytesRead += bytes;
			return bytes;
		}
		
		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException
		{
			int bytes = _inputStream.read(buffer,offset,length);
			_bytesRead += bytes;
			return bytes;
		}
		
		@Override
		public void close() throws IOException
		{
			_inputStream.close();
			// Closes the wrapped stream first; InputStream.close itself does nothing.
			super.close();
		}
	}
}
