/*
 * Lets the Dagger object graph fill the injected SignalFactory field of CustomVideoControls.
 * attach looks up the binding by key, getDependencies reports it as a members dependency, and
 * injectMembers assigns its value. attach must run first, or injectMembers dereferences a null
 * binding.
 */
package com.brironix.subaru.drive.android.content.overlays;

import com.brironix.subaru.drive.android.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls> implements MembersInjector<CustomVideoControls> {
    private Binding<SignalFactory> _signalFactory;

    public CustomVideoControls$$InjectAdapter() {
        // The null provide key makes this a members-only binding that never constructs the view,
        // and false marks it as not a singleton.
        super(null, "members/com.brironix.subaru.drive.android.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
    }

    @Override public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.brironix.subaru.drive.android.signal.SignalFactory", CustomVideoControls.class);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
    }

    @Override public void injectMembers(CustomVideoControls object) {
        object._signalFactory = _signalFactory.get();
    }
}
