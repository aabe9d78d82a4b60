/*
 * Dagger members-injection binding for ImagePanOverlayView. attach looks up the three dependency
 * bindings by key, getDependencies reports them as members-injection dependencies, and
 * injectMembers copies each binding's instance into the matching package-private field. attach
 * must run before injectMembers, because the binding fields stay null until then.
 */
package com.brironix.subaru.drive.android.content.overlays;

import com.brironix.subaru.drive.android.content.RendererFactory;
import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;
import com.brironix.subaru.drive.android.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView>
									  implements MembersInjector<ImagePanOverlayView> {
	private Binding<ViewFactory> _viewFactory;
	private Binding<FolioViewUtils> _folioViewUtils;
	private Binding<RendererFactory> _rendererFactory;
	
	public ImagePanOverlayView$$InjectAdapter() {
		// The null provide key means this binding only injects members and cannot construct the
		// view; the "members/" key identifies it to the linker, and false marks it as not
		// singleton.
		super(null, "members/com.brironix.subaru.drive.android.content.overlays.ImagePanOverlayView", false,
			ImagePanOverlayView.class);
	}

	@Override
	public void attach(Linker linker) {
		// Each key is the fully qualified class name, and ImagePanOverlayView.class is passed as
		// the requester for error reporting.
		_viewFactory = (Binding<ViewFactory>)
		linker.requestBinding("com.brironix.subaru.drive.android.utils.factories.ViewFactory",
		ImagePanOverlayView.class);
		_folioViewUtils = (Binding<FolioViewUtils>)
		linker.requestBinding("com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils",
		ImagePanOverlayView.class);
		_rendererFactory = (Binding<RendererFactory>)
		linker.requestBinding("com.brironix.subaru.drive.android.content.RendererFactory",
		ImagePanOverlayView.class);
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_viewFactory);
		injectMembersBindings.add(_folioViewUtils);
		injectMembersBindings.add(_rendererFactory);
	}
	
	@Override
	public void injectMembers(ImagePanOverlayView object) {
		// get() is called on every injection, so each new view receives whatever instance each
		// binding currently supplies.
		object._viewFactory = _viewFactory.get();
		object._folioViewUtils = _folioViewUtils.get();
		object._rendererFactory = _rendererFactory.get();
	}
}
