package com.brironix.subaru.drive.android.auth;

import com.brironix.subaru.drive.android.signal.Signal;

/**
 * Callers must handle two kinds of failure: authenticate can return false or throw. The signal
 * carries true after sign-in and false after logout, so it should match isAuthenticated.
 */
public interface AuthenticationProvider {

	/**
	 * Provides an authentication change signal that is toggled to true upon authentication and to false upon logout.
	 * @return An authentication change signal.
	 */
	Signal<Boolean> getAuthenticationChangedSignal();

	/**
	 * Checks to see if the user is currently authenticated.
	 * @return <c>true</c> if the user is currently authenticated; otherwise, <c>false</c>.
	 */
	boolean isAuthenticated();

	/**
	 * Authenticates the user using the specified username and password.
	 * @param username The username of the user being authenticated.
	 * @param password The password to use to authenticate the user.
	 * @param viewerRole The role being requested for the viewer.
	 * @return <c>true</c> if the user was successfully authenticated; otherwise, <c>false</c>.
	 */
	boolean authenticate(String username, String password, String viewerRole) throws Exception;

	/**
	 * Logs out the current user.
	 */
	void logout();
}
