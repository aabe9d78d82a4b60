/*
 * Dagger binding for PersistenceManager, which uses field injection only and has no superclass
 * binding. attach requests the ModelObjectCache and ApplicationOpenHelper bindings by their fully
 * qualified names. get builds the object with the no-argument constructor and then sets both
 * fields.
 */
package com.brironix.subaru.drive.android.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager>
		implements MembersInjector<PersistenceManager>, Provider<PersistenceManager> {

	private Binding<ModelObjectCache> _modelObjectCache;
	private Binding<ApplicationOpenHelper> _helper;

	public PersistenceManager$$InjectAdapter() {
		super("com.brironix.subaru.drive.android.persistence.PersistenceManager", "members/com.brironix.subaru.drive.android.persistence.PersistenceManager", true, PersistenceManager.class);
	}


	public void attach(Linker linker) {
		// These keys match the provide keys of the two adapters above, which are both flagged
		// singleton.
		_modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("com.brironix.subaru.drive.android.persistence.ModelObjectCache", PersistenceManager.class);
		_helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.brironix.subaru.drive.android.persistence.ApplicationOpenHelper", PersistenceManager.class);
	}

	public void getDependencies(Set<Binding<?>> injectableDependencies, Set<Binding<?>> dependencies) {
		// Both are listed as member dependencies because the constructor takes no arguments.
		dependencies.add(this._modelObjectCache);
		dependencies.add(this._helper);
	}

	public PersistenceManager get() {
		PersistenceManager result = new PersistenceManager();
		injectMembers(result);
		return result;
	}

	public void injectMembers(PersistenceManager object) {
		// The cache is set before the helper, but createDao needs both.
		object._modelObjectCache = this._modelObjectCache.get();
		object._helper = this._helper.get();
	}
}
