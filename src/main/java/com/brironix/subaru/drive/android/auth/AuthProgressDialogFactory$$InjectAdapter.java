/*
 * Supplies AuthProgressDialogFactory instances to the Dagger object graph. It has no members or
 * dependencies to link, so it only constructs the object; the true flag passed to the superclass
 * registers the binding as a singleton.
 */
package com.brironix.subaru.drive.android.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * InjectAdapter for AuthProgressDialogFactory.class
 * 
 */
public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory> implements
    Provider<AuthProgressDialogFactory> {

    public AuthProgressDialogFactory$$InjectAdapter() {
        super("com.brironix.subaru.drive.android.auth.AuthProgressDialogFactory",
            "members/com.brironix.subaru.drive.android.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
    }

    @Override
    public AuthProgressDialogFactory get() {
        return new AuthProgressDialogFactory();
    }

}
