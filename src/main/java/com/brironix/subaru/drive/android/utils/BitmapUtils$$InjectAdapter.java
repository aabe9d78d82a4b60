package com.brironix.subaru.drive.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger {@link Binding} adapter that provides dependency injection.
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils> 
									implements Provider<BitmapUtils> {

	/**
	 * A constructor adapter binding for injection.
	 */
	public BitmapUtils$$InjectAdapter() {
		// The final true marks the binding as a singleton, to match the @Singleton annotation.
		super("com.brironix.subaru.drive.android.utils.BitmapUtils", 
			"members/com.brironix.subaru.drive.android.utils.BitmapUtils", 
			true, BitmapUtils.class);
	}

	/**
	 * Returns an instance of the requested dependency.
	 */
	@Override
	public BitmapUtils get() {
		// Builds a new instance on each call; single-instance behavior has to come from the
		// surrounding binding setup.
		return new BitmapUtils();
	}

}
