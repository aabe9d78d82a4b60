package com.brironix.subaru.drive.android.folioview;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.content.RendererFactory;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.parser.FolioReaderException;
import com.brironix.subaru.drive.android.foliomodel.parser.FolioXmlReader;
import com.brironix.subaru.drive.android.folioview.controller.FolioViewController;
import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;
import com.brironix.subaru.drive.android.folioview.controller.HudViewController;
import com.brironix.subaru.drive.android.folioview.controller.NavigationController;
import com.brironix.subaru.drive.android.folioview.controller.ViewControllerFactory;
import com.brironix.subaru.drive.android.folioview.gesture.FolioViewGestureDetector;
import com.brironix.subaru.drive.android.folioview.gesture.FolioViewGestureListener;
import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.folioview.view.FolioDrawerLayout;
import com.brironix.subaru.drive.android.image.BitmapFactory;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.library.operation.FolioParse;
import com.brironix.subaru.drive.android.library.operation.Operation;
import com.brironix.subaru.drive.android.library.operation.OperationFactory;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.FolioFactory;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.model.vo.ArticleDescriptor;
import com.brironix.subaru.drive.android.model.vo.FolioDescriptor;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.DpsActivity;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/**
 * Shows one folio full screen: the folio controller's view, the HUD (action bar) that a tap
 * toggles, and a menu to go up or back to the previous reading position. The folio comes from the
 * library ("folioId") or from a side-loaded folder ("folio_dir").
 */
public class FolioActivity extends DpsActivity {

	private static final String EXTRA_FOLIO_ID = "folioId";
	private static final String EXTRA_FOLIO_DIR = "folio_dir";
	private static final String EXTRA_IS_RESET_ACTIVITY = "isResetActivity";
	private static final String STATE_FOLIO_INTENT = "folioIntent";
	private static final int MENU_PREVIOUS_POSITION = Menu.FIRST;

	@Inject LibraryModel _libraryModel;
	@Inject FolioViewModel _folioViewModel;
	@Inject NavigationController _navController;
	@Inject ViewControllerFactory _controllerFactory;
	@Inject FolioViewGestureDetector _gestureDetector;
	@Inject FolioViewGestureListener _gestureListener;
	@Inject DeviceUtils _deviceUtils;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject RendererFactory _rendererFactory;
	@Inject BitmapFactory _bitmapFactory;
	@Inject OperationFactory _operationFactory;
	@Inject BackgroundExecutor _executor;
	@Inject FolioFactory _folioFactory;
	@Inject FolioXmlReader _folioXmlReader;
	@Inject StreamFactory _streamFactory;

	private Folio _folio = null;
	/**
	 * The intent whose extras name the shown folio; kept across recreation, which would otherwise
	 * bring back the intent that first started this activity.
	 */
	private Intent _folioIntent = null;
	private HudViewController _hudViewController = null;
	private FolioViewController _folioViewController = null;
	private FolioParse _folioParse = null;
	private final List<Signal<Void>> _backStackSignals = new ArrayList<Signal<Void>>();

