/*
 * Builds AuthenticationFragment instances for the Dagger object graph and fills their six injected
 * fields. The linker must call attach first, which resolves one Binding per dependency by its key
 * string. getDependencies then reports those bindings as members-injection dependencies, and get
 * or injectMembers later reads each binding's value into the fragment. Calling get or
 * injectMembers before attach would dereference null bindings.
 */
package com.brironix.subaru.drive.android.auth;

import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;
import com.brironix.subaru.drive.android.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * InjectAdapter class to inject Authentication fragment
 * 
 */
public final class AuthenticationFragment$$InjectAdapter extends Binding<AuthenticationFragment> implements MembersInjector<AuthenticationFragment>,
    Provider<AuthenticationFragment> {

    /**
     * Each of these holds the resolved binding for the injected field of the same name; all six
     * stay null until attach runs.
     */
    private Binding<LibraryModel> _libraryModel;
    private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
    private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<ExternalIntentHandler> _externalIntentHandler;

    public AuthenticationFragment$$InjectAdapter() {
        // The false flag leaves the fragment unscoped, so each get returns a new instance rather
        // than a shared one.
        super("com.brironix.subaru.drive.android.auth.AuthenticationFragment", "members/com.brironix.subaru.drive.android.auth.AuthenticationFragment",
            false, AuthenticationFragment.class);
    }

    /**
     * The key strings are the fully qualified type names, so renaming or moving any dependency
     * class means updating its key here. Passing AuthenticationFragment.class as requiredBy ties
     * each request to the class that needs it.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(final Linker linker) {
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.brironix.subaru.drive.android.library.model.LibraryModel",
            AuthenticationFragment.class);
        _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding(
            "com.brironix.subaru.drive.android.auth.AuthenticationHandlerFactory", AuthenticationFragment.class);
        _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding(
            "com.brironix.subaru.drive.android.auth.AuthProgressDialogFactory", AuthenticationFragment.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.NetworkUtils",
            AuthenticationFragment.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.brironix.subaru.drive.android.configuration.SettingsService",
            AuthenticationFragment.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.brironix.subaru.drive.android.utils.ExternalIntentHandler",
            AuthenticationFragment.class);
    }

    /**
     * Only injectMembersBindings is filled, because the fragment's constructor takes no arguments
     * and all six dependencies arrive through fields; getBindings is left untouched.
     */
    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_authenticationHandlerFactory);
        injectMembersBindings.add(_authProgressDialogFactory);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_externalIntentHandler);
    }

    /**
     * Uses the public no-argument constructor, then fills the fields, so a fragment from get has
     * every dependency set.
     */
    @Override
    public AuthenticationFragment get() {
        AuthenticationFragment result = new AuthenticationFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Writes the package-private fields of AuthenticationFragment directly, so this class must
     * stay in that package and those fields must not become private.
     */
    @Override
    public void injectMembers(final AuthenticationFragment object) {
        object._libraryModel = this._libraryModel.get();
        object._authenticationHandlerFactory = this._authenticationHandlerFactory.get();
        object._authProgressDialogFactory = this._authProgressDialogFactory.get();
        object._networkUtils = this._networkUtils.get();
        object._settingsService = this._settingsService.get();
        object._externalIntentHandler = this._externalIntentHandler.get();
    }

}
