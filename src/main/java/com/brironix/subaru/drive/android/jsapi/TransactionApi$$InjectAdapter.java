/*
 * Wires TransactionApi into a Dagger object graph. In attach the linker hands over one binding per
 * injected field plus a members-only binding for the JsApiService superclass, and getDependencies
 * reports all of them for graph validation. get and injectMembers then pull a value from each
 * binding and assign it straight to TransactionApi's package-visible fields. attach must run
 * before get or injectMembers, because every binding field is null until it does.
 */
package com.brironix.subaru.drive.android.jsapi;

import com.brironix.subaru.drive.android.auth.AuthenticationProvider;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.library.operation.OperationFactory;
import com.brironix.subaru.drive.android.library.operation.OperationManager;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding adapter for TransactionApi
 */
public final class TransactionApi$$InjectAdapter extends Binding<TransactionApi>
        implements MembersInjector<TransactionApi>, Provider<TransactionApi> {
    private Binding<OperationFactory> _libraryOperationFactory;
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<LibraryModel> _libraryModel;
    private Binding<OperationManager> _operationManager;
    private Binding<BackgroundExecutor> _executor;
    /**
     * Members-only binding for the superclass, used to fill JsApiService's own injected fields
     * rather than to create an instance.
     */
    private Binding<JsApiService> _jsApiServiceBinding;

    public TransactionApi$$InjectAdapter() {
        // Registers under both the provide key and the members key, with the singleton flag set,
        // matching the @Singleton annotation on TransactionApi.
        super("com.brironix.subaru.drive.android.jsapi.TransactionApi", "members/com.brironix.subaru.drive.android.jsapi.TransactionApi",
                true, TransactionApi.class);
    }

    @Override
    public void attach(Linker linker) {
        _libraryOperationFactory = (Binding<OperationFactory>) linker.requestBinding("com.brironix.subaru.drive.android.library.operation.OperationFactory",
                TransactionApi.class);
        _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.brironix.subaru.drive.android.auth.AuthenticationProvider",
                TransactionApi.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.brironix.subaru.drive.android.library.model.LibraryModel",
                TransactionApi.class);
        _operationManager = (Binding<OperationManager>) linker.requestBinding("com.brironix.subaru.drive.android.library.operation.OperationManager",
                TransactionApi.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor",
                TransactionApi.class);
        // Uses the members/ key with two extra boolean flags, so the result injects JsApiService's
        // fields instead of providing a JsApiService.
        _jsApiServiceBinding = (Binding<JsApiService>) linker.requestBinding("members/com.brironix.subaru.drive.android.jsapi.JsApiService",
                TransactionApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> dependencies) {
        // All six bindings go into dependencies and none into getBindings.
        dependencies.add(_libraryOperationFactory);
        dependencies.add(_authenticationProvider);
        dependencies.add(_libraryModel);
        dependencies.add(_operationManager);
        dependencies.add(_executor);
        dependencies.add(_jsApiServiceBinding);
    }

    @Override
    public TransactionApi get() {
        // Built with the no-argument constructor and then injected, so callers receive an instance
        // whose injected fields have already been assigned.
        TransactionApi result = new TransactionApi();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(TransactionApi object) {
        object._libraryOperationFactory = _libraryOperationFactory.get();
        object._authenticationProvider = _authenticationProvider.get();
        object._libraryModel = _libraryModel.get();
        object._operationManager = _operationManager.get();
        object._executor = _executor.get();
        // Runs after this class's own fields are set, so the superclass members are injected last.
        _jsApiServiceBinding.injectMembers(object);
    }
}