	private final Signal.Handler<Void> _backStackChangedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void data) {
			// The menu is invalidated on the UI thread. This reruns onPrepareOptionsMenu, which
			// shows or hides the previous-position item as the back stack changes.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					invalidateOptionsMenu();
				}
			});
		}
	};

	/**
	 * Run for a tap that no view or overlay handled.
	 */
	private final Signal.Handler<MotionEvent> _unhandledTapHandler = new Signal.Handler<MotionEvent>() {
		@Override
		public void onDispatch(MotionEvent event) {
			if (_hudViewController.hudIsVisible()) {
				_hudViewController.hideHud();
			} else {
				_hudViewController.showHud();
			}
		}
	};

	public FolioActivity() {
		super();
		// Injection runs in the constructor, so every @Inject field is set before onCreate.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no bundle (first start), or a bundle without the key, the launch intent is used.
		_folioIntent = savedInstanceState != null
				? (Intent) savedInstanceState.getParcelable(STATE_FOLIO_INTENT) : null;
		if (_folioIntent == null) {
			_folioIntent = getIntent();
		}

		_folio = findFolio(_folioIntent);
		if (_folio == null) {
			DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity started without a folio. Finishing.");
			finish();
			return;
		}
		DpsLog.d(DpsLogCategory.ACTIVITY, "Opening folio %s (reset: %b)", _folio.getId(),
				_folioIntent.getBooleanExtra(EXTRA_IS_RESET_ACTIVITY, false));

		// The models get the folio before any view exists: the TOC list and the folio controller
		// read it while they are built.
		_folioViewModel.setCurrentFolio(_folio);
		_navController.setCurrentFolio(_folio);

		// The HUD requests the action bar window feature, which must come before the content.
		_hudViewController = _controllerFactory.createHudViewController(this, _folio);
		// Its view is the FolioDrawerLayout that dispatchTouchEvent casts it to.
		_folioViewController = _controllerFactory.createFolioController(_folio, this);
		setContentView(_folioViewController.getView());

		_deviceUtils.setRequestedOrientation(this, _folioViewModel.getOrientationToRequest(), true);
		Orientation orientation = _folioViewUtils.getCurrentFolioOrientation(_folio);
		// Relaunched after the device turned: the articles' offsets are in the other orientation's
		// page coordinates, so each article shows its focus page from the start.
		if (savedInstanceState != null && orientation != _folioViewModel.getCurrentOrientation()) {
			for (int i = 0; i < _folio.getArticles().size(); i++) {
				_navController.setArticlePosition(i, _folio.getArticles().get(i).getScrollPosition().getFocusIndex(), false);
			}
		}
		_folioViewModel.setCurrentOrientation(orientation);

		_backStackSignals.add(_navController.getNewPositionSavedSignal());
		_backStackSignals.add(_navController.getNavigatedBackSignal());
		for (Signal<Void> signal : _backStackSignals) {
			signal.add(_backStackChangedHandler);
		}

		_gestureListener.getUnhandledTapSignal().add(_unhandledTapHandler);
		_hudViewController.showHud();

		_folioParse = _operationFactory.createFolioParse(_folio, _folio.getScrollPosition().getFocusIndex());
		// A second start throws DoubleStartException, which is only logged, so the activity still
		// opens.
		try {
			_folioParse.start(_executor);
		} catch (Operation.DoubleStartException e) {
			DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Folio parse already started");
		}
	}

	/**
	 * Looks the folio up in the library, or builds it from a side-loaded folder.
	 */
	private Folio findFolio(Intent intent) {
		String folioId = intent.getStringExtra(EXTRA_FOLIO_ID);
		if (folioId != null) {
			return _libraryModel.getFolios().get(folioId);
		}
		Uri folioDir = intent.getParcelableExtra(EXTRA_FOLIO_DIR);
		return folioDir != null ? createSideLoadedFolio(new File(folioDir.getPath())) : null;
	}

	/**
	 * A side-loaded folio is a folder with one sub-folder per article, each holding its Folio.xml.
	 * The articles are read here; the folio takes its id and title from the folder name and its
	 * dimensions and orientations from the first article.
	 */
	private Folio createSideLoadedFolio(File root) {
		File[] files = root.listFiles();
		// null when the path is not a readable directory.
		if (files == null) {
			DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, "Cannot list side-loaded folio %s", root);
			return null;
		}
		// listFiles gives no order, so sorting by name fixes the article order. Names compare as
		// text: "10" sorts before "2".
		Arrays.sort(files);

		FolioDescriptor descriptor = new FolioDescriptor();
		descriptor.id = root.getName();
		descriptor.magazineTitle = root.getName();
		descriptor.root = root;
		descriptor.isRightBinding = false;
		for (File articleRoot : files) {
			File xmlFile = new File(articleRoot, "Folio.xml");
			if (!articleRoot.isDirectory() || !xmlFile.isFile()) {
				continue;
			}
			try {
				InputStream in = _streamFactory.createFileInputStream(xmlFile);
				try {
					ArticleDescriptor article = _folioXmlReader.readArticleFolioXml(in, articleRoot, false);
					article.id = articleRoot.getName();
					// The index counts only the articles accepted so far, so skipped or unreadable
					// folders leave no gap. With folders a, b (unreadable) and c, c gets index 1.
					article.index = descriptor.articleDescriptors.size();
					article.root = articleRoot;
					// A versioned article makes the descriptor a manifest, from which the folio creates its articles.
					article.serverVersion = 0;
					// Only the first readable article sets the folio's dimensions and
					// orientations; later articles are not compared with them.
					if (descriptor.targetDimensions == null) {
						descriptor.targetDimensions = article.targetDimensions;
						descriptor.orientation = article.orientations;
					}
					descriptor.articleDescriptors.add(article);
				} finally {
					in.close();
				}
			} catch (IOException | FolioReaderException e) {
				DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Cannot read side-loaded article %s", articleRoot);
			}
		}
		// No readable article means no folio, and onCreate then finishes the activity.
		return descriptor.articleDescriptors.isEmpty() ? null : _folioFactory.createFolio(descriptor);
	}

	/**
	 * A different folio, or a reset of this one, recreates the activity around the new intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onCreate finished early, so nothing is shown and nothing needs reloading.
		if (_folio == null) {
			return;
		}

		String folioId = intent.getStringExtra(EXTRA_FOLIO_ID);
		Uri folioDir = intent.getParcelableExtra(EXTRA_FOLIO_DIR);
		// With an id, the folio is another one when the id differs from the shown folio's. Without
		// an id, it is another one when a folio_dir is given that differs from the current
		// intent's. An intent with neither extra never counts as another folio.
		boolean otherFolio = folioId != null ? !folioId.equals(_folio.getId())
				: folioDir != null && !folioDir.equals(_folioIntent.getParcelableExtra(EXTRA_FOLIO_DIR));
		if (otherFolio || intent.getBooleanExtra(EXTRA_IS_RESET_ACTIVITY, false)) {
			DpsLog.d(DpsLogCategory.ACTIVITY, "Reloading FolioActivity for %s", intent.getExtras());
			_folioIntent = intent;
			setIntent(intent);
			// recreate() runs onSaveInstanceState, which now stores the new intent, so the next
			// onCreate reads this intent back.
			recreate();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Null only if onCreate never ran far enough to set it.
		if (_folioIntent != null) {
			outState.putParcelable(STATE_FOLIO_INTENT, _folioIntent);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (_folio != null) {
			// Keeps the model's orientation current when the activity is not relaunched for the
			// change.
			_folioViewModel.setCurrentOrientation(_folioViewUtils.getCurrentFolioOrientation(_folio));
		}
	}

	/**
	 * Every touch also goes, in screen coordinates, to the folio gesture detector, unless a web
	 * view is handling the pointer itself or the drawer layout takes the gesture (an edge swipe,
	 * or any touch while the table of contents shows).
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The controller exists only once a folio was found; otherwise touches go to the views
		// alone.
		FolioDrawerLayout drawer = _folio != null ? (FolioDrawerLayout) _folioViewController.getView() : null;
		boolean drawerGesture = drawer != null && drawer.isHandlingGesture();
		boolean handled = super.dispatchTouchEvent(event);
		// The drawer can start handling a touch during dispatch (an edge swipe just begun) or stop
		// during it (the touch that closes the table of contents). Checking before and after
		// dispatch keeps the folio detector out of both cases.
		drawerGesture |= drawer != null && drawer.isHandlingGesture();
		if (_folio != null && !drawerGesture && !_gestureDetector.isDpsHandlingPointer()) {
			// The detector works in screen coordinates, so the copy is shifted by the gap between
			// the raw and view-relative positions. For example, x 40 in a view at screen x 100
			// becomes x 140. Only the copy is shifted and recycled; the event passed in stays as
			// it was.
			MotionEvent rawEvent = MotionEvent.obtain(event);
			rawEvent.offsetLocation(event.getRawX() - event.getX(), event.getRawY() - event.getY());
			handled |= _gestureDetector.onTouchEvent(rawEvent);
			rawEvent.recycle();
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_PREVIOUS_POSITION, Menu.NONE, R.string.back_to_previous_position)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(MENU_PREVIOUS_POSITION);
		if (item != null) {
			// Hidden without a folio or when there is no earlier reading position.
			item.setVisible(_folio != null && _navController.canGoToPreviousReadingPosition());
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// A side-loaded folio is not in the library, so it only closes.
				if (_folioIntent.getStringExtra(EXTRA_FOLIO_ID) != null) {
					_navController.gotoLibrary();
				}
				finish();
				return true;
			case MENU_PREVIOUS_POSITION:
				_navController.goToLastSavedPosition();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		// Everything released below exists only if onCreate got past the folio check.
		if (_folio != null) {
			// The signals are held by injected objects. Removing the handlers stops them from
			// calling into, and holding on to, this destroyed instance.
			for (Signal<Void> signal : _backStackSignals) {
				signal.remove(_backStackChangedHandler);
			}
			_backStackSignals.clear();
			_gestureListener.getUnhandledTapSignal().remove(_unhandledTapHandler);
			_hudViewController.stopHudTimer();
			_folioParse.cancel();

			_folioViewController.onDestroy();
			_rendererFactory.releaseResources();
			_bitmapFactory.releaseResources(isChangingConfigurations());
		}
		super.onDestroy();
	}
}
