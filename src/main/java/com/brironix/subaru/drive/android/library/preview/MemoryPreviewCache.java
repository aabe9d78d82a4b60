/*
 * Keeps reference-counted preview bitmaps in memory, grouped by folio id into lists of entries
 * that each record orientation, width, height and preview version. A lookup scans the folio's list
 * for an entry matching all four values. cachePreview retains a bitmap when it adds an entry, and
 * trimCache releases each entry of every folio not in the keep set, so the map holds one reference
 * per entry. Every method that touches the map synchronizes on the instance.
 */
package com.brironix.subaru.drive.android.library.preview;

import com.brironix.subaru.drive.android.image.RefCountedBitmap;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.Orientation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Caches previews in memory. Supports trimming.
 */
class MemoryPreviewCache implements PreviewCache {
    /**
     * Records the four values a lookup must match exactly, plus the bitmap reference that this
     * entry holds.
     */
    private static class CacheEntry {
        public final RefCountedBitmap bitmapRefCounter;
        public final Orientation orientation;
        public final int width;
        public final int height;
        public final int version;

        CacheEntry(RefCountedBitmap bitmapRefCounter, Orientation orientation, int width, int height, int version) {
            this.bitmapRefCounter = bitmapRefCounter;
            this.orientation = orientation;
            this.width = width;
            this.height = height;
            this.version = version;
        }
    }

    /**
     * One folio can have several entries, for example other sizes, both orientations, or older
     * versions. Entries are never removed one at a time, only as a whole list when trimCache drops
     * the folio.
     */
    private final HashMap<String, List<CacheEntry>> _folioIdToCacheEntries = new HashMap<String, List<CacheEntry>>();

    @Override
    public synchronized RefCountedBitmap getPreview(PreviewDescriptor previewDescriptor) {
        Folio requestedFolio = previewDescriptor.folio;
        Orientation requestedOrientation = previewDescriptor.orientation;
        int requestedWidth = previewDescriptor.dimensions.width;
        int requestedHeight = previewDescriptor.dimensions.height;
        // The version comes from the folio's portrait or landscape counter, depending on the
        // orientation. If that counter changes, older entries stop matching and the lookup misses.
        int requestedVersion = previewDescriptor.orientation == Orientation.PORTRAIT ? previewDescriptor.folio.getPortraitPreviewVersion() : previewDescriptor.folio.getLandscapePreviewVersion();

        List<CacheEntry> folioCachedImages = _folioIdToCacheEntries.get(requestedFolio.getId());

        if (folioCachedImages != null) {
            for (CacheEntry cacheEntry : folioCachedImages) {
                if ((cacheEntry.width == requestedWidth)
                        && (cacheEntry.height == requestedHeight)
                        && (cacheEntry.orientation == requestedOrientation)
                        && (cacheEntry.version == requestedVersion)) {
                    // Returns the first exact match as stored. This method calls neither retain
                    // nor release.
                    return cacheEntry.bitmapRefCounter;
                }
            }
            return null;
        } else {
            return null;
        }
    }


    @Override
    public synchronized boolean cachePreview(RefCountedBitmap bitmapRefCounter, PreviewDescriptor descriptor) {
        Folio folio = descriptor.folio;
        Orientation orientation = descriptor.orientation;
        int width = descriptor.dimensions.width;
        int height = descriptor.dimensions.height;
        int version = descriptor.orientation == Orientation.PORTRAIT ? descriptor.folio.getPortraitPreviewVersion() : descriptor.folio.getLandscapePreviewVersion();

        String folioId = folio.getId();

        // A duplicate is detected with the same four-value match that getPreview uses.
        List<CacheEntry> folioCachedImages = _folioIdToCacheEntries.get(folioId);

        boolean bitmapFound = false;

        if (folioCachedImages != null) {
            for (CacheEntry cacheEntry : folioCachedImages) {
                bitmapFound = ((height == cacheEntry.height)
                        && (width == cacheEntry.width)
                        && (orientation == cacheEntry.orientation)
                        && (version == cacheEntry.version));
                if (bitmapFound) {
                    break;
                }
            }
        } else {
            // The new empty list goes into the map before the add below, so the entry is always
            // reachable through its folio id.
            folioCachedImages = new ArrayList<CacheEntry>(2);
            _folioIdToCacheEntries.put(folioId, folioCachedImages);
        }

        if (!bitmapFound) {
            // The entry takes its own reference, balanced by the release in
            // uncachePreviewsByFolioId. For a duplicate nothing is retained, and the caller's
            // reference is left untouched.
            bitmapRefCounter.retain();
            folioCachedImages.add(new CacheEntry(bitmapRefCounter, orientation, width, height, version));
        }

        // Returns true both when an entry was added and when an equal one already existed.
        return true;
    }

    @Override
    public synchronized boolean isCached(PreviewDescriptor descriptor) {
        // Re-enters the same lock through getPreview, so it uses the same matching rules.
        return getPreview(descriptor) != null;
    }

    @Override
    public synchronized void trimCache(Collection<Folio> foliosToKeep) {
        Set<String> validFolioIds = new HashSet<String>(foliosToKeep.size());
        for (Folio folio : foliosToKeep) {
            validFolioIds.add(folio.getId());
        }

        // Ids are collected first and removed afterwards, because removing from the map while
        // iterating its keySet would throw ConcurrentModificationException. For example, with A, B
        // and C cached and only B kept, A and C are removed.
        List<String> cached_folio_ids = new ArrayList<String>();

        for (String cachedFolioId : _folioIdToCacheEntries.keySet()) {
            if (!validFolioIds.contains(cachedFolioId)) {
                cached_folio_ids.add(cachedFolioId);
            }
        }

        for (String invalidFolioId : cached_folio_ids) {
            uncachePreviewsByFolioId(invalidFolioId);
        }
    }

    private synchronized void uncachePreviewsByFolioId(String folioId) {
        List<CacheEntry> uncachedFolioList = _folioIdToCacheEntries.remove(folioId);

        if (uncachedFolioList != null) {
            for (CacheEntry uncachedFolio : uncachedFolioList) {
                // Releases the reference taken when the entry was cached. Each entry is released
                // exactly once, since the list is first removed from the map.
                uncachedFolio.bitmapRefCounter.release();
            }
        }
    }
}
