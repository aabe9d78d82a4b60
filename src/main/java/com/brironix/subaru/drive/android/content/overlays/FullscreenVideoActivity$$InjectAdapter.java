package com.brironix.subaru.drive.android.content.overlays;

import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} adapter for {@link com.brironix.subaru.drive.android.content.overlays.FullscreenVideoActivity}.
 */
public final class FullscreenVideoActivity$$InjectAdapter
	extends Binding<FullscreenVideoActivity> implements MembersInjector<FullscreenVideoActivity>,
	Provider<FullscreenVideoActivity> {

	private Binding<FolioViewModel> _folioViewModel;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<DpsActivity> supertype;



	/**
	 * Adapter constructor.
	 */
	public FullscreenVideoActivity$$InjectAdapter() {
		// The provider key is the class name and the members key has the "members/" prefix; false
		// marks the binding as not a singleton.
		super("com.brironix.subaru.drive.android.content.overlays.FullscreenVideoActivity",
			"members/com.brironix.subaru.drive.android.content.overlays.FullscreenVideoActivity", false,
			FullscreenVideoActivity.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param linker the linker object
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(final Linker linker) {

		_folioViewModel = (Binding<FolioViewModel>) linker.requestBinding(
			"com.brironix.subaru.drive.android.folioview.model.FolioViewModel", FullscreenVideoActivity.class);
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
			"com.brironix.subaru.drive.android.utils.DeviceUtils", FullscreenVideoActivity.class);
		// The supertype binding fills the fields injected into DpsActivity.
		supertype = (Binding<DpsActivity>) linker.requestBinding(
			"members/com.brironix.subaru.drive.android.utils.DpsActivity", FullscreenVideoActivity.class,
			false, true);

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param getBindings the set containing the required {@code dagger.Binding} objects
	 * @param injectMembersBindings the set containing the required {@code dagger.MembersInjector} objects
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {

		// Every dependency is a field, so all of them are members-injection bindings and none is a
		// constructor binding.
		injectMembersBindings.add(_folioViewModel);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(supertype);

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return a new instance of the {@code com.brironix.subaru.drive.android.content.overlays.FullscreenVideoActivity}
	 */
	@Override
	public FullscreenVideoActivity get() {
		// The constructor also injects itself from the application graph, so the fields are set
		// again by injectMembers.
		FullscreenVideoActivity result = new FullscreenVideoActivity();
		injectMembers(result);
		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param object an object of type {@code com.brironix.subaru.drive.android.content.overlays.FullscreenVideoActivity}
	 *            to be injected
	 */
	@Override
	public void injectMembers(FullscreenVideoActivity object) {

		// The activity's own fields are set first, then those declared on DpsActivity.
		object._folioViewModel = _folioViewModel.get();
		object._deviceUtils = _deviceUtils.get();
		supertype.injectMembers(object);

	}

}
