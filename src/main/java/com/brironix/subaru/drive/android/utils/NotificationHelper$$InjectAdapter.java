/*
 * Supplies NotificationHelper to the Dagger object graph as a singleton binding with no
 * dependencies, so nothing needs attaching and get just calls the no-argument constructor.
 */
package com.brironix.subaru.drive.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link NotificationHelper}.
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper>
    implements Provider<NotificationHelper> {
    public NotificationHelper$$InjectAdapter() {
        super(
            "com.brironix.subaru.drive.android.utils.NotificationHelper",
            "members/com.brironix.subaru.drive.android.utils.NotificationHelper",
            true,
            NotificationHelper.class);
    }

    @Override
    public NotificationHelper get() {
        NotificationHelper object = new NotificationHelper();
        return object;
    }
}
