/*
 * Lays out one row of cover views, one per column, and gives each the same width. The constructor
 * inflates and adds every cover. onMeasure works out the shared width, passes it to each cover and
 * to the preview provider, and sizes the row to the tallest cover plus the vertical spacing.
 * onLayout then places covers left to right using the width that onMeasure stored, so measurement
 * must come first.
 */
package com.brironix.subaru.drive.android.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider;
import com.brironix.subaru.drive.android.library.preview.PreviewLoadPriority;

import java.util.ArrayList;
import java.util.List;

public class CoverGroup extends ViewGroup {

	private int _numColumns;
	private final int _horizontalSpacing;
	private final int _verticalSpacing;
	private final int _paddingLeft;
	private final int _paddingRight;
	private int _coverWidth;
	
	private List<CoverView> _coverViews;
	/**
	 * Only its width is read here, compared against each newly computed cover width.
	 */
	private Dimension _coverDimension = new Dimension(0,0);
	private FolioPreviewProvider _previewProvider;
	
	public CoverGroup(Context context, int numColumns, int horizontalSpacing, int verticalSpacing, PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator, FolioPreviewProvider previewProvider) {
		super(context);
		this._coverWidth = 0;
		this._numColumns = numColumns;
		this._coverViews = new ArrayList<CoverView>(this._numColumns);
		this._previewProvider = previewProvider;
		
		this._horizontalSpacing = horizontalSpacing;
		this._verticalSpacing = verticalSpacing;
		// The outer padding equals the gap between covers, so the row's edges match the spacing
		// inside it.
		this._paddingLeft = horizontalSpacing;
		this._paddingRight = horizontalSpacing;
		
		// Add one cover view per column
		for (int i = 0; i < numColumns; ++i) {
			
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent; addView below attaches it to this group.
			CoverView coverView = (CoverView)inflater.inflate(R.layout.cover_view, null);
			coverView.setLoadPriorityGenerator(loadPriorityGenerator);
						
			this._coverViews.add(coverView);
			addView(coverView);
		}
	}

	public CoverView getCoverView(int i) {
		return _coverViews.get(i);
	}

	public int getNumColumns() {
		return _numColumns;
	}

	public int getCoverWidth() {
		return _coverWidth;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = _paddingLeft;
		
		for (int i = 0; i < _numColumns; ++i) {
			CoverView coverView = getCoverView(i);
			// Bottom-aligns each cover _verticalSpacing above the row's bottom, so a shorter cover
			// leaves its extra space above it.
			coverView.layout(left, getMeasuredHeight() - coverView.getMeasuredHeight() - this._verticalSpacing, left + coverView.getMeasuredWidth(), getMeasuredHeight() - this._verticalSpacing);
			left += _coverWidth + _horizontalSpacing;
		}		
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int maxHeight = 0;
		int width = MeasureSpec.getSize(widthSpec);
		// Example: width 1000, spacing 10 and 4 columns give (1000 - 30 - 10 - 10) / 4 = 237, with
		// integer division dropping the remainder; numColumns must be positive or this divides by
		// zero.
		_coverWidth = (width - _horizontalSpacing * (_numColumns - 1) - _paddingLeft - _paddingRight) / _numColumns;
		
		if(this._coverDimension.width != this._coverWidth)
		{
			this._previewProvider.setPortraitWidthToCache(this._coverWidth);
		}
		
		for (int i = 0; i < _numColumns; ++i) {
			CoverView coverView = getCoverView(i);
			coverView.setCoverWidth(_coverWidth);
			coverView.forceLayout();
			coverView.measure(
					MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			if (coverView.getMeasuredHeight() > maxHeight) {
				maxHeight = coverView.getMeasuredHeight();
			}
		}
		
		setMeasuredDimension(width, maxHeight + _verticalSpacing);
	}
}
