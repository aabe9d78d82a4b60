/*
 * Wires the ThreadUtils dependency into JsApiMediator objects: attach resolves the binding from
 * the linker, getDependencies reports it for graph checks, and injectMembers copies its value into
 * the mediator's field. The null provide key means the graph can only inject an existing mediator,
 * never construct one.
 */
package com.brironix.subaru.drive.android.jsapi;

import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injector definition for the {@link JsApiMediator} class
 * 
 */
public final class JsApiMediator$$InjectAdapter extends Binding<JsApiMediator>
		implements MembersInjector<JsApiMediator> {

	/**
	 * ThreadUtils binding
	 */
	private Binding<ThreadUtils> _threadUtils;

	public JsApiMediator$$InjectAdapter() {
		super(null,
				"members/com.brironix.subaru.drive.android.jsapi.JsApiMediator",
				false,
				JsApiMediator.class);
	}

	@Override
	public void attach(Linker linker) {
		_threadUtils = (Binding<ThreadUtils>) linker
				.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils",
						JsApiMediator.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_threadUtils);
	}

	@Override
	public void injectMembers(JsApiMediator object) {
		// Fills the field that sendToBridge uses to post WebView calls onto the UI thread.
		object._threadUtils = _threadUtils.get();
	}

}
