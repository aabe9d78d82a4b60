/*
 * Dialog that lists storage locations with their capacity and free space and lets the user pick
 * where content is stored. The constructor pulls its collaborators from the application graph.
 * onCreate subscribes to the storage-changed signal and onDestroy unsubscribes. onActivityCreated
 * and every signal dispatch call refreshUi, which loads locations on the background executor and
 * swaps them in on the UI thread before the adapter redraws. Tapping an enabled row stores that
 * location's volume id and capacity in StorageUtils, or clears both for internal storage, and
 * closes the dialog.
 */
package com.brironix.subaru.drive.android.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.PreferencesService;
import com.brironix.subaru.drive.android.utils.StorageLocation;
import com.brironix.subaru.drive.android.utils.StorageUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener
{
	@Inject BackgroundExecutor _executor;
	@Inject StorageUtils _storageUtils;
	@Inject FileUtils _fileUtils;
	@Inject PreferencesService _preferencesService;

	/**
	 * Null until the first refresh finishes; getCount reports zero rows in that case, so the list
	 * never calls getItem on a null list.
	 */
	private List<StorageLocation> _locations;

	public StorageSelectorFragment()
	{
		super();

		// Injection runs in the constructor, so all four fields are set before any lifecycle
		// callback reads them.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
	}

	@Override
	public void onDestroy()
	{
		// Pairs with the add in onCreate; without it, later storage changes would keep calling
		// refreshUi on a destroyed fragment.
		_storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Update the UI
		refreshUi(); 
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The layout's root is the ListView itself, hence the cast, and it is inflated without a
		// parent because the dialog adopts it as its content view.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.storage_selector_list_view, null);
		ListView listView = (ListView)view;
		listView.setAdapter(_storageAdapter);
		listView.setOnItemClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.storage_selector_title);
		builder.setView(view);

		AlertDialog result = builder.create();
		result.setCanceledOnTouchOutside(true);

		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// ListView delivers clicks only for enabled rows, and isEnabled allows just writable
		// locations, so a read-only location can never be chosen here.
		StorageLocation location = (StorageLocation)_storageAdapter.getItem(position);

		if (location.isInternal())
		{
			// Null volume id and capacity mark internal storage as selected; getView then checks
			// any row whose volume id is also null, since Objects.equal treats two nulls as equal.
			_storageUtils.setSelectedLocationVolumeId(null);
			_storageUtils.setSelectedLocationCapacity(null);
		}
		else
		{
			_storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
			_storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
		}

		dismiss();
	}

	private void refreshUi()
	{
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// getLocations runs on the executor thread, but the adapter reads _locations on
				// the UI thread. The reference is swapped on the UI thread just before
				// notifyDataSetChanged.
				final List<StorageLocation> locations = _storageUtils.getLocations();

				// Tested on the worker thread because getActivity returns null once the fragment
				// is detached, which would make the runOnUiThread call fail.
				if (isAdded())
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							_locations = locations;
							_storageAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
	}

	BaseAdapter _storageAdapter = new BaseAdapter()
	{
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// A null convertView gets a newly inflated row with its child views cached in a
			// ViewHolder tag; a recycled row takes its holder back from the tag.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.storage_selector_list_item, parent, false);

				holder = new ViewHolder();
				holder.titleView = (TextView)convertView.findViewById(R.id.storageSelectorItemTitle);
				holder.sizeView = (TextView)convertView.findViewById(R.id.storageSelectorItemSize);
				holder.radioButton = (RadioButton)convertView.findViewById(R.id.storageSelectorItemRadioButton);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}

			StorageLocation location = (StorageLocation)getItem(position);

			if (location.isInternal())
			{
				holder.titleView.setText(R.string.storage_selector_internal_storage);
			}
			else
			{
				// getReadableFileSize returns a pair whose first and second parts fill the two
				// placeholders of the format string.
				holder.titleView.setText(String.format(getResources().getString(R.string.storage_selector_volume_storage), _fileUtils.getReadableFileSize(location.getTotalBytes()).first, _fileUtils.getReadableFileSize(location.getTotalBytes()).second));
			}

			if (location.canWrite())
			{
				holder.sizeView.setText(String.format(getResources().getString(R.string.storage_selector_volume_storage_details), _fileUtils.getReadableFileSize(location.getFreeBytes()).first, _fileUtils.getReadableFileSize(location.getFreeBytes()).second));

				convertView.setAlpha(1);
			}
			else
			{
				holder.sizeView.setText(getResources().getString(R.string.storage_selector_volume_storage_read_only));

				// Read-only rows are dimmed to 40% opacity, matching isEnabled returning false for
				// them; writable rows reset alpha to 1 because recycled views keep the last value.
				convertView.setAlpha((float)0.4);
			}

			if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId()))
			{
				holder.radioButton.setChecked(true);
			}
			else
			{
				holder.radioButton.setChecked(false);
			}

			return convertView;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public Object getItem(int position)
		{
			return _locations.get(position);
		}

		@Override
		public int getCount()
		{
			return _locations == null ? 0 : _locations.size();
		}

		@Override
		public boolean isEnabled(int position)
		{
			StorageLocation location = (StorageLocation)getItem(position);

			return location.canWrite();
		}

	};
	
	class ViewHolder
	{
		TextView titleView;
		TextView sizeView;
		RadioButton radioButton;
	}

	/**
	 * Held in a final field so the same handler object is added in onCreate and removed in
	 * onDestroy.
	 */
	private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void value)
		{
			refreshUi();
		}
	};

}
