package com.brironix.subaru.drive.android.auth;

import com.brironix.subaru.drive.android.library.model.LibraryModel;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory to create the Authentication Handler when provided with the proper
 * parameters.
 * 
 */

@Singleton
public class AuthenticationHandlerFactory {

    /**
     * Filled in by the inject adapter, not by the constructor.
     */
    @Inject
    LibraryModel _libraryModel;

    @Inject
    public AuthenticationHandlerFactory() {
        // empty to allow access by annotations.
    }

    /**
     * Create and Return an AuthenticationHandler.
     * 
     * @param authFragment
     *            the Fragment that will be the focus of this handler.
     * @param signInHandler
     *            the handler that performs the sign in.
     * @return an instance of AuthenticationHandler
     */
    public AuthenticationHandler createAuthenticationHandler(final AuthenticationFragment authFragment, final ISignInHandler signInHandler) {
        // The model is shared by every handler; the fragment must be non-null or construction
        // throws.
        return new AuthenticationHandler(authFragment, this._libraryModel, signInHandler);
    }

}
