package com.brironix.subaru.drive.android.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Swipe behaviour defaults to NONE, and the LinkedHashMap keeps states in insertion order.
 */
public class MultiStateOverlay extends BindableOverlay
{
	public boolean hiddenUntilTriggered = false;
	public boolean circularViewEnabled = false;
	public int stateTransitionDuration = 500;

	public enum SwipeBehavior
	{
		NONE,
		VERTICAL,
		VERTICAL_REVERSE,
		HORIZONTAL,
		HORIZONTAL_REVERSE
	};
	
	public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;
	/**
	 * The default state is not checked to be one of the values held in states.
	 */
	public State defaultState;
	/**
	 * States are keyed by string; adding a second state under the same key replaces the first.
	 */
	public final Map<String, State> states = new LinkedHashMap<String, State>();

	/**
	 * Represents one of a series of possible states that this multi-state overlay can represent.
	 * States hold a list of child overlays that form their visual representation.
	 */
	public static class State
	{
		public final String id;
		public final MultiStateOverlay parent;
		public final List<Overlay> portraitChildren;
		public final List<Overlay> landscapeChildren;

		/**
		 * Each state starts with empty, mutable child lists for both orientations.
		 */
		public State(String id, MultiStateOverlay parent)
		{
			this.id = id;
			this.parent = parent;
			portraitChildren = new ArrayList<Overlay>();
			landscapeChildren = new ArrayList<Overlay>();
		}

		@Override
		public String toString()
		{
			return id;
		}
	}
	
	public MultiStateOverlay(String id)
	{
		super(id);
	}
}
