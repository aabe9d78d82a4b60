/*
 * Defines a sortable loading priority built from a content type, a lifecycle state and an integer
 * sub-priority. compareTo orders instances by these fields through a fixed chain of tie-breaks.
 * Instances are immutable once built.
 */
package com.brironix.subaru.drive.android.content;

import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle.LifecycleState;

/**
 * Represents a subsystem relative loading priority
 *
 * lower priority is more important
 * lower sub-priority is more important
 */

public class LoadPriority implements Comparable<LoadPriority>  {

    /**
     * compareTo reads these ordinals only in its last tie-break, after lifecycle state and
     * sub-priority have come out equal.
     */
    public static enum ContentType { //order of enum is priority order
        OVERLAY_VIEWPORT,
        TILE_VIEWPORT,
        OVERLAY,
        TILE_FOREGROUND,
        OVERLAY_BACKGROUND,
        TILE_BACKGROUND
    }

    private final ContentType _contentType;
    private final LifecycleState _lifecycleState;
    private final int _subPriority; //lowest to highest

    /**
     * Construct a new LoadPriority instance.
     */

    public LoadPriority(ContentType contentType, LifecycleState lifecycleState, int subPriority){
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _subPriority = subPriority;
    }

    /**
     * The smaller numbers take priority over larger numbers
     * the smallest is best.
     */
    @Override
    public int compareTo (LoadPriority another) {

        // A null argument makes this instance compare as smaller.
        if(another == null) {
            return -1;
        }

        // TILE_BACKGROUND is checked before every other field. An instance of that type compares
        // smaller than one of any other type, whatever its lifecycle state or sub-priority.
        if(_contentType == ContentType.TILE_BACKGROUND && another._contentType != ContentType.TILE_BACKGROUND) {
            return -1;
        }

        if(_contentType != ContentType.TILE_BACKGROUND && another._contentType == ContentType.TILE_BACKGROUND) {
            return 1;
        }

        // A higher lifecycle ordinal compares smaller, so the state declared later in
        // LifecycleState sorts first.
        if(_lifecycleState.ordinal() > another._lifecycleState.ordinal()) {
            return -1;
        }

        if(another._lifecycleState.ordinal() > _lifecycleState.ordinal()) {
            return 1;
        }

        // Only the sign of the difference is returned, so comparing sub-priority 3 with 10 gives
        // -1 rather than -7.
        final int delta = _subPriority - another._subPriority;
        if(delta > 0) {
            return 1;
        }
        else if(delta < 0) {
            return -1;
        }

        // A higher content type ordinal compares smaller. For example, OVERLAY (2) against
        // TILE_VIEWPORT (1) gives 1 - 2 = -1, and equal types give 0.
        int value = another._contentType.ordinal() - _contentType.ordinal();
        return value;
    }

    public ContentType getContentType() {
        return _contentType;
    }
    public LifecycleState getLifecycleState() {
        return _lifecycleState;
    }
    public int getSubPriority() {
        return _subPriority;
    }

    public String toString() {
        return "content type:" + _contentType +", lifecycle state:"+_lifecycleState+", sub priority:" + _subPriority;
    }


}
