/*
 * Supplies the AuthenticationHandlerFactory singleton (the true flag) to the Dagger object graph.
 * attach resolves the LibraryModel binding and must run before get or injectMembers. After
 * construction through the no-argument constructor, that value is written into the factory's
 * package-private field.
 */
package com.brironix.subaru.drive.android.auth;

import com.brironix.subaru.drive.android.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * InjectAdapter for AuthenticationHandlerFactory.class
 * 
 */
public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory> implements
    MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory> {

    /**
     * Null until attach runs; get and injectMembers read through it.
     */
    private Binding<LibraryModel> _libraryModel;
    
    public AuthenticationHandlerFactory$$InjectAdapter() {
        super("com.brironix.subaru.drive.android.auth.AuthenticationHandlerFactory", "members/com.brironix.subaru.drive.android.auth.AuthenticationHandlerFactory",
            true, AuthenticationHandlerFactory.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(final Linker linker) {
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.brironix.subaru.drive.android.library.model.LibraryModel",
            AuthenticationHandlerFactory.class);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        // LibraryModel is reported only as a members-injection dependency, since the factory's
        // constructor takes no arguments and receives the model through a field.
        injectMembersBindings.add(_libraryModel);
    }

    @Override
    public AuthenticationHandlerFactory get() {
        AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(final AuthenticationHandlerFactory object) {
        // Assigns the field directly, so this class must stay in the factory's package and the
        // field must not become private.
        object._libraryModel = this._libraryModel.get();
    }

}
