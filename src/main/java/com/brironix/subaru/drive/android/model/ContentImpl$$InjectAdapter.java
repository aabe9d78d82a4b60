/*
 * Fills the injected fields of a ContentImpl instance through Dagger's runtime linking. attach
 * asks the linker for the five bindings, keyed by fully qualified type names. getDependencies
 * reports those five as members-injection dependencies. injectMembers then copies each binding's
 * instance into the matching field, so attach must run before injectMembers.
 */
package com.brironix.subaru.drive.android.model;

import com.brironix.subaru.drive.android.persistence.PersistenceManager;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.StorageUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A utility for injecting members of a class.
 */
public final class ContentImpl$$InjectAdapter extends Binding<ContentImpl> implements MembersInjector<ContentImpl> {
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<SignalFactory> _signalFactory;
    private Binding<FileUtils> _fileUtils;
    private Binding<StorageUtils> _storageUtils;
    private Binding<BackgroundExecutor> _executor;

    public ContentImpl$$InjectAdapter() {
        // A null provide key and a "members/" key mean this binding only injects fields and never
        // constructs the class, which is abstract anyway; false marks it as not a singleton.
        super(null, "members/com.brironix.subaru.drive.android.model.ContentImpl", false, ContentImpl.class);
    }

    @Override
    public void attach(Linker linker) {
        // ContentImpl.class is passed as the requester so linking errors can name who needed the
        // binding; the cast is unchecked because requestBinding returns a raw binding.
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.brironix.subaru.drive.android.persistence.PersistenceManager", ContentImpl.class);
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.brironix.subaru.drive.android.signal.SignalFactory", ContentImpl.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", ContentImpl.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.FileUtils", ContentImpl.class);
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.StorageUtils", ContentImpl.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_storageUtils);
    }

    @Override
    public void injectMembers(ContentImpl object) {
        // These fields are package-private in ContentImpl, so this assignment works only because
        // the adapter is in the same package.
        object._persistenceManager = _persistenceManager.get();
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
        object._fileUtils = _fileUtils.get();
        object._storageUtils = _storageUtils.get();
    }
}
