/*
 * Static injection for SignalingHashMap. attach() requests the SignalFactory binding from the
 * linker, and inject() stores the resolved factory in the map class's static field.
 */
package com.brironix.subaru.drive.android.signal.collection;

import com.brironix.subaru.drive.android.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SignalingHashMap$$StaticInjection extends StaticInjection {
    private Binding<SignalFactory> _signalFactory;

    public SignalingHashMap$$StaticInjection() {
    }

    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.brironix.subaru.drive.android.signal.SignalFactory", SignalingHashMap.class);
    }

    @Override
    public void inject() {
        // This must run before any SignalingHashMap is constructed, since its field initializers
        // create signals from this static factory.
        SignalingHashMap._signalFactory = _signalFactory.get();
    }
}
