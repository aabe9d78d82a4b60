/*
 * An operation that signs a user in by passing its stored username, password and token to the
 * injected AuthenticationProvider when its work runs.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.auth.AuthenticationProvider;
import com.brironix.subaru.drive.android.library.model.LibraryModel;

import javax.inject.Inject;

public class SignIn extends Operation<Void> {

    @Inject
    LibraryModel _libraryModel;

    @Inject
    AuthenticationProvider _authenticationProvider;

    private String _username, _password, _token;

    protected SignIn(String username, String password, String token) {
        super(true);
        _username = username;
        _password = password;
        _token = token;

        // Marks the sign-in as one that can be cancelled.
        _isCancelable = true;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        // Reads the injected _libraryModel, so field injection must already have run.
        this.setOwner(_libraryModel);
    }

    /**
     * Any exception from authenticate() propagates out of doWork() unchanged.
     */
    @Override
    protected void doWork() throws Throwable {
        // Authenticate the user
        _authenticationProvider.authenticate(_username, _password, _token);
    }
}
