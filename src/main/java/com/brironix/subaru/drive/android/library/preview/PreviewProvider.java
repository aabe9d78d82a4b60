package com.brironix.subaru.drive.android.library.preview;

import com.brironix.subaru.drive.android.image.RefCountedBitmap;

/**
 * A non-caching source for Previews.  Note that depending on the Provider used, any call to this could be taking tens of seconds, maybe longer,
 * to respond, or could be prompting an immediate return. This class is generally only used in places where both of those scenarios are
 * acceptable/handled.
 */
interface PreviewProvider {

    /**
     * May block for a long time; returns null when no preview could be produced.
     */
    public RefCountedBitmap getPreview(PreviewDescriptor previewRequest) throws InterruptedException;
}
