/*
 * Dagger binding for ModelObjectCache. attach looks up the ObjectGraph binding and the superclass
 * member binding. get uses the no-argument constructor, then sets applicationGraph and injects the
 * ReferenceObjectCache members.
 */
package com.brironix.subaru.drive.android.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache>
		implements MembersInjector<ModelObjectCache>, Provider<ModelObjectCache> {

	private Binding<ObjectGraph> applicationGraph;
	private Binding<ReferenceObjectCache> supertype;

	public ModelObjectCache$$InjectAdapter() {
		super("com.brironix.subaru.drive.android.persistence.ModelObjectCache", "members/com.brironix.subaru.drive.android.persistence.ModelObjectCache", true, ModelObjectCache.class);
	}


	public void attach(Linker linker) {
		applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class);
		supertype = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, false, true);
	}

	public void getDependencies(Set<Binding<?>> injectableDependencies, Set<Binding<?>> dependencies) {
		// Both go under plain dependencies because the constructor takes no arguments and each
		// binding is used only in injectMembers.
		dependencies.add(this.applicationGraph);
		dependencies.add(this.supertype);
	}

	public ModelObjectCache get() {
		ModelObjectCache result = new ModelObjectCache();
		injectMembers(result);
		return result;
	}

	public void injectMembers(ModelObjectCache object) {
		// put calls applicationGraph.inject for PostConstruct objects, so this must be set before
		// any such object is stored.
		object.applicationGraph = this.applicationGraph.get();
		this.supertype.injectMembers(object);
	}
}
