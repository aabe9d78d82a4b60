/*
 * Static injection for SignalingArrayList. attach() asks the linker for the SignalFactory binding,
 * and inject() later writes the resolved factory into the list class's static field.
 */
package com.brironix.subaru.drive.android.signal.collection;

import com.brironix.subaru.drive.android.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SignalingArrayList$$StaticInjection extends StaticInjection {
    private Binding<SignalFactory> _signalFactory;

    public SignalingArrayList$$StaticInjection() {
    }

    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.brironix.subaru.drive.android.signal.SignalFactory", SignalingArrayList.class);
    }

    @Override
    public void inject() {
        // This must run before any SignalingArrayList is constructed, because each instance's
        // field initializers call createSignal on this static factory.
        SignalingArrayList._signalFactory = _signalFactory.get();
    }
}
