/*
 * Dagger binding that creates the one FolioFactory and fills its applicationGraph field. attach
 * asks the linker for the ObjectGraph binding, and getDependencies reports that binding so the
 * graph can check it. get builds a FolioFactory and then calls injectMembers. attach must run
 * before get or injectMembers, because until then applicationGraph is null.
 */
package com.brironix.subaru.drive.android.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger InjectAdapter for FolioFactory.
 */
public final class FolioFactory$$InjectAdapter extends Binding<FolioFactory> implements MembersInjector<FolioFactory>, Provider<FolioFactory>
{
	private Binding<ObjectGraph> applicationGraph;

	public FolioFactory$$InjectAdapter()
	{
		// The third argument, true, marks the binding as a singleton, which matches the @Singleton
		// annotation on FolioFactory.
		super("com.brironix.subaru.drive.android.model.FolioFactory", "members/com.brironix.subaru.drive.android.model.FolioFactory", true, FolioFactory.class);
	}

	@Override
	public void attach(Linker linker)
	{
		applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", FolioFactory.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> dependencies)
	{
		dependencies.add(applicationGraph);
	}

	@Override
	public FolioFactory get()
	{
		FolioFactory result = new FolioFactory();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(FolioFactory object)
	{
		object.applicationGraph = applicationGraph.get();
	}
}
