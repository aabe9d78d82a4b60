/*
 * Contract for an object that runs an OverlayAction triggered by an event type and reports the
 * outcome through the delegate's done or cancel.
 */
package com.brironix.subaru.drive.android.content.overlays.binding;

import com.brironix.subaru.drive.android.foliomodel.OnEventOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.OverlayAction;

public interface IOverlayActionTarget
{

	public interface ExecutionDelegate
	{

		public void done();

		public void cancel();
	}

	public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType);
}
