/*
 * Dagger 1 static injection for FolioArchive's static PersistenceManager: attach() requests its
 * binding and inject() assigns it, and FolioArchive.getDao() reads that field, so inject() must
 * run before the first getDao() call.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FolioArchive$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.brironix.subaru.drive.android.persistence.PersistenceManager", FolioArchive.class);
  }

  @Override
  public void inject() {
    FolioArchive._persistenceManager = _persistenceManager.get();
  }
}
