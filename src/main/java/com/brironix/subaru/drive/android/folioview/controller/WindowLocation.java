/*
 * Names the nine positions of the cache window: the current view plus a near and a far cell in
 * each direction. Each position carries a lifecycle state, a signed distance from the view, a
 * sub-priority and an enabled flag. WindowSize adds the distance to a row or column index to place
 * a position. The state is the only mutable field, and enum constants are single instances, so a
 * state set anywhere is seen everywhere until reset.
 */
package com.brironix.subaru.drive.android.folioview.controller;

import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle;
import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle.LifecycleState;

/**
 * Enumeration type declaring a Location within the 5 x 5 view window.
 * 
 */
public enum WindowLocation {
	/**
	 * The distance is positive for right and down and negative for left and up. The sub-priority
	 * orders right, down, left and up as 0 to 3 within each ring.
	 */
	IN_VIEW(IContentLifecycle.LifecycleState.IN_VIEW, 0, 0, true),
	NEAR_RIGHT(IContentLifecycle.LifecycleState.NEAR, 1, 0, true),
	NEAR_DOWN(IContentLifecycle.LifecycleState.NEAR, 1, 1, true),
	NEAR_LEFT(IContentLifecycle.LifecycleState.NEAR, -1, 2, true),
	NEAR_UP(IContentLifecycle.LifecycleState.NEAR, -1, 3, true),
	FAR_RIGHT(IContentLifecycle.LifecycleState.FAR, 2, 0, true),
	FAR_DOWN(IContentLifecycle.LifecycleState.FAR, 2, 1, true),
	FAR_LEFT(IContentLifecycle.LifecycleState.FAR, -2, 2, true),
	FAR_UP(IContentLifecycle.LifecycleState.FAR, -2, 3, true);

	private final LifecycleState _initialState;
	private LifecycleState _state;
	private final int _distanceFromCenter;
	private final int _subPriorityWithinWindow;
	private final boolean _enabled;

	WindowLocation(LifecycleState lifecycleState, int distanceFromCenter,
			int subPriorityWithinWindow, boolean enabled) {
		_initialState = lifecycleState;
		_state = lifecycleState;
		_distanceFromCenter = distanceFromCenter;
		_subPriorityWithinWindow = subPriorityWithinWindow;
		_enabled = enabled;
	}

	public LifecycleState getLifecycleState() {
		return _state;
	}

	/**
	 * Changes the state for every user of this constant, not for one window.
	 */
	public void setLifecycleState(LifecycleState state) {
		_state = state;
	}

	/**
	 * For example, WindowSize places FAR_UP at column 5 + (-2) = 3.
	 */
	public int getDistanceFromInView() {
		return _distanceFromCenter;
	}

	public int getSubPriorityWithinWindow() {
		return _subPriorityWithinWindow;
	}

	public boolean isEnabled() {
		return _enabled;
	}
	
	/**
	 * Restores the state given in the constructor and undoes any setLifecycleState.
	 */
	public void reset() {
		_state = _initialState;
	}
}
