/*
 * Dagger 1 members injector for DpsWebViewGestureListener. It sets the TrackerService field, then
 * passes the same object to the binding of its superclass,
 * OnGestureListener.SimpleOnGestureListener, so inherited injected fields are filled too. It never
 * constructs the listener itself.
 */
package com.brironix.subaru.drive.android.webview;

import com.brironix.subaru.drive.android.analytics.TrackerService;
import com.brironix.subaru.drive.android.folioview.gesture.OnGestureListener;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger 1 based injector adapter for the {@link DpsWebViewGestureListener}.
 *
 */
public final class DpsWebViewGestureListener$$InjectAdapter
    extends Binding<DpsWebViewGestureListener> implements MembersInjector<DpsWebViewGestureListener> {

    private Binding<TrackerService> _trackerService;

    private Binding<OnGestureListener.SimpleOnGestureListener> supertype;

    public DpsWebViewGestureListener$$InjectAdapter() {
        // A null provide key means this binding can only inject existing objects, not create them.
        super(null, "members/com.brironix.subaru.drive.android.webview.DpsWebViewGestureListener", false,
            DpsWebViewGestureListener.class);
    }

    @Override
    public void attach(Linker linker) {
        _trackerService =
            (Binding<TrackerService>)linker.requestBinding("com.brironix.subaru.drive.android.analytics.TrackerService",
                DpsWebViewGestureListener.class);
        // The last two arguments let the superclass binding exist even if that class has no
        // injectable members of its own.
        supertype = (Binding<OnGestureListener.SimpleOnGestureListener>)linker
            .requestBinding("members/com.brironix.subaru.drive.android.folioview.gesture.OnGestureListener$SimpleOnGestureListener",
                DpsWebViewGestureListener.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set1) {
        set1.add(_trackerService);
        set1.add(supertype);
    }

    @Override
    public void injectMembers(DpsWebViewGestureListener object) {
        object._trackerService = _trackerService.get();
        // Superclass members are injected after the subclass field.
        supertype.injectMembers(object);
    }
}
