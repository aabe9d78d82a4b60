package com.brironix.subaru.drive.android.utils;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Returns a new, modifiable set holding every value of the sparse array; the array is left
     * unchanged.
     */
    public static <T> Set<T> sparseArrayToSet(final SparseArray<T> sparseArray) {
        final Set<T> result = new HashSet<T>();
        for (int i = 0; i < sparseArray.size(); i++) {
            result.add(sparseArray.valueAt(i));
        }
        return result;
    }
}
