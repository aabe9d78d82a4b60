/*
 * Dagger binding that supplies SignalingHashMap instances through the no-argument constructor. It
 * has no dependencies, and the false flag marks it as non-singleton, so each get() returns a new
 * map.
 */
package com.brironix.subaru.drive.android.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {
    public SignalingHashMap$$InjectAdapter() {
        super("com.brironix.subaru.drive.android.signal.collection.SignalingHashMap<K, V>", "members/com.brironix.subaru.drive.android.signal.collection.SignalingHashMap", false, com.brironix.subaru.drive.android.signal.collection.SignalingHashMap.class);
    }

    @Override
    public SignalingHashMap get() {
        return new SignalingHashMap();
    }

}
