/*
 * Activity that lists the subdirectories of a path under the external storage root and either
 * moves into a chosen directory or opens it as a folio. The static _baseDirectory, relative to
 * that root, holds the current location; setBaseDirectory stores it, rebuilds _folioDirectories
 * and refreshes the list. The text field, the back button and taps on non-folio rows all move by
 * setting the text field, whose watcher then calls setBaseDirectory. A tapped directory that
 * passes isFolio goes to FolioOpenController instead. Because the location is static, a new
 * instance of the activity starts where the last one left off.
 */
package com.brironix.subaru.drive.android.placeholder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.analytics.TrackerService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.library.FolioOpenController;
import com.brironix.subaru.drive.android.utils.DpsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Display a list of available Folio on the local ExternalStorageDirectory.
 * 
 */
public class SdcardBrowserActivity extends DpsActivity {
	
	/**
	 * Path relative to the external storage root, with a leading slash; static, so it outlives
	 * each activity instance.
	 */
	private static String _baseDirectory = "/";
	
	@Inject TrackerService _trackerService;
	@Inject FolioOpenController _folioOpenController;
	
	/**
	 * Sorted subdirectories of the current location; null until the first successful listing.
	 */
	private List<File> _folioDirectories = null;
	/**
	 * Lock used only by buildDirectoryList while it replaces the list.
	 */
	private Object _dataHandle = new Object();
	private FolioListView _listView = null;
	private FolioListAdapter _adapter = null;
	private FolioListLayout _view = null;
	private EditText _edit = null;
	private Button _backButton = null;
	
	public class FolioListView extends ListView {
		
		public FolioListView(Context context) {
			super(context);
			init();
		}
		
