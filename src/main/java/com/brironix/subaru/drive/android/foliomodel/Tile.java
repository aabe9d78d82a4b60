/*
 * Holds one tile of content: its index, content asset, bounds rectangle and two thumbnail assets
 * are fixed at construction, while the overlay list starts empty.
 */
package com.brironix.subaru.drive.android.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Tile {
	public final int index;
	public final Asset content;
	public final Rect bounds;
	public final Asset browseThumbnail;
	public final Asset scrubberThumbnail;
	/**
	 * Only the list reference is final, so overlays can still be added to or removed from it after
	 * construction.
	 */
	public final List<Overlay> overlays = new ArrayList<Overlay>();
	
	public Tile(int index,
				Asset content,
				Rect bounds, 
				Asset browseThumbnail, 
				Asset scrubberThumbnail) {
		this.index = index;
		this.content = content;
		this.bounds = bounds;
		this.browseThumbnail = browseThumbnail;
		this.scrubberThumbnail = scrubberThumbnail;
	}
}
