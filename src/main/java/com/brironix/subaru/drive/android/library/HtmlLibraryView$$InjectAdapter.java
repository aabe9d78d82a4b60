package com.brironix.subaru.drive.android.library;

import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;
import com.brironix.subaru.drive.android.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger adapter to inject members of the enclosing class.
 *
 * This class registers a {@link dagger.MembersInjector} for the enclosing class, and uses
 * that to satisfy injection requests for all {@link javax.inject.Inject} -annotated fields
 * in the enclosing class and all superclasses.
 * 
 * @see HtmlLibraryView
 */
public final class HtmlLibraryView$$InjectAdapter extends Binding<HtmlLibraryView> implements MembersInjector<HtmlLibraryView> {
	private Binding<WebViewUtils> _webViewUtils;
	private Binding<ExternalIntentHandler> _externalIntentHandler;

	public HtmlLibraryView$$InjectAdapter() {
		// Members-only adapter with no provider key, since views are built by the layout inflater.
		super(null, "members/com.brironix.subaru.drive.android.library.HtmlLibraryView", false, HtmlLibraryView.class);
	}
  
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_webViewUtils = (Binding<WebViewUtils>)linker.requestBinding("com.brironix.subaru.drive.android.web.WebViewUtils", HtmlLibraryView.class);
		_externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.brironix.subaru.drive.android.utils.ExternalIntentHandler", HtmlLibraryView.class);
	}
  
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_webViewUtils);
		injectMembersBindings.add(_externalIntentHandler);
	}
  
	@Override
	public void injectMembers(HtmlLibraryView object) {
		// Fields are filled in the same order as the bindings are requested in attach.
		object._webViewUtils = _webViewUtils.get();
		object._externalIntentHandler = _externalIntentHandler.get();
	}
}
