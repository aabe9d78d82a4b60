package com.brironix.subaru.drive.android.library;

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
 * @see EntitlementBannerView
 */
public final class EntitlementBannerView$$InjectAdapter extends Binding<EntitlementBannerView> implements MembersInjector<EntitlementBannerView> {
	/**
	 * Binding resolved in attach and read on every injectMembers call.
	 */
	private Binding<WebViewUtils> _webViewUtils;

	public EntitlementBannerView$$InjectAdapter() {
		// No provider key and not a singleton: this adapter only injects fields into views the
		// framework constructs.
		super(null, "members/com.brironix.subaru.drive.android.library.EntitlementBannerView", false, EntitlementBannerView.class);
	}
  
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_webViewUtils = (Binding<WebViewUtils>)linker.requestBinding("com.brironix.subaru.drive.android.web.WebViewUtils", EntitlementBannerView.class);
	}
  
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Only member bindings are listed, because the adapter never constructs the view.
		injectMembersBindings.add(_webViewUtils);
	}
  
	@Override
	public void injectMembers(EntitlementBannerView object) {
		object._webViewUtils = _webViewUtils.get();
	}
}
