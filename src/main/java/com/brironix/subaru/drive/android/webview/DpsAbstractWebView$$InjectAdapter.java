/*
 * Supplies the members-injection binding that fills the six @Inject fields of DpsAbstractWebView.
 * attach resolves one binding per field through the Linker by fully qualified type key.
 * getDependencies reports those bindings to the graph. injectMembers copies each binding's get()
 * result into the matching field. attach must run before injectMembers, since the binding fields
 * are null until then.
 */
package com.brironix.subaru.drive.android.webview;

import com.brironix.subaru.drive.android.folioview.gesture.FolioViewGestureDetector;
import com.brironix.subaru.drive.android.folioview.gesture.FolioViewGestureListener;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.NetworkUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView>
		implements MembersInjector<DpsAbstractWebView> {
	/**
	 * Each field holds the binding resolved for one injected field of the view; all stay null
	 * until attach runs.
	 */
	private Binding<SignalFactory> _signalFactory;
	private Binding<FolioViewGestureDetector> _centralGestureDetector;
	private Binding<FolioViewGestureListener> _centralGestureListener;
	private Binding<BackgroundExecutor> _backgroundExecutor;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<WebViewUtils> _webViewUtils;

	public DpsAbstractWebView$$InjectAdapter() {
		// A null provide key with a members/-prefixed key makes this a binding that only fills
		// fields of an existing view and never constructs one; false marks it as not a singleton.
		super(null, "members/com.brironix.subaru.drive.android.webview.DpsAbstractWebView", false,
				DpsAbstractWebView.class);
	}

	@Override
	public void attach(Linker linker) {
		// Each key is the field's fully qualified type name, and the view class is passed as the
		// requester; the unchecked casts hold only while each key names the field's declared type.
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding(
				"com.brironix.subaru.drive.android.signal.SignalFactory", DpsAbstractWebView.class);
		_centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding(
				"com.brironix.subaru.drive.android.folioview.gesture.FolioViewGestureDetector", DpsAbstractWebView.class);
		_centralGestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding(
				"com.brironix.subaru.drive.android.folioview.gesture.FolioViewGestureListener", DpsAbstractWebView.class);
		_backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding(
				"com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class);
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding(
				"com.brironix.subaru.drive.android.utils.NetworkUtils", DpsAbstractWebView.class);
		_webViewUtils = (Binding<WebViewUtils>) linker.requestBinding(
				"com.brironix.subaru.drive.android.web.WebViewUtils", DpsAbstractWebView.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
	                            Set<Binding<?>> injectMembersBindings) {
		// All six go into the members-injection set and none into getBindings, because this
		// binding never constructs the view.
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_centralGestureDetector);
		injectMembersBindings.add(_centralGestureListener);
		injectMembersBindings.add(_backgroundExecutor);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_webViewUtils);
	}

	@Override
	public void injectMembers(DpsAbstractWebView object) {
		// The assignments work from this adapter because the view's fields are protected or
		// package-private and both classes share a package.
		object._signalFactory           = _signalFactory.get();
		object._centralGestureDetector  = _centralGestureDetector.get();
		object._centralGestureListener  = _centralGestureListener.get();
		object._backgroundExecutor      = _backgroundExecutor.get();
		object._networkUtils            = _networkUtils.get();
		object._webViewUtils            = _webViewUtils.get();
	}
}
