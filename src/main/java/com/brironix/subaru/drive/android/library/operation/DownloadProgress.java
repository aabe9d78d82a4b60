/*
 * Holds the byte counts of a download: the total size plus how many bytes have been downloaded,
 * validated and extracted, each starting at zero except the total passed to the constructor.
 * Equality and hashing use all four counts, so two snapshots compare equal only when every count
 * matches. Code in the package or in subclasses can set the downloaded count and use override to
 * copy values into another instance.
 */
package com.brironix.subaru.drive.android.library.operation;

public class DownloadProgress
{
	private long _totalBytes = 0;
	private long _bytesDownloaded = 0;
	private long _bytesValidated = 0;
	private long _bytesExtracted = 0;
	
	public DownloadProgress(long totalBytes)
	{
		this._totalBytes = totalBytes;
	}
	
	protected void setBytesDownloaded(long bytesDownloaded)
	{
		this._bytesDownloaded = bytesDownloaded;
	}
	
	public long getTotalBytes()
	{
		return _totalBytes;
	}
	
	public long getBytesDownloaded()
	{
		return _bytesDownloaded;
	}
	
	public long getBytesValidated()
	{
		return _bytesValidated;
	}
	
	public long getBytesExtracted()
	{
		return _bytesExtracted;
	}
	
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Each long is folded into an int by XOR-ing its high and low 32 bits, as Long.hashCode
		// does; for example, 5 stays 5 because its high half is zero.
		result = prime * result + (int) (_bytesDownloaded ^ (_bytesDownloaded >>> 32));
		result = prime * result + (int) (_bytesExtracted ^ (_bytesExtracted >>> 32));
		result = prime * result + (int) (_bytesValidated ^ (_bytesValidated >>> 32));
		result = prime * result + (int) (_totalBytes ^ (_totalBytes >>> 32));
		return result;
	}
	
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes instead of using instanceof keeps a subclass instance from
		// equaling a base instance that has the same counts.
		if (getClass() != obj.getClass())
			return false;
		DownloadProgress other = (DownloadProgress) obj;
		if (_bytesDownloaded != other._bytesDownloaded)
			return false;
		if (_bytesExtracted != other._bytesExtracted)
			return false;
		if (_bytesValidated != other._bytesValidated)
			return false;
		if (_totalBytes != other._totalBytes)
			return false;
		return true;
	}
	
	/**
	 * Writes into original, not into this: each non-null argument is used, and each null one falls
	 * back to this instance's own value. Example: if this has total 100 and downloaded 40,
	 * override(o, null, 60L, null, null) gives o a total of 100 and a downloaded count of 60.
	 */
	protected void override(DownloadProgress original, Long totalBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated)
	{
		original._totalBytes = totalBytes != null ? totalBytes : this._totalBytes;
		original._bytesDownloaded = bytesDownloaded != null ? bytesDownloaded : this._bytesDownloaded;
		original._bytesValidated = bytesValidated != null ? bytesValidated : this._bytesValidated;
		original._bytesExtracted = bytesExtracted != null ? bytesExtracted : this._bytesExtracted;
	}	
}
