/*
 * Sets the static PersistenceManager field of BaseFolioDownload. attach resolves the binding
 * through the Linker, and inject copies its value into the class field, so attach must run first
 * or inject would dereference a null binding.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Dagger static injection of {@code BaseFolioDownload._persistenceManager}.
 */
public final class BaseFolioDownload$$StaticInjection extends StaticInjection {
    private Binding<PersistenceManager> _persistenceManager;

    @Override public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.brironix.subaru.drive.android.persistence.PersistenceManager", BaseFolioDownload.class);
    }

    @Override public void inject() {
        BaseFolioDownload._persistenceManager = _persistenceManager.get();
    }
}
