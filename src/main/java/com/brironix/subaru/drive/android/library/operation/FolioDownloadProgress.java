/*
 * Download progress with a phase State and a requested-byte total, handled as a value: equals and
 * hashCode cover both fields on top of the base progress, and cloneForUpdate builds a new instance
 * that keeps each field passed as null and overrides the rest, leaving this object unchanged.
 */
package com.brironix.subaru.drive.android.library.operation;

public class FolioDownloadProgress extends DownloadProgress
{
    public enum State
    {
        QUOTA_PENDING, QUOTA, 
        ENTITLEMENT, METADATA, DOWNLOADING, NONCE, COMPLETED
    }

    /**
     * New progress starts in QUOTA_PENDING with nothing requested.
     */
    private State _state = State.QUOTA_PENDING;
    private long _totalRequestedBytes = 0;

    public FolioDownloadProgress(long total)
    {
        super(total);
    }

    public State getState()
    {
        return _state;
    }

    public long getTotalRequestedBytes()
    {
        return _totalRequestedBytes;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((_state == null) ? 0 : _state.hashCode());
        result = prime * result
                + (int) (_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Exact class match, so an instance of a subclass never equals this one.
        if (getClass() != obj.getClass())
            return false;
        FolioDownloadProgress other = (FolioDownloadProgress) obj;
        if (_state != other._state)
            return false;
        if (_totalRequestedBytes != other._totalRequestedBytes)
            return false;
        return true;
    }

    public FolioDownloadProgress cloneForUpdate(Long newTotal, Long totalRequested,
            Long downloaded, Long failed, Long skipped, State state)
    {
        long total = getTotalBytes();
        if (newTotal != null)
            total = newTotal.longValue();
        FolioDownloadProgress clone = new FolioDownloadProgress(total);

        super.override(clone, newTotal, downloaded, failed, skipped);
        // Example: cloneForUpdate(null, 500L, null, null, null, COMPLETED) keeps the current
        // total, sets the requested total to 500 and the state to COMPLETED; the base counts are
        // handled by super.override.
        override(clone, totalRequested, state);

        return clone;
    }

    protected void override(FolioDownloadProgress clone, Long totalRequested, State state)
    {
        // The current value is copied first, so a null argument leaves the field unchanged.
        clone._totalRequestedBytes = _totalRequestedBytes;
        if (totalRequested != null)
            clone._totalRequestedBytes = totalRequested.longValue();


        clone._state = _state;
        if (state != null)
            clone._state = state;
    }
}
