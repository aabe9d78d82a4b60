/*
 * Lets Dagger obtain SignalFactory instances; get calls the no-argument constructor and returns
 * the result, as there are no fields to inject.
 */
package com.brironix.subaru.drive.android.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory>
        implements Provider<SignalFactory> {

    public SignalFactory$$InjectAdapter() {
        super("com.brironix.subaru.drive.android.signal.SignalFactory", "members/com.brironix.subaru.drive.android.signal.SignalFactory", true, SignalFactory.class);
    }

    @Override
    public SignalFactory get() {
        SignalFactory result = new SignalFactory();
        return result;
    }
}
