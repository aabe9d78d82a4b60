/*
 * Dagger binding for OtherFolioPart, which has no instance fields of its own to inject.
 * injectMembers delegates to the members binding of FolioPart, requested in attach under the
 * "members/" key, so inherited @Inject fields get filled. Since the constructor passes false for
 * singleton, each get builds a new instance through the package-private no-arg constructor.
 */
package com.brironix.subaru.drive.android.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger InjectAdapter for OtherFolioPart.
 */
public final class OtherFolioPart$$InjectAdapter extends Binding<OtherFolioPart> implements MembersInjector<OtherFolioPart>, Provider<OtherFolioPart>
{
	private Binding<FolioPart> supertype;

	public OtherFolioPart$$InjectAdapter()
	{
		super("com.brironix.subaru.drive.android.model.OtherFolioPart", "members/com.brironix.subaru.drive.android.model.OtherFolioPart", false, OtherFolioPart.class);
	}

	@Override
	public void attach(Linker linker)
	{
		// false for mustHaveInjections lets FolioPart resolve even if it declares no injectable
		// members.
		supertype = (Binding<FolioPart>) linker.requestBinding("members/com.brironix.subaru.drive.android.model.FolioPart", OtherFolioPart.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> dependencies)
	{
		dependencies.add(supertype);
	}

	@Override
	public OtherFolioPart get()
	{
		OtherFolioPart result = new OtherFolioPart();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(OtherFolioPart object)
	{
		supertype.injectMembers(object);
	}
}
