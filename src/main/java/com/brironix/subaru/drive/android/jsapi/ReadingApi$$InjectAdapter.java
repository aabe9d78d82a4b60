/*
 * Lets the object graph build ReadingApi. get resolves FolioViewModel, passes it to the
 * constructor, then injects inherited FolioApiService fields through the supertype binding. The
 * singleton flag keeps a single ReadingApi, so its current-folio signals and mediator set are
 * shared by every mediator that receives it.
 */
package com.brironix.subaru.drive.android.jsapi;

import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injector definition for the {@link ReadingApi} class
 */
public final class ReadingApi$$InjectAdapter extends Binding<ReadingApi>
		implements MembersInjector<ReadingApi>, Provider<ReadingApi> {

	/**
	 * FolioViewModel binding
	 */
	private Binding<FolioViewModel> folioViewModel;

	/**
	 * Supertype binding
	 */
	private Binding<FolioApiService> supertype;

	public ReadingApi$$InjectAdapter() {
		super("com.brironix.subaru.drive.android.jsapi.ReadingApi",
				"members/com.brironix.subaru.drive.android.jsapi.ReadingApi",
				true,
				ReadingApi.class);
	}

	@Override
	public void attach(Linker linker) {
		folioViewModel = (Binding<FolioViewModel>) linker
				.requestBinding("com.brironix.subaru.drive.android.folioview.model.FolioViewModel",
						ReadingApi.class);
		supertype = (Binding<FolioApiService>) linker
				.requestBinding("members/com.brironix.subaru.drive.android.jsapi.FolioApiService",
						ReadingApi.class,
						false,
						true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		// FolioViewModel is a constructor dependency, so it goes in getBindings. The supertype
		// goes in injectMembersBindings because it only sets fields on an existing object.
		getBindings.add(folioViewModel);
		injectMembersBindings.add(supertype);
	}

	@Override
	public ReadingApi get() {
		ReadingApi object = new ReadingApi(folioViewModel.get());
		// Must follow construction, because members injection needs the instance that the
		// constructor returns.
		injectMembers(object);
		return object;
	}

	@Override
	public void injectMembers(ReadingApi object) {
		supertype.injectMembers(object);
	}
}
