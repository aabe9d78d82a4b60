/*
 * Holds the settings of a slideshow overlay: a layout for each orientation, made of display bounds
 * and a list of buttons, and assets for each orientation keyed by string in insertion order, plus
 * fade, start, loop, gesture and transition settings whose initialisers give the defaults. Layout
 * and Button are plain nested records with no behaviour.
 */
package com.brironix.subaru.drive.android.foliomodel.parser;

import android.graphics.Rect;

import com.brironix.subaru.drive.android.foliomodel.Asset;
import com.brironix.subaru.drive.android.foliomodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

class SlideshowOverlay extends Overlay {
	static final class Layout {
		public Rect displayBounds;
		public List<Button> buttons;
	}
	
	static final class Button {
		public String targetId;
		public String defaultId;
		public String selectedId;
		public Rect bounds;
		public boolean stopEnabled;
	}

	/**
	 * Both layouts are null until assigned; no default layout is created.
	 */
	public Layout portraitLayout;
	public Layout landscapeLayout;
	
	/**
	 * LinkedHashMap keeps assets in insertion order, so iteration follows the order they were put;
	 * putting an existing key again replaces its value but keeps its first position.
	 */
	public LinkedHashMap<String,Asset> portraitAssets;
	public LinkedHashMap<String,Asset> landscapeAssets;
	
	public boolean crossFadeImages = true;
	public float crossFadeImageDelay = 0.5f;
	public boolean defaultSelected = true;
	public boolean autoStart = false;
	public float autoStartDelay = 0.0f;
	public int loopCount = -1;
	public boolean reverseImageOrder = false;
	public boolean tapEnabled = true;
	public boolean swipeEnabled = true;
	public boolean swipeStop = false;
	public float autoTransitionDuration = 2.0f;
	public boolean autoPlayStopAtLast = false;
	
	public SlideshowOverlay(String id) {
		super(id);
	}
	
	
}
