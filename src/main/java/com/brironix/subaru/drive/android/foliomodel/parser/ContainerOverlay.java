/*
 * Holds the settings of a container overlay built on BindableOverlay: a layout policy parsed from
 * none or snap, display flags, a transition duration, separate child lists for portrait and
 * landscape, named states with a default state name, and a list of events. It is plain mutable
 * data with no behaviour beyond parsing the policy string.
 */
package com.brironix.subaru.drive.android.foliomodel.parser;

import com.brironix.subaru.drive.android.foliomodel.BindableOverlay;
import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.foliomodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class ContainerOverlay extends BindableOverlay {
	static enum LayoutPolicy {
		NONE("none"),
		SNAP("snap");
		
		private String _name;
		
		private LayoutPolicy(String name) {
			_name = name;
		}
		
		@Override
		public String toString() {
			return _name;
		}
		
		/**
		 * The match is exact and case-sensitive, so only none and snap are accepted; null or any
		 * other value throws IllegalArgumentException.
		 */
		public static LayoutPolicy fromString(CharSequence value) {
			if (value != null) {
				for (LayoutPolicy type: values()) {
					if (type.toString().contentEquals(value)) {
						return type;
					}
				}
			}

            throw new IllegalArgumentException("Unknown container overlay layout type");
		}
	}
	
	public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;
	public boolean showScrollIndicators = true;
	public boolean hiddenUntilTriggered = false;
	public boolean circularViewEnabled = false;
	public int stateTransitionDuration = 500;
	
	/**
	 * Both lists are created empty and their references are final, so children are added in place,
	 * one list for each orientation.
	 */
	public final List<Overlay> portraitChildren = new ArrayList<Overlay>();
	public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();
	
	/**
	 * LinkedHashMap keeps states in insertion order, so iteration gives them in the order they
	 * were put; each state name maps to a set of strings, and putting a name again replaces its
	 * set.
	 */
	public final LinkedHashMap<String,Set<String>> overlayStates = new LinkedHashMap<String,Set<String>>();
	/**
	 * Null until assigned; nothing in this class checks it against the keys of overlayStates.
	 */
	public String defaultState;
	
	public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();
	
	public ContainerOverlay(String id) {
		super(id);
	}
}