		private void init() {
			super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Ignores taps whose position falls outside the current list.
					if(_folioDirectories != null && position >= 0 && position < _folioDirectories.size()) {
						File file = _folioDirectories.get(position);
						onFileSelected(file);
					}
				}
			});
		}
		
	}
	
	public class FolioListLayout extends LinearLayout {
		
		public FolioListLayout(Context context) {
			super(context);
			init();
		}
		
		private void init() {
			super.setOrientation(VERTICAL);
			super.setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.FILL_PARENT
				,
				LayoutParams.FILL_PARENT));
			
			LinearLayout layout = new LinearLayout(getContext());
			layout.setOrientation(HORIZONTAL);
			layout.setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.FILL_PARENT
				,
				LayoutParams.WRAP_CONTENT));
			layout.setPadding(0, 20, 0, 20);

			_edit = new EditText(getContext());
			_edit.setBackgroundColor(Color.LTGRAY);
			// The text is set before the watcher is attached, so this first value does not trigger
			// a second listing.
			_edit.setText(_baseDirectory);
			_edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			_edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					if(s != null) {
						// Every edit, typed or set from code, lists the new path again straight
						// away.
						setBaseDirectory(s.toString());
						// Moves the cursor back to the end after setText from the back button or a
						// row tap resets it.
						_edit.setSelection(_edit.getText().length());
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
			
			_backButton = new Button(getContext());
			_backButton.setText("BACK");
			_backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			_backButton.setPadding(0, 20, 0, 20);
			_backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Goes up one level: "/a/b" becomes "/a" and "/a/b/" also becomes "/a" (the
					// trailing slash is dropped first), while "/a" or any value whose last slash
					// is at index 0 becomes "/".
					if(_baseDirectory != null) {
						int slash = _baseDirectory.lastIndexOf('/');
						if(slash > 0) {
							String baseDirectory;
							if(slash >= (_baseDirectory.length() - 1)) {
								String str = _baseDirectory.substring(0, slash);
								int secondLastSlash = str.lastIndexOf('/');
								baseDirectory = (secondLastSlash >= 0) ? str.substring(0, secondLastSlash) : "/";
							}
							else {
								baseDirectory = _baseDirectory.substring(0, slash);
							}
							// Setting the text, not calling setBaseDirectory directly, lets the
							// watcher do the listing.
							_edit.setText(baseDirectory);
						}
						else {
							_edit.setText("/");
						}
					}
				}
			});

			layout.addView(_backButton);
			layout.addView(_edit);
			super.addView(layout);
		}
		
	}
	
	public class FolioListAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// Reports zero rows while no listing has succeeded yet.
			return (_folioDirectories == null) ? 0 : _folioDirectories.size();
		}
		
		@Override
		public File getItem(int position) {
			return (_folioDirectories != null && position >= 0 && position < _folioDirectories.size()) ? _folioDirectories.get(position) : null;
		}
		
		@Override
		public long getItemId(int position) { return 0; }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built on every call and convertView is never reused; out-of-range
			// positions return null.
			View view = null;
			if(_folioDirectories != null && position >= 0 && position < _folioDirectories.size()) {
				TextView textView = new TextView(parent.getContext());
				textView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT
					,
					AbsListView.LayoutParams.WRAP_CONTENT));
				File file = getItem(position);
				if(file != null) {
					textView.setText(file.getName());
					// mark a side-loaded folio, the folder that opens when chosen
					if(isFolio(file)) {
						// set the indicator
						textView.setBackgroundColor(Color.GREEN);
					}
				}
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				textView.setPadding(0, 20, 0, 20);
				view = textView;
			}
			return view;
		}
		
	}
	
	public SdcardBrowserActivity() {
		super();
		
		// Fields are injected from the application graph in the constructor, so they are ready
		// before onCreate runs.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the soft keyboard closed when the screen opens, even though the path field is
		// editable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		_adapter = new FolioListAdapter();
		// The adapter must exist before this call because setBaseDirectory notifies it; _edit does
		// not exist yet, so the first listing is triggered directly.
		setBaseDirectory(SdcardBrowserActivity._baseDirectory);
		
		// create a listview with a nested edittext/button to navigate recursively
		_listView = new FolioListView(this);
		_listView.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT
			,
			ViewGroup.LayoutParams.FILL_PARENT));

		// Creating this layout also creates _edit and _backButton, so every use of _edit must come
		// after this line.
		_view = new FolioListLayout(this);
		
		_listView.setAdapter(_adapter);
		// The list is added below the header row of back button and path field.
		_view.addView(_listView);
		
		setContentView(_view);
		
		// Moves the cursor to the end of the initial path.
		_edit.setSelection(_edit.getText().length());
	}
	
	public void setBaseDirectory(String baseFolio) {
		SdcardBrowserActivity._baseDirectory = baseFolio;
		buildDirectoryList();
		_adapter.notifyDataSetChanged();
	}
	
	private void buildDirectoryList() {
		synchronized(_dataHandle) {
			// With base "/a" this yields root + "//a"; java.io.File normalizes the repeated slash.
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+SdcardBrowserActivity._baseDirectory);
			// A missing path or a plain file only logs, and the previous listing stays on screen.
			if(file.exists()) {
				if(file.isDirectory()) {
					// iterate through all files/folders
					File[] files = file.listFiles();
					// listFiles returns null on an I/O error; the old list is then kept as well.
					if(files != null) {
						_folioDirectories = new ArrayList<File>();
						for(File f : files) {
							if(f != null && f.isDirectory()) {
								_folioDirectories.add(f);
							}
						}
						// Sorted by File's natural order, which compares the path names.
						Collections.sort(_folioDirectories);
					}
				}
				else {
					DpsLog.e(DpsLogCategory.TEMPORARY, "Path is not a directory: %s", file);
				}
			}
			else {
				DpsLog.e(DpsLogCategory.TEMPORARY, "Directory does not exist: %s", file);
			}
		}
	}
	
	/**
	 * Some rudimentary validation: a side-loaded folio, as FolioActivity reads it, is a folder
	 * with an article folder that holds Folio.xml.
	 */
	private static boolean isFolio(File file) {
		// Only the direct children are checked: a directory counts as a folio if any child
		// contains a regular file named Folio.xml; Folio.xml directly inside the directory itself
		// is not enough.
		File[] files = file.listFiles();
		if(files != null) {
			for(File f : files) {
				if(f != null && new File(f, "Folio.xml").isFile()) {
					return true;
				}
			}
		}
		return false;
	}

	public void onFileSelected(File file) {
		if(isFolio(file)) {
			_folioOpenController.openFolio(file);
		}
		else {
			String directory = file.getAbsolutePath();
			// Strips the storage root prefix to get a relative path; String.replace removes every
			// occurrence of the root string, not just the leading one.
			directory = directory.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
			// Setting the text triggers the watcher, which lists the chosen directory.
			_edit.setText(directory);
		}
	}
}
