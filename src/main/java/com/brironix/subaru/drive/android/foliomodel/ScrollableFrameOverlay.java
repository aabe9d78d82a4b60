/*
 * Describes a scrollable frame whose children and scrollable bounds are kept separately for each
 * orientation. Scrolling is off on both axes by default and scroll indicators are shown.
 */
package com.brironix.subaru.drive.android.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ScrollableFrameOverlay extends BindableOverlay
{
	public Rect portraitScrollableBounds = null;
	public Rect landscapeScrollableBounds = null;
	public boolean allowVerticalScroll = false;
	public boolean allowHorizontalScroll = false;
	public boolean showScrollIndicators = true;
	public final List<Overlay> portraitChildren = new ArrayList<Overlay>();
	public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();
	/**
	 * The three-level chunk grids start null; nothing in this class fills them.
	 */
	public Overlay[][][] portraitOverlayChunkGrid;
	public Overlay[][][] landscapeOverlayChunkGrid;
	
	public ScrollableFrameOverlay(String id)
	{
		super(id);
	}
}
