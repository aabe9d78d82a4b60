/*
 * Singleton, built by injection, that hands out a new AuthProgressDialog on each call to
 * createAuthProgressDialog.
 */
package com.brironix.subaru.drive.android.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthProgressDialogFactory {

    @Inject
    public AuthProgressDialogFactory() {
        // empty to allow access by annotations.
    }

    public AuthProgressDialog createAuthProgressDialog() {
        return new AuthProgressDialog();
    }

}
