/*
 * Dagger binding that builds ApplicationOpenHelper. attach looks up bindings for Context,
 * UpgradeHelper and the superclass members, and must run before get or injectMembers, because
 * these fields stay null until then. get builds the helper from the context and then injects its
 * members.
 */
package com.brironix.subaru.drive.android.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper>
		implements MembersInjector<ApplicationOpenHelper>, Provider<ApplicationOpenHelper> {

	private Binding<Context> contextBinding;
	private Binding<UpgradeHelper> upgradeHelperBinding;
	@SuppressWarnings("rawtypes") private Binding<OrmLiteSqliteOpenHelper> supertype;

	public ApplicationOpenHelper$$InjectAdapter() {
		// The arguments are the provide key, the members key, the singleton flag (true) and the
		// class the binding is for.
		super("com.brironix.subaru.drive.android.persistence.ApplicationOpenHelper", "members/com.brironix.subaru.drive.android.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
	}


	public void attach(Linker linker) {
		contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class);
		upgradeHelperBinding = (Binding<UpgradeHelper>) linker.requestBinding("com.brironix.subaru.drive.android.persistence.UpgradeHelper", ApplicationOpenHelper.class);
		// The "members/" key asks only for field injection into the OrmLite superclass, not for a
		// way to construct it.
		supertype = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, false, true);
	}

	public void getDependencies(Set<Binding<?>> injectableDependencies, Set<Binding<?>> dependencies) {
		// The context is kept apart because get needs it for the constructor; the other two
		// bindings are used only by injectMembers.
		injectableDependencies.add(this.contextBinding);
		dependencies.add(this.upgradeHelperBinding);
		dependencies.add(this.supertype);
	}

	public ApplicationOpenHelper get() {
		// The helper's constructor throws if a second instance is made, so this path must run only
		// once per process.
		ApplicationOpenHelper result = new ApplicationOpenHelper(this.contextBinding.get());
		injectMembers(result);
		return result;
	}

	public void injectMembers(ApplicationOpenHelper object) {
		// Set after construction, so _upgradeHelper is still null inside the constructor;
		// onUpgrade dereferences it and needs this step done first.
		object._upgradeHelper = this.upgradeHelperBinding.get();
		// Superclass fields are injected last, after this class's own field.
		this.supertype.injectMembers(object);
	}
}
