/*
 * Sets the FolioOpenController field of an existing ViewFolio through the injection library.
 * attach looks up the controller binding and the Operation members binding by key, getDependencies
 * lists both for members injection, and injectMembers sets the field and then passes the object to
 * the Operation binding. attach must come first, or both bindings are still null.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.library.FolioOpenController;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Static injection adapter class for ViewFolio
 * 
 */
public final class ViewFolio$$InjectAdapter extends Binding<ViewFolio> implements MembersInjector<ViewFolio> {
	
	private Binding<FolioOpenController> _folioOpenController;
	private Binding<Operation>           supertype;
	
	public ViewFolio$$InjectAdapter() {
		super(null,
				"members/com.brironix.subaru.drive.android.library.operation.ViewFolio",
				false,
				ViewFolio.class);
	}
	
	@Override
	public void attach(Linker linker) {
		this._folioOpenController = (Binding<FolioOpenController>)linker.requestBinding("com.brironix.subaru.drive.android.library.FolioOpenController",
				ViewFolio.class);
		// The members/ key asks for the binding that injects Operation's fields.
		this.supertype = (Binding<Operation>)linker.requestBinding("members/com.brironix.subaru.drive.android.library.operation.Operation",
				ViewFolio.class,
				false,
				true);
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(this._folioOpenController);
		injectMembersBindings.add(this.supertype);
	}
	
	@Override
	public void injectMembers(ViewFolio object) {
		object._folioOpenController = this._folioOpenController.get();
		this.supertype.injectMembers(object);
		
	}
}
