/*
 * Downloads a folio's preview for one orientation through the distribution service, then scales it
 * to the descriptor's width and height. The scaled bitmap is the one returned. If scaling produced
 * a new bitmap, the downloaded one is released, and a failed download gives null.
 */
package com.brironix.subaru.drive.android.library.preview;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.distribution.DistributionService;
import com.brironix.subaru.drive.android.image.BitmapFactory;
import com.brironix.subaru.drive.android.image.RefCountedBitmap;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.Orientation;

class RemotePreviewProvider implements PreviewProvider {

    private final BitmapFactory _bitmapFactory;
    private final DistributionService _distributionService;

    public RemotePreviewProvider(DistributionService distributionService, BitmapFactory bitmapFactory) {
        _distributionService = distributionService;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor previewRequest) throws InterruptedException {
        Folio folio = previewRequest.folio;
        Orientation orientation = previewRequest.orientation;
        int targetWidth = previewRequest.dimensions.width;
        int targetHeight = previewRequest.dimensions.height;


        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Starting download.", android.os.Process.myTid(), previewRequest);
        // The download covers only folio and orientation. The requested size is applied afterwards
        // by scaling.
        RefCountedBitmap downloadedPreview = _distributionService.getLibraryPreview(folio, orientation);

        if (downloadedPreview != null) {
            RefCountedBitmap outputBitmap = _bitmapFactory.createScaledBitmap(downloadedPreview, targetWidth, targetHeight);
            // If the factory returns the same object, its reference passes to the caller instead
            // of being released. Otherwise only the scaled copy leaves this method, so the
            // download's reference is dropped here.
            if (outputBitmap != downloadedPreview) {
                downloadedPreview.release();
            }
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Successfully downloaded.", android.os.Process.myTid(), previewRequest);
            return outputBitmap;
        } else {
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Download failed.", android.os.Process.myTid(), previewRequest);
            return null;
        }
    }
}
