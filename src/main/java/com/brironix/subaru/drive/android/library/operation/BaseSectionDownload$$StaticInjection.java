/*
 * Injects the static PersistenceManager field of BaseSectionDownload: attach requests its binding
 * from the Linker, and inject, which needs attach to have run first, stores the bound value.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BaseSectionDownload$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)
        linker.requestBinding("com.brironix.subaru.drive.android.persistence.PersistenceManager", BaseSectionDownload.class);
  }

  @Override
  public void inject() {
    // This is a class-wide field, so every BaseSectionDownload instance shares this one
    // PersistenceManager.
    BaseSectionDownload._persistenceManager = _persistenceManager.get();
  }
}
