/*
 * Performs members injection for ArticleViewController. The linker first calls attach, which
 * requests one binding per injected field by key; getDependencies then reports all six as
 * members-injection dependencies; injectMembers last copies each binding's instance into the
 * matching package-visible field. The fields here must stay in step, one for one, with the @Inject
 * fields of ArticleViewController, since each is assigned by name.
 */
package com.brironix.subaru.drive.android.folioview.controller;

import com.brironix.subaru.drive.android.content.MemoryManager;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;
import com.brironix.subaru.drive.android.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController>
{
	private Binding<ViewControllerFactory> _controllerFactory;
	private Binding<ViewFactory> _viewFactory;
	private Binding<FolioViewUtils> _folioViewUtils;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<MemoryManager> _memoryManager;
	private Binding<NavigationController> _navController;

	public ArticleViewController$$InjectAdapter()
	{
		// Passes a null provide key, the members key for the class, false for singleton and the
		// class as the required-by value, so this binding only injects fields into an existing
		// object and never constructs one.
		super(null, "members/com.brironix.subaru.drive.android.folioview.controller.ArticleViewController", false, ArticleViewController.class);
	}

	@Override
	public void attach(Linker linker)
	{
		// Each key is the bare fully qualified type name with no qualifier, and the unchecked
		// casts take it for granted that the linker returns a binding of the requested type.
		_controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.brironix.subaru.drive.android.folioview.controller.ViewControllerFactory", ArticleViewController.class);
		_viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.brironix.subaru.drive.android.utils.factories.ViewFactory", ArticleViewController.class);
		_folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils", ArticleViewController.class);
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils", ArticleViewController.class);
		_memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.brironix.subaru.drive.android.content.MemoryManager", ArticleViewController.class);
		_navController = (Binding<NavigationController>) linker.requestBinding("com.brironix.subaru.drive.android.folioview.controller.NavigationController", ArticleViewController.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// All six go into injectMembersBindings and none into getBindings, which fits a binding
		// that fills fields but provides no instances.
		injectMembersBindings.add(_controllerFactory);
		injectMembersBindings.add(_viewFactory);
		injectMembersBindings.add(_folioViewUtils);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_memoryManager);
		injectMembersBindings.add(_navController);
	}

	@Override
	public void injectMembers(ArticleViewController object)
	{
		// Must run only after attach; before it each binding field is null and calling get on it
		// throws NullPointerException.
		object._controllerFactory = _controllerFactory.get();
		object._viewFactory = _viewFactory.get();
		object._folioViewUtils = _folioViewUtils.get();
		object._threadUtils = _threadUtils.get();
		object._memoryManager = _memoryManager.get();
		object._navController = _navController.get();
	}
}
