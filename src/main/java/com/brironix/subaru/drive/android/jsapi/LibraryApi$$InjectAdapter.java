/*
 * Lets the object graph build LibraryApi. get resolves LibraryModel and passes it to the
 * package-private constructor. It then hands the new object to the FolioApiService members binding
 * for any inherited fields. The true singleton flag means the graph keeps one LibraryApi, so every
 * mediator that asks for it shares the same service and its mediator set.
 */
package com.brironix.subaru.drive.android.jsapi;

import com.brironix.subaru.drive.android.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/*
 * Injector definition for the {@link LibraryApi} class
 */
public final class LibraryApi$$InjectAdapter extends Binding<LibraryApi>
		implements MembersInjector<LibraryApi>, Provider<LibraryApi> {

	/**
	 * LibraryModel binding
	 */
	private Binding<LibraryModel> libraryModel;

	/**
	 * FolioApiService binding
	 */
	private Binding<FolioApiService> supertype;

	public LibraryApi$$InjectAdapter() {
		super("com.brironix.subaru.drive.android.jsapi.LibraryApi",
				"members/com.brironix.subaru.drive.android.jsapi.LibraryApi",
				true,
				LibraryApi.class);
	}

	@Override
	public void attach(Linker linker) {
		libraryModel = (Binding<LibraryModel>) linker
				.requestBinding("com.brironix.subaru.drive.android.library.model.LibraryModel",
						LibraryApi.class);
		// With the members/ prefix, this binding only injects the inherited fields of an existing
		// object and never constructs one.
		supertype = (Binding<FolioApiService>) linker
				.requestBinding("members/com.brironix.subaru.drive.android.jsapi.FolioApiService",
						LibraryApi.class,
						false,
						true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		getBindings.add(libraryModel);
		injectMembersBindings.add(supertype);
	}

	@Override
	public LibraryApi get() {
		LibraryApi object = new LibraryApi(libraryModel.get());
		injectMembers(object);
		return object;
	}

	@Override
	public void injectMembers(LibraryApi object) {
		supertype.injectMembers(object);
	}
}
