/*
 * Orders preview load requests, first by load reason and then by a tiebreaker number. Each
 * generator stamps its fixed reason and a tiebreaker from one static counter, which is shared by
 * all generators.
 */
package com.brironix.subaru.drive.android.library.preview;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Sorted in descending order of priority (i.e., IN_VIEW comes before the pre-cache reasons).
 */
public class PreviewLoadPriority implements Comparable<PreviewLoadPriority> {
    public enum LoadReason {

        IN_VIEW, MEMORY_PRE_CACHE, DISK_PRE_CACHE;
    }

    private final LoadReason _reason;
    private final Long _tiebreaker;

    @Override
    public int compareTo(PreviewLoadPriority another) {
        if (another == null) {
            throw new IllegalArgumentException("Cannot compare to null.");
        }
        // Enum comparison follows declaration order, so IN_VIEW sorts before MEMORY_PRE_CACHE,
        // which sorts before DISK_PRE_CACHE.
        int reasonCompareResult = this._reason.compareTo(another._reason);

        if (reasonCompareResult == 0) {
            // A smaller tiebreaker was issued earlier, so requests with the same reason sort first
            // in, first out.
            return this._tiebreaker.compareTo(another._tiebreaker);
        }

        return reasonCompareResult;
    }


    @Override
    public String toString() {
        return _reason.toString() + ", " + _tiebreaker.toString();
    }

    PreviewLoadPriority(LoadReason reason, Long tiebreaker) {
        _reason = reason;
        _tiebreaker = tiebreaker;
    }

    private final static AtomicLong _lowestPriorityTieBreaker = new AtomicLong(0);

    private static Long getLowestPriorityTiebreaker() {
        // The first value issued is 1. Values keep rising across every generator, so tiebreakers
        // from different reasons never repeat.
        return _lowestPriorityTieBreaker.incrementAndGet();
    }

    public static class PreviewLoadPriorityGenerator {
        private final LoadReason _reason;

        public PreviewLoadPriorityGenerator(LoadReason reason) {
            _reason = reason;
        }

        public synchronized PreviewLoadPriority getNext() {
            return new PreviewLoadPriority(_reason, getLowestPriorityTiebreaker());
        }
    }
}
