package com.brironix.subaru.drive.android.library;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.Orientation;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a basic caching strategy implementation which is suitable for our
 * bookshelf preview caching scenario.
 * 
 * The strategy will differentiate between memory and disk cache. The memory
 * window covers 8 rows around the visible rows and is updated whenever the
 * first visible row changes. The disk window covers 500 rows around the
 * visible rows and is only updated after scrolling by at least 250 rows.
 */
public class PreviewCachingStrategy extends DataSetObserver implements View.OnLayoutChangeListener, AbsListView.OnScrollListener {

	private final FolioPreviewProvider _previewProvider;
	private final CoverGridView _view;
	/**
	 * -1 means no window has been applied yet, forcing the next update.
	 */
	private int _lastMemoryUpdatePosition = -1;
	private int _lastDiskUpdatePosition = -1;
	
	public PreviewCachingStrategy(CoverGridView adapterView, FolioPreviewProvider previewProvider) {
		super();
		_previewProvider = previewProvider;
		_previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);
		
		_view = adapterView;
		_view.addOnLayoutChangeListener(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		updateCachingWindows(firstVisibleItem, visibleItemCount, totalItemCount);
	}
	
	private void updateCachingWindows(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		// Empty or not yet populated lists leave the windows unchanged.
		if (visibleItemCount>0 && totalItemCount>0) {
			
			if (_lastMemoryUpdatePosition != firstVisibleItem) {
				// Get cache window for memory
				int memoryWindowSize = 8;
				int cacheWindowStart = Math.max(0, firstVisibleItem - memoryWindowSize);
				// Each item is a row of folios. With first 10, 3 visible and 100 items, the window
				// is rows 2 through 20.
				int cacheWindowEnd = Math.max(0, Math.min(totalItemCount - 1, firstVisibleItem + visibleItemCount - 1 + memoryWindowSize));

				List<Folio> folios = new ArrayList<Folio>(cacheWindowEnd - cacheWindowStart + 1);
				for (int position = cacheWindowStart; position <= cacheWindowEnd; position++) {
					List<Folio> valueAtPosition = (List<Folio>) _view.getItemAtPosition(position);
					// Rows may be null; they are skipped rather than failing.
					if (valueAtPosition != null) {
						folios.addAll(valueAtPosition);
					}
				}
				_previewProvider.setFoliosToCacheInMemory(folios);
				DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "In-memory cache adjusted to window: (%d, %d)", cacheWindowStart,
						cacheWindowEnd);
				// Mark last position that updated the cache window
				_lastMemoryUpdatePosition = firstVisibleItem;
			}
			
			// Disk window moves only after a 250-row drift, so it still covers the 500 rows around
			// the view after a move; with first 0 and 3 visible it spans rows 0 through 502,
			// capped at the last row.
			if (_lastDiskUpdatePosition == -1 || Math.abs(_lastDiskUpdatePosition - firstVisibleItem) >= 250) {
				// Get cache window for disk
				int diskWindowSize = 500;
				int cacheWindowStart = Math.max(0, firstVisibleItem - diskWindowSize);
				int cacheWindowEnd = Math.max(0, Math.min(totalItemCount - 1, firstVisibleItem + visibleItemCount - 1 + diskWindowSize));
				
				// Update disk cache
				List<Folio> folios = new ArrayList<Folio>(cacheWindowEnd - cacheWindowStart + 1);
				for (int position = cacheWindowStart; position <= cacheWindowEnd; position++) {
					List<Folio> folioRow = (List<Folio>) _view.getItemAtPosition(position);
					if (folioRow != null) {
						folios.addAll(folioRow);
					}
				}
				_previewProvider.setFoliosToCacheOnDisk(folios);
				DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "On-disk cache adjusted to window: (%d, %d)", cacheWindowStart,
						cacheWindowEnd);
				// Mark last position that updated the cache window
				_lastDiskUpdatePosition = firstVisibleItem;
			}
		}
	}
	
	private void invalidateCurrentCachingWindow() {
		_lastDiskUpdatePosition = -1;
		_lastMemoryUpdatePosition = -1;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		
		// This is one less than the true visible count, so a single visible row skips the update.
		int visibleItemCount = _view.getLastVisiblePosition() - _view.getFirstVisiblePosition();
		
		if (visibleItemCount > 0) {
			// A layout change may change row contents, so both windows are reset and rebuilt.
			invalidateCurrentCachingWindow();
			updateCachingWindows(_view.getFirstVisiblePosition(), visibleItemCount, _view.getAdapter().getCount());
		}
	}
}
