/*
 * Dagger binding that supplies SignalingArrayList instances by calling its no-argument
 * constructor. It declares no dependencies, and the false flag marks it as non-singleton, so each
 * get() builds a separate list.
 */
package com.brironix.subaru.drive.android.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {
    public SignalingArrayList$$InjectAdapter() {
        super("com.brironix.subaru.drive.android.signal.collection.SignalingArrayList<E>", "members/com.brironix.subaru.drive.android.signal.collection.SignalingArrayList", false, com.brironix.subaru.drive.android.signal.collection.SignalingArrayList.class);
    }

    @Override
    public SignalingArrayList get() {
        return new SignalingArrayList();
    }

}
