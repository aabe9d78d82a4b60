/*
 * Describes one preview request as a folio, an orientation and pixel dimensions, with the height
 * derived in the constructor from the requested width. Equality compares folio, orientation and
 * width, and the hash mixes all three parts.
 */
package com.brironix.subaru.drive.android.library.preview;

import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.TargetDimension;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.Orientation;

/**
 * Immutable utility class which represents a request for a preview image. Can be used as a key in maps.
 */
public class PreviewDescriptor {
    public final Folio folio;
    public final Orientation orientation;
    public final Dimension dimensions;

    public PreviewDescriptor(Folio folio, Orientation orientation, int width) {
        this.folio = folio;
        this.orientation = orientation;
        if (width > 0) {
            TargetDimension targetDimension = folio.getTargetDimensions();

            if (targetDimension != null) {
                // Keeps the target's aspect ratio. With narrow 768, wide 1024 and width 384, the
                // scale is 2.0 and the height is 512.
                double scale = (double) targetDimension.narrowDimension / (double) width;
                int height = (int) ((double) targetDimension.wideDimension / scale);
                this.dimensions = new Dimension(width, height);
            } else {
                // Without target dimensions the height is the width times 1.777, truncated. For
                // example, width 300 gives 533.
                this.dimensions = new Dimension(width, (int) (width * 1.777));
            }
        } else {
            // Reached for any width of zero or below, so callers must skip such widths.
            throw new IllegalArgumentException("Preview requested for " + folio + " with 0 width.");
        }
    }

    @Override
    public boolean equals(Object another) {
        if (another != null) {
            if (another == this) {
                return true;
            } else if (another instanceof PreviewDescriptor) {
                PreviewDescriptor that = (PreviewDescriptor) another;
                return that.folio.equals(this.folio) && that.orientation.equals(this.orientation) && that.dimensions.width == this.dimensions.width;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The additive operator binds tighter than the shift, so this is ((folio << 2) +
        // orientation) << 2, plus the dimensions hash.
        return ((this.folio.hashCode() << 2) + this.orientation.hashCode() << 2) + this.dimensions.hashCode();
    }

    @Override
    public String toString() {
        return folio.getMagazineTitle() + ", " + orientation.toString() + ", " + dimensions.toString();
    }
}
