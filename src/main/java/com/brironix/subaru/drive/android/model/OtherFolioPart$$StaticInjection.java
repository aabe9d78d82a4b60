/*
 * Fills OtherFolioPart's static _persistenceManager. attach looks up the PersistenceManager
 * binding, and inject, which runs after linking, stores the instance in the static field that
 * getDao uses to create its Dao.
 */
package com.brironix.subaru.drive.android.model;

import com.brironix.subaru.drive.android.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A Dagger StaticInjection for OtherFolioPart.
 */
public final class OtherFolioPart$$StaticInjection extends StaticInjection {

	private Binding<PersistenceManager> _persistenceManager;

	@Override
	public void attach(Linker linker) {
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
				"com.brironix.subaru.drive.android.persistence.PersistenceManager", OtherFolioPart.class);
	}

	@Override
	public void inject() {
		OtherFolioPart._persistenceManager = _persistenceManager.get();
	}
}
