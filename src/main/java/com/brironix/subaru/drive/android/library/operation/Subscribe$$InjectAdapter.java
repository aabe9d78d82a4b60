/*
 * Fills the injected fields of an existing Subscribe object through the injection library's
 * linker. attach looks up bindings for the entitlement service, the folio factory and the
 * Operation members binding; getDependencies reports all three as members-injection dependencies;
 * injectMembers then reads each binding. attach must run before injectMembers, since the binding
 * fields stay null until then.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.entitlement.EntitlementService;
import com.brironix.subaru.drive.android.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Static injection adapter class for Subscribe
 * 
 */
public final class Subscribe$$InjectAdapter extends Binding<Subscribe> implements MembersInjector<Subscribe> {
	
	private Binding<EntitlementService> _entitlementService;
	private Binding<FolioFactory> _folioFactory;
	private Binding<Operation>        supertype;
	
	public Subscribe$$InjectAdapter() {
		// A null provide key leaves only the members key, so this binding injects fields into
		// Subscribe objects but does not create them.
		super(null,
				"members/com.brironix.subaru.drive.android.library.operation.Subscribe",
				false,
				Subscribe.class);
	}
	
	@Override
	public void attach(Linker linker) {
		this._entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.brironix.subaru.drive.android.entitlement.EntitlementService",
				Subscribe.class);
		this._folioFactory = (Binding<FolioFactory>)linker.requestBinding("com.brironix.subaru.drive.android.model.FolioFactory",
				Subscribe.class);
		this.supertype = (Binding<Operation>)linker.requestBinding("members/com.brironix.subaru.drive.android.library.operation.Operation",
				Subscribe.class,
				false,
				true);
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(this._entitlementService);
		injectMembersBindings.add(this._folioFactory);
		injectMembersBindings.add(this.supertype);
	}
	
	@Override
	public void injectMembers(Subscribe object) {
		object._entitlementService = this._entitlementService.get();
		object._folioFactory = this._folioFactory.get();
		// Handing the object on after its own fields are set lets the Operation binding fill the
		// inherited fields.
		this.supertype.injectMembers(object);
		
	}
}
