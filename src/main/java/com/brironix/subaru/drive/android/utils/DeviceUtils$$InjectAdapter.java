package com.brironix.subaru.drive.android.utils;

import android.content.res.Resources;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger {@link Binding} adapter that provides dependency injection.
 */
public final class DeviceUtils$$InjectAdapter
                  extends Binding<DeviceUtils> 
				  implements MembersInjector<DeviceUtils>, 
				             Provider<DeviceUtils> {

	private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
	private Binding<Resources> _resources;

	/**
	 * A constructor adapter binding for injection.
	 */
	public DeviceUtils$$InjectAdapter() {
		super("com.brironix.subaru.drive.android.utils.DeviceUtils", 
			"members/com.brironix.subaru.drive.android.utils.DeviceUtils", 
			true, DeviceUtils.class);
	}

	/**
	 * Configures the Dagger Binding by setting up all other dependencies.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// The keys must match the fully qualified type names used to bind these dependencies.
		_sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.brironix.subaru.drive.android.utils.SharedPreferencesFactory", DeviceUtils.class);
		_resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DeviceUtils.class);
	}

	/**
	 * Mentions all class dependencies needed to perform injection.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, 
	                     Set<Binding<?>> injectMembersBindings) {
		// Both are field injections, so they go in the members set and none go in the constructor
		// set.
		injectMembersBindings.add(_sharedPreferencesFactory);
		injectMembersBindings.add(_resources);
	}

	/**
	 * Returns an injected instance of the class requested.
	 */
	@Override
	public DeviceUtils get() {
		DeviceUtils object = new DeviceUtils();
		// The constructor takes no arguments, so the fields are only filled in after construction;
		// they are null inside the constructor.
		injectMembers(object);
		return object;
	}

	/**
	 * Performs injection on a given object.
	 */
	@Override
	public void injectMembers(DeviceUtils object) {
		object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
		object._resources = _resources.get();
	}

}
