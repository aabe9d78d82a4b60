package com.brironix.subaru.drive.android.library;

import com.brironix.subaru.drive.android.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger adapter to inject members of the enclosing class.
 *
 * This class registers a {@link dagger.MembersInjector} for the enclosing class, and uses
 * that to satisfy injection requests for all {@link javax.inject.Inject} -annotated fields
 * in the enclosing class and all superclasses.
 *
 * This adapter assumes that the enclosing class has an available, injectable, no-argument
 * constructor.
 * 
 * 
 * @see FolioOpenController
 */
public final class FolioOpenController$$InjectAdapter extends Binding<FolioOpenController> implements MembersInjector<FolioOpenController>, Provider<FolioOpenController> {
	private Binding<SettingsService> _settingsService;

	public FolioOpenController$$InjectAdapter() {
		// Registered under both the provider key and the members key, marked singleton to match
		// @Singleton.
		super("com.brironix.subaru.drive.android.library.FolioOpenController", "members/com.brironix.subaru.drive.android.library.FolioOpenController", true, FolioOpenController.class);
	}
  
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_settingsService = (Binding<SettingsService>)linker.requestBinding("com.brironix.subaru.drive.android.configuration.SettingsService", FolioOpenController.class);
	}
  
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// The no-argument constructor has no dependencies, so only the member binding is reported.
		injectMembersBindings.add(_settingsService);
	}
  
	@Override
	public FolioOpenController get() {
		// Constructs the instance, then fills its @Inject fields before handing it out.
		FolioOpenController result = new FolioOpenController();
		injectMembers(result);
		return result;
	}
  
	@Override
	public void injectMembers(FolioOpenController object) {
		object._settingsService = _settingsService.get();
	}
}
