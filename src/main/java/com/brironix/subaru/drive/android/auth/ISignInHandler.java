/*
 * Contract that turns a user name and password into a SignIn.
 */
package com.brironix.subaru.drive.android.auth;

import com.brironix.subaru.drive.android.library.operation.SignIn;

public interface ISignInHandler {
	SignIn signIn(String userName, String password);
}
