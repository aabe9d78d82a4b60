package com.brironix.subaru.drive.android.library.preview;

import com.brironix.subaru.drive.android.image.RefCountedBitmap;
import com.brironix.subaru.drive.android.model.Folio;

import java.util.Collection;

/**
 * Keeps a certain number of previews in memory or archives them on long-term storage.
 */
public interface PreviewCache extends PreviewProvider {
    /**
     * Stores a preview for the given folio in this cache. Make sure to call {@link #isCached(PreviewDescriptor)} first if you can, as that
     * method is likely to be less expensive than {@link #cachePreview(RefCountedBitmap, PreviewDescriptor)} itself.
     */
    public boolean cachePreview(RefCountedBitmap bitmapRefCounter, PreviewDescriptor descriptor);


    /**
     * Determines if a preview already exists in this cache.
     */
    public boolean isCached(PreviewDescriptor previewRequest);

    /**
     * Trims the previews in this cache.
     * Recent folios, those in the "favorite list" or the like should be specified in {@code foliosToKeep}.  The implementation however may do what is most
     * appropriate and keep a "safe" number of folios around that won't be trimmed.
     */
    public void trimCache(Collection<Folio> foliosToKeep) throws InterruptedException;
}
