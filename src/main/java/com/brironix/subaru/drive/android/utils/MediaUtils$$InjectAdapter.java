/*
 * Supplies MediaUtils instances to the Dagger object graph. The constructor registers the
 * binding's key, its members key and the singleton flag, and get builds the object through its
 * no-argument constructor without needing any dependencies.
 */
package com.brironix.subaru.drive.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link MediaUtils}.
 */
public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils>
    implements Provider<MediaUtils> {
    public MediaUtils$$InjectAdapter() {
        super(
            "com.brironix.subaru.drive.android.utils.MediaUtils",
            "members/com.brironix.subaru.drive.android.utils.MediaUtils",
            true,
            MediaUtils.class);
    }

    @Override
    public MediaUtils get() {
        MediaUtils object = new MediaUtils();
        return object;
    }
}
