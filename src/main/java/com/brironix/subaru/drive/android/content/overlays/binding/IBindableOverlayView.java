/*
 * Contract for an overlay view that takes part in bindings. It publishes events and named property
 * changes through two signals, and each payload carries the view it came from. It is told whether
 * a match binding is matched, and it registers or unregisters its children with an
 * OverlayBindingActionService.
 */
package com.brironix.subaru.drive.android.content.overlays.binding;

import com.brironix.subaru.drive.android.content.overlays.IOverlayView;
import com.brironix.subaru.drive.android.foliomodel.MatchOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.OnEventOverlayBinding;
import com.brironix.subaru.drive.android.signal.Signal;

public interface IBindableOverlayView extends IOverlayView
{
	public static final class Event
	{
		public IBindableOverlayView view;
		public OnEventOverlayBinding.Type type;
	}

	public static final class PropertyChange
	{
		public IBindableOverlayView view;
		public String name;
		public String value;
	}

	public Signal<Event> getEventSignal();

	public Signal<PropertyChange> getPropertyChangeSignal();

	public void handleMatch(MatchOverlayBinding match, boolean isMatched);

	public void registerChildrenForBinding(OverlayBindingActionService service);

	public void unregisterChildrenForBinding(OverlayBindingActionService service);

}
