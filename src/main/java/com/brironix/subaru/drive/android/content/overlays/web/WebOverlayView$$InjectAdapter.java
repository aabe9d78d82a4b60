/*
 * Lets Dagger fill the injected field of WebOverlayView. attach resolves the two bindings through
 * the linker, getDependencies reports them, and injectMembers sets the lifecycle delegate factory
 * field before handing the object to the parent class's members binding. attach must run before
 * injectMembers, because both binding fields start null.
 */
package com.brironix.subaru.drive.android.content.overlays.web;

import com.brironix.subaru.drive.android.content.delegates.ContentLifecycleDelegateFactory;
import com.brironix.subaru.drive.android.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of {@link WebOverlayView}.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView>
{
	private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
	private Binding<DpsAbstractWebView> supertype;


	public WebOverlayView$$InjectAdapter()
	{
		// The null provide key together with a members key means this binding only injects an
		// existing instance and never constructs one; false makes it non-singleton.
		super(null, "members/com.brironix.subaru.drive.android.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
	}


	@Override
	public void attach(final Linker linker)
	{
		_contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.brironix.subaru.drive.android.content.delegates.ContentLifecycleDelegateFactory",
																 WebOverlayView.class);
		// The members/ key asks for the parent class's member injector rather than a provider, so
		// inherited fields are injected by their own binding.
		supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.brironix.subaru.drive.android.webview.DpsAbstractWebView", WebOverlayView.class, false, true);
	}


	@Override
	public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_contentLifecycleDelegateFactory);
		injectMembersBindings.add(supertype);
	}


	@Override
	public void injectMembers(final WebOverlayView object)
	{
		object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
		// Delegating to the parent binding covers fields declared in DpsAbstractWebView, which
		// this adapter does not set itself.
		supertype.injectMembers(object);
	}
}
