/*
 * Feeds a ListView whose rows each hold up to _numColumns folio covers, turning a flat folio list
 * into a grid. getCount and getView map row positions onto ranges of the list. getView reuses a
 * CoverGroup only while its column count still matches. New lists arrive from the view model's
 * changed signal and are swapped in on the UI thread, while the filter merely asks the view model
 * to recompute its displayable folios.
 */
package com.brironix.subaru.drive.android.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.brironix.subaru.drive.android.library.model.LibraryViewModel;
import com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider;
import com.brironix.subaru.drive.android.library.preview.PreviewLoadPriority;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.signal.Signal;

import java.util.List;

public class CoverAdapter extends BaseAdapter implements Filterable
{
	FolioPreviewProvider _previewProvider;
	
	private final Activity _activity;
    private LibraryViewModel _libraryViewModel;
    private final Signal.Handler<Void> _changeHandler;

	private List<Folio> _folioList = null;
	private int _numColumns;
	private CoverFilter _coverFilter = null;
	private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;

	private int _verticalSpacing;
	private int _horizontalSpacing;
	
	public CoverAdapter(final Activity activity,
                        final LibraryViewModel libraryViewModel,
                        final FolioPreviewProvider fp,
						List<Folio> folioList)
	{
		_numColumns = 1;
		_previewProvider = fp;
		_activity = activity;
		_folioList = folioList;
        _libraryViewModel = libraryViewModel;

        _changeHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void none) {
                setFolioList(libraryViewModel.getDisplayableFolios());
            }
        };
        libraryViewModel.getChangedSignal().add(_changeHandler);
		_loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
	}
	
	public void setNumColumns(final int numColumns)
	{
		// Keeps _numColumns at least 1, since getCount divides by it, and skips a redraw when the
		// count is unchanged.
		if (numColumns <= 0 || _numColumns == numColumns)
			return;
		
		_numColumns = numColumns;
		notifyDataSetChanged();
	}

	/**
	 * No redraw is triggered; the spacing only affects CoverGroups created later in getView.
	 */
	public void setSpacing(int horizontalSpacing, int verticalSpacing)
	{
		_verticalSpacing = verticalSpacing;
		_horizontalSpacing = horizontalSpacing;
	}
	
	@Override public int getCount()
	{
		// Rounds up so a partial last row still counts: 7 folios in 3 columns give 7/3 = 2.33, so
		// 3 rows.
		final double ret = _folioList == null ? 0 : (double) _folioList.size() / (double) _numColumns;
		return (int) Math.ceil(ret);
	}

	@Override public int getViewTypeCount() { return 1; }

	/**
	 * @return the Folios shown in the given row, up to one per column.
	 */
	@Override public Object getItem(int position)
	{
		// Row 2 with 3 columns over 7 folios starts at 6 and ends at min(9, 7) = 7, so it yields a
		// one-element sublist.
		final int startIndex = _numColumns * position;
		final int listLength = Math.min(startIndex+_numColumns, _folioList.size());
		return _folioList == null ? null : _folioList.subList(startIndex, listLength);
	}

	@Override public long getItemId(int position) { return position; }

	@Override public View getView(final int position,
			 			  final View convertView,
			 			  final ViewGroup parent)
	{
		final CoverGroup coverGroup;
        // A recycled row whose column count differs is dropped, because its CoverView slots would
        // not match the current layout.
        if (convertView instanceof CoverGroup && ((CoverGroup)convertView).getNumColumns() == _numColumns)
		{
			coverGroup = (CoverGroup)convertView;
		}
		else
		{
			coverGroup = new CoverGroup(_activity, _numColumns, _horizontalSpacing, _verticalSpacing, _loadPriorityGenerator, _previewProvider);
		}

		for (int i=0; i<_numColumns; i++)
		{
			// Slots past the end of the list get a null folio, so a reused group does not keep
			// showing covers from an earlier row.
			final int folioIndex = _numColumns * position + i;
			final CoverView coverView = coverGroup.getCoverView(i);
			if (folioIndex < _folioList.size())
			{
				coverView.setFolio(_folioList == null ? null : _folioList.get(folioIndex));
			}
			else
			{
				coverView.setFolio(null);
			}
		}

		return coverGroup;
	}

	private void setFolioList(final List<Folio> newFolioList)
	{
		_activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				// Runs on the UI thread because Android requires adapter data and
				// notifyDataSetChanged to change there; a null list is ignored and an equal list
				// causes no redraw.
				if (newFolioList != null && !newFolioList.equals(_folioList))
				{
					_folioList = newFolioList;
					notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public Filter getFilter() {
		if (_coverFilter == null)
			_coverFilter = new CoverFilter();

		return _coverFilter;
	}

	private class CoverFilter extends Filter
	{
		@Override protected Filter.FilterResults performFiltering(CharSequence constraint)
		{
			// performFiltering runs on the Filter's worker thread; nothing is returned or
			// published, so the visible list changes only when the view model's signal reaches
			// setFolioList.
			_libraryViewModel.updateDisplayableFolios();
			return null;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {}
	}
}
