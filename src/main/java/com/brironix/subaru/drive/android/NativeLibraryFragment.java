/*
 * Shows the library as a grid of covers and keeps the grid, a progress bar, an optional info
 * header and the action bar menu in step with library, network and sign-in state. The constructor
 * fills the injected services. onCreate subscribes handlers to the model, network and
 * authentication signals, and onDestroy removes the same four. onCreateView builds the grid,
 * onStart attaches a preview caching strategy that onStop detaches, and onResume starts a library
 * update. Handlers make their view changes through _threadUtils.runOnUiThread, and the sign-in and
 * subscribe flows start operations on the model and refresh the library once those complete.
 */
package com.brironix.subaru.drive.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.SearchView;

import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.analytics.TrackerServiceUtils;
import com.brironix.subaru.drive.android.auth.AuthenticationProvider;
import com.brironix.subaru.drive.android.auth.ISignInHandler;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.parser.OverlayType;
import com.brironix.subaru.drive.android.image.BitmapFactory;
import com.brironix.subaru.drive.android.library.CoverAdapter;
import com.brironix.subaru.drive.android.library.CoverGridView;
import com.brironix.subaru.drive.android.library.LibraryInfoView;
import com.brironix.subaru.drive.android.library.PreviewCachingStrategy;
import com.brironix.subaru.drive.android.library.PreviewCachingStrategyFactory;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.library.model.LibraryViewModel;
import com.brironix.subaru.drive.android.library.operation.LibraryUpdate;
import com.brironix.subaru.drive.android.library.operation.Operation;
import com.brironix.subaru.drive.android.library.operation.OperationState;
import com.brironix.subaru.drive.android.library.operation.SignIn;
import com.brironix.subaru.drive.android.library.operation.SignOut;
import com.brironix.subaru.drive.android.library.operation.Subscribe;
import com.brironix.subaru.drive.android.library.operation.exceptions.DistributionException;
import com.brironix.subaru.drive.android.library.operation.exceptions.PurchasingException;
import com.brironix.subaru.drive.android.library.preview.FolioPreviewProvider;
import com.brironix.subaru.drive.android.library.settings.SettingsActivity;
import com.brironix.subaru.drive.android.model.PropertyChange;
import com.brironix.subaru.drive.android.placeholder.SdcardBrowserActivity;
import com.brironix.subaru.drive.android.purchasing.PurchasingService;
import com.brironix.subaru.drive.android.purchasing.PurchasingServiceFactory;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.AlertUtils;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;
import com.brironix.subaru.drive.android.utils.NetworkUtils;
import com.brironix.subaru.drive.android.utils.PdfUtils;
import com.brironix.subaru.drive.android.utils.PreferencesService;
import com.brironix.subaru.drive.android.utils.UriUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * signIn overrides the ISignInHandler method, so sign-in UI that holds this fragment as its
 * handler gets the operation the model starts.
 */
public class NativeLibraryFragment extends Fragment implements ISignInHandler {

	// view
	private CoverGridView _gridView;
	/**
	 * Set only when the content-viewer setting is on in onCreateView; otherwise it stays null.
	 * setupLibraryInfoView checks the same setting before touching it.
	 */
	private LibraryInfoView _libraryInfoView;
	private ProgressBar _progressBar;

	private SearchView _searchView;
	private MenuItem _searchItem;
	private final boolean _folioFilterOn=false;

	@Inject
	LibraryModel _libraryModel;

	@Inject
	LibraryViewModel _libraryViewModel;
	@Inject
	AuthenticationProvider _authenticationProvider;

	@Inject
	FolioPreviewProvider _previewProvider;
	@Inject
	PreviewCachingStrategyFactory _cachingStrategyFactory;
	@Inject
	SettingsService _settingsService;
	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	BitmapFactory _bitmapFactory;
	@Inject
	ExternalIntentHandler _externalIntentHandler;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	ThreadUtils _threadUtils;
	@Inject
	PreferencesService _preferencesService;
	@Inject
	PurchasingServiceFactory _purchasingServiceFactory;
	@Inject
	TrackerServiceUtils _trackerServiceUtils;
	@Inject
	AlertUtils _alertUtils;

	/**
	 * Created in onStart and cleared in onStop, so it is null while the fragment is stopped.
	 */
	private PreviewCachingStrategy _cachingStrategy = null;
	/**
	 * Set again on every onStart and cleared only when a LibraryUpdate completes. While it is
	 * true, regaining a connection starts another update.
	 */
	private boolean _libraryUpdateNeeded = true;
	/**
	 * Stays false until the menu is first inflated, so workaroundMenuPrerendering does nothing
	 * before then.
	 */
	private boolean _optionsMenuCreated = false;

	/**
	 * Non-null while the metered-network prompt is showing. updateLibrary skips building another
	 * prompt while it is set, and each of the prompt's three buttons resets it.
	 */
	private AlertDialog _meteredAlertDialog = null;


	public NativeLibraryFragment() {
		// Injection happens here, before onCreate, so every @Inject field is set by the time any
		// lifecycle method runs.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// A retained fragment keeps this instance, with its fields and signal handlers, when the
		// activity is re-created. onCreate and onDestroy therefore run once for this instance, not
		// once per activity.
		this.setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		// Each add here is paired with a remove in onDestroy. The model's changed signal gets two
		// handlers: one reacts to new state-changing operations and the other to subscription
		// changes.
		_libraryModel.getChangedSignal().add(_libraryChangeHandler);
		_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

		_authenticationProvider.getAuthenticationChangedSignal().add(_authChangeHandler);
		_libraryModel.getChangedSignal().add(_subscribedChangeHandler);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The handlers are stored in fields rather than created fresh, which is what lets remove
		// find the instances that onCreate added.
		_libraryModel.getChangedSignal().remove(_libraryChangeHandler);
		_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
		_authenticationProvider.getAuthenticationChangedSignal().remove(_authChangeHandler);
		_libraryModel.getChangedSignal().remove(_subscribedChangeHandler);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_library, container, false);

		_progressBar = (ProgressBar) view.findViewById(R.id.libraryProgressBar);
		_progressBar.setIndeterminate(true);

		_gridView = (CoverGridView) view.findViewById(R.id.cover_grid_view);

		// The info header is added only when the content-viewer setting is on, and
		// setupLibraryInfoView then decides whether it is visible.
		if (_settingsService.isAdobeContentViewer()) {
			inflater.inflate(R.layout.library_header, (FrameLayout) view.findViewById(R.id.cover_grid_header));
			_libraryInfoView = (LibraryInfoView) view.findViewById(R.id.library_info_view);
			_libraryInfoView.setOnLinkClickListener(_onLinkClickListener);
			setupLibraryInfoView();
		}

		// The adapter starts from the current list of displayable folios, and an asynchronous
		// refresh of that list is requested right after. The adapter must be set on the grid
		// before onStart, which registers the caching strategy on it.
		CoverAdapter adapter = new CoverAdapter(getActivity(), _libraryViewModel, _previewProvider, _libraryViewModel.getDisplayableFolios());
		_libraryViewModel.updateDisplayableFoliosAsync();

		_gridView.setAdapter(adapter);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reset on every start so that a later reconnect retries the update, even if an earlier
		// one completed.
		_libraryUpdateNeeded = true;
		// The strategy is both a data set observer on the adapter and the grid's scroll listener,
		// so it hears about content changes and scrolling. onStop undoes both before dropping it.
		_cachingStrategy = _cachingStrategyFactory.create(_gridView);
		_gridView.getAdapter().registerDataSetObserver(_cachingStrategy);
		_gridView.setOnScrollListener(_cachingStrategy);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The setting comes back as a boxed Boolean and is checked for null before unboxing, so a
		// missing value counts as false.
		final Boolean showDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");

		if (showDialog != null && showDialog) {
			Boolean doNotAskOptin = _preferencesService.getBoolean(R.string.preferences_do_not_ask_opt_in);

			// The opt-in prompt appears only while the preference is unset, meaning the user never
			// answered; a stored true or false suppresses it.
			if (doNotAskOptin == null) {
				_trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
			}
		}

		// Every resume either starts an update or, on a metered network with an empty library,
		// shows the prompt instead.
		updateLibrary();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Reverses onStart. The grid and its adapter outlive the stop, so the strategy has to be
		// unregistered or it would keep receiving callbacks.
		_gridView.getAdapter().unregisterDataSetObserver(_cachingStrategy);
		_gridView.setOnScrollListener(null);
		_cachingStrategy = null;
		// While the fragment is not visible, preview caching stops and the memory cache is
		// cleared.
		_previewProvider.stopCachingAndClearMemoryCache();
		_bitmapFactory.releaseResources(false);
	}

	// ////////////////////////////////////////////
	// ActionBar menü handling
	// ////////////////////////////////////////////

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.library_menu, menu);

		final String integratorId = _settingsService.getString("IntegratorId");
		final String unitTestId = _settingsService.getString("AccountId");
		// Sign-in is removed only when no integrator ID is set but an account ID is; with both
		// set, or neither, the item stays.
		if (Strings.isNullOrEmpty(integratorId) && !Strings.isNullOrEmpty(unitTestId)) {
			menu.removeItem(R.id.sign_in_menu_item);
		}

		// hide subscribe option when no default subscription
		if (Strings.isNullOrEmpty(_settingsService.getString("Marketplace/Amazon/DefaultSubscription"))) {
			menu.removeItem(R.id.subscribe_menu_item);
		}

		String privacyPolicyUrl = _settingsService.getString("PrivacyPolicyUrl");
		// The privacy item is kept only when the URL passes isUriValid and fails isFileUriValid.
		if (!UriUtils.isUriValid(privacyPolicyUrl) || UriUtils.isFileUriValid(privacyPolicyUrl)) {
			menu.removeItem(R.id.privacy_policy_menu_item);
		}

		menu.removeItem(R.id.load_local_folio);
		menu.removeItem(R.id.reload_library_menu_item);
		menu.removeItem(R.id.engraveRenderedDuration);
		menu.removeItem(R.id.enableMuPDF);

		if (_folioFilterOn) {
			_searchItem = menu.findItem(R.id.search_menu_item);
			setupSearchView();
		} else {
			menu.removeItem(R.id.search_menu_item);
		}

		// From here on, workaroundMenuPrerendering has a menu to rebuild.
		_optionsMenuCreated = true;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Runs on every menu preparation, including after invalidateOptionsMenu, so the sign-in
		// title and the subscribe visibility follow the current model state. Either item may have
		// been removed in onCreateOptionsMenu, hence the null checks.
		MenuItem signInItem = menu.findItem(R.id.sign_in_menu_item);

		if (signInItem != null) {
			if (_libraryModel.isSignedIn()) {
				signInItem.setTitle(this.getResources().getString(R.string.signOut));
			} else {
				signInItem.setTitle(this.getResources().getString(R.string.signIn));
			}
		}

		MenuItem subscriptionItem = menu.findItem(R.id.subscribe_menu_item);

		if (subscriptionItem != null) {
			if (_libraryModel.isCurrentlySubscribed()) {
				subscriptionItem.setVisible(false);
			} else {
				subscriptionItem.setVisible(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item toggles. When signed in it signs out directly through the model; otherwise it
		// asks the host activity to show the sign-in UI.
		if (item.getItemId() == R.id.sign_in_menu_item) {
			if (_libraryModel.isSignedIn()) {
				_libraryModel.signOut();
			} else {
				showAuthentication();
			}
		} else if (item.getItemId() == R.id.subscribe_menu_item) {
			showSubscription();
		} else if (item.getItemId() == R.id.privacy_policy_menu_item) {
			// This branch is reachable only if the item survived the URL check in
			// onCreateOptionsMenu.
			Uri uri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
			_externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
		} else if (item.getItemId() == R.id.about_menu_item) {
			showAboutDialog();
		} else if (item.getItemId() == R.id.load_local_folio) {
			startActivityForResult(new Intent(this.getActivity(), SdcardBrowserActivity.class), 0);
		} else if (item.getItemId() == R.id.reload_library_menu_item) {
			updateLibrary();
		} else if (item.getItemId() == R.id.engraveRenderedDuration) {
			// These flip static fields on PdfUtils, so the change affects the whole process and is
			// not saved.
			PdfUtils.engraveRenderedDuration = !PdfUtils.engraveRenderedDuration;
		} else if (item.getItemId() == R.id.enableMuPDF) {
			PdfUtils.enableMuPDF = !PdfUtils.enableMuPDF;
		} else if (item.getItemId() == R.id.settings_menu_item) {
			Intent intent = new Intent(getActivity(), SettingsActivity.class);
			// REORDER_TO_FRONT brings an existing settings activity forward instead of stacking a
			// second one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(intent, 0);
		}

		// Every branch falls through to the superclass result instead of returning true itself.
		return super.onOptionsItemSelected(item);
	}

	// ////////////////////////////////////////////
	// Library view model handling
	// ////////////////////////////////////////////

	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {

		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> propertyChanges) {
			// Only the currentStateChangingOperation and isCurrentlySubscribed properties are
			// acted on; any other name in the change list is ignored.
			for (PropertyChange<LibraryModel> p : propertyChanges) {
				if (p.getPropertyName().equals("currentStateChangingOperation")) {
					Operation op = _libraryModel.getCurrentStateChangingOperation();
					// For update, sign-out and subscribe operations, the progress bar is shown and
					// _libraryOperationDoneHandler is attached once to the work-done signal; that
					// handler hides the bar again. A null operation, as reported when one ends,
					// matches none of these checks.
					if (op instanceof LibraryUpdate || op instanceof SignOut || op instanceof Subscribe) {
						op.getWorkDoneSignal().addOnce(_libraryOperationDoneHandler);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_progressBar.setVisibility(View.VISIBLE);
							}
						});
					}

					// A Subscribe operation also gets _subscribeExceptionHandler, so its
					// completion is checked for a purchasing failure.
					if (op instanceof Subscribe) {
						((Subscribe) op).getWorkDoneSignal().addOnce(_subscribeExceptionHandler);
					}
				}

				if (p.getPropertyName().equals("isCurrentlySubscribed")) {
					workaroundMenuPrerendering();
				}
			}
		}
	};

	private final Signal.Handler<Operation<Void>> _subscribeExceptionHandler = new Signal.Handler<Operation<Void>>() {

		@Override
		public void onDispatch(Operation<Void> operation) {
			// Only a PurchasingException raises an alert, using the message ID the exception
			// carries; alert shows nothing for an ID of 0.
			Throwable e = operation.getThrowable();
			if (e instanceof PurchasingException)
				alert(((PurchasingException) e).getAlertMessageId());
		}
	};

	/**
	 * The update is retried only when all four hold: an update is still needed, the NetworkInfo is
	 * non-null, it reports connected, and no state-changing operation is running. A reconnect
	 * during sign-in or subscription therefore does not start a competing update.
	 */
	private final Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
		@Override
		public void onDispatch(final NetworkInfo networkInfo) {
			// When network connectivity is regained, update the library if it
			// hasn't completed successfully yet.
			if (_libraryUpdateNeeded && networkInfo != null && networkInfo.isConnected() && _libraryModel.getCurrentStateChangingOperation() == null)
				updateLibrary();
		}
	};

	private final Signal.Handler<Operation<Void>> _libraryOperationDoneHandler = new Signal.Handler<Operation<Void>>() {

		@Override
		public void onDispatch(Operation<Void> op) {
			// Only LibraryUpdate results change state here. Completion clears _libraryUpdateNeeded
			// so reconnects stop retrying, and a DistributionException with the INVALID_TICKET
			// code signs the user out.
			if (op instanceof LibraryUpdate) {
				if (op.getState() == OperationState.COMPLETED) {
					_libraryUpdateNeeded = false;
				} else {
					Throwable throwable = op.getThrowable();
					if (throwable instanceof DistributionException) {
						DistributionException distributionException = (DistributionException) throwable;
						ViewerExceptionCode errorCode = distributionException.getErrorCode();
						if (errorCode == ViewerExceptionCode.INVALID_TICKET)
							_libraryModel.signOut();
					}
				}
			}

			// For every operation kind, the progress bar is hidden and the info header
			// re-evaluated, since an update or a sign-out can change the folio count and the auth
			// state the header depends on.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_progressBar.setVisibility(View.INVISIBLE);
					setupLibraryInfoView();
				}
			});
		}
	};

	private Signal.Handler<Boolean> _authChangeHandler = new Signal.Handler<Boolean>() {

		@Override
		public void onDispatch(Boolean isAuthenticated) {
			// The menu is rebuilt so the sign-in title matches, and the header is re-checked
			// because its visibility depends on authentication.
			workaroundMenuPrerendering();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setupLibraryInfoView();
				}
			});
		}
	};

	private Signal.Handler<List<PropertyChange<LibraryModel>>> _subscribedChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {

		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> propertyChanges) {
			for (PropertyChange<LibraryModel> p : propertyChanges) {
				if (p.getPropertyName().equals("isCurrentlySubscribed")) {
					workaroundMenuPrerendering();
				}
			}
		}
	};

	// ///////////////////////////////////////////
	// auth callcack
	// ///////////////////////////////////////////

	public void showAuthentication() {
		// When the host is not a LibraryActivity, the request does nothing.
		if (getActivity() instanceof LibraryActivity) {
			((LibraryActivity) getActivity()).showAuthentication();
		}
	}

	/**
	 * Attached to the operation's removed signal, so it runs once the operation leaves the model.
	 * Only a COMPLETED state refreshes the library, and a failed sign-in leaves it as it is.
	 */
	private Signal.Handler<Operation<Void>> _signInFinishedHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> op) {
			if (OperationState.COMPLETED.equals(op.getState())) {
				updateLibrary();
			}
		}
	};

	/**
	 * Same rule as for sign-in: a subscribe that ends COMPLETED triggers a library update.
	 */
	private Signal.Handler<Operation<Void>> _subscribeFinishedHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> op) {
			if (OperationState.COMPLETED.equals(op.getState())) {
				updateLibrary();
			}
		}
	};

	@Override
	public SignIn signIn(String userName, String passwordHash) {
		// When the model starts no operation, the caller gets null back. Otherwise the library is
		// updated after a successful sign-in.
		SignIn operation = _libraryModel.signIn(userName, passwordHash);

		if (operation != null) {
			operation.getRemovedSignal().addOnce(_signInFinishedHandler);
		} else {
			operation = null;
		}

		return operation;
	}

	// /////////////////////////////////////
	// subscribe
	// /////////////////////////////////////

	public void showSubscription() {
		final LibraryActivity activity = (LibraryActivity) getActivity();

		// The purchase runs on the background executor, so the activity is captured first on the
		// calling thread. Any exception is caught and logged rather than passed on.
		_executor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					String defaultSubscription = _settingsService.getString("Marketplace/Amazon/DefaultSubscription");
					PurchasingService.PurchaseResponse result = _purchasingServiceFactory.getPurchasingService().purchase(activity, defaultSubscription, "");

					// An ERROR response ends the flow with a log line. Any other response is
					// passed to subscribe along with the product ID from the default subscription
					// setting.
					if (result.response == PurchasingService.Response.ERROR)
						DpsLog.i(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
					else
						subscribe(defaultSubscription, result);
				}

				catch (Exception e) {
					DpsLog.i(
							DpsLogCategory.PURCHASING,
							e,
							"[%s] Something went wrong while purchasing a subscription %s",
							_settingsService.getString("Marketplace/Amazon/DefaultSubscription"));
				}
			}
		});
	}

	/**
	 * The model returns null when another state-changing operation is already running. In that
	 * case this method re-queues itself on that operation's removed signal and retries once it
	 * ends, and it can wait again if yet another operation has started by then. Example: a library
	 * update is running, so subscribe gets null and waits. When the update is removed, the retry
	 * starts the subscription and attaches _subscribeFinishedHandler.
	 */
	private Subscribe subscribe(String subscriptionId, PurchasingService.PurchaseResponse response) {
		Subscribe operation = _libraryModel.subscribe(subscriptionId, response);
		// Final copies let the anonymous handler below call subscribe again with the same product
		// and response.
		final String productId = subscriptionId;
		final PurchasingService.PurchaseResponse r = response;
		if (operation != null) {
			// Subscribe method returned
			operation.getRemovedSignal().addOnce(_subscribeFinishedHandler);
		} else {
			// Subscribe method didn't return
			// another subscription is currently running
			// so it's needed to wait for the running subscription

			// add subscription to be handled once the current
			// subscription is done
			_libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(new Signal.Handler() {

				@Override
				public void onDispatch(Object o) {
					subscribe(productId, r);
				}
			});

			operation = null;
		}

		return operation;
	}

	// /////////////////////////////////////////////
	// misc ui interaction
	// /////////////////////////////////////////////

	private void showAboutDialog() {
		// The message is built as the about text and a blank line, then the marketing version if
		// present, then the client version in parentheses. When the client version is empty, the
		// compact viewer version prefixed with v is used instead. With the content-viewer setting
		// on, a second about text is appended.
		String version = "";
		version += getResources().getString(R.string.about_message);
		version += "\n\n";

		String marketingVersion = _deviceUtils.getMarketingVersion();
		if (!Strings.isNullOrEmpty(marketingVersion))
			version += marketingVersion;

		String internalClientVersion = _deviceUtils.getClientVersion();
		if (!internalClientVersion.isEmpty())
			version += "\n(" + internalClientVersion + ")";
		else
			version += "\n(v" + MainApplication.VIEWER_VERSION.toCompactString() + ")";

		if (_settingsService.isAdobeContentViewer())
			version += "\n\n" + getResources().getString(R.string.adobe_about_message);

		// The dialog is built on the application's current activity rather than getActivity().
		// When there is none, only an error is logged.
		Activity activity = MainApplication.getCurrentActivity();

		if (activity != null) {
			// TODO change this lines into show dialog with custom layout
			new AlertDialog.Builder(activity).setMessage(version).setPositiveButton(R.string.ok, null).show();
		} else {
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
		}
	}

	private void alert(final int messageId) {
		// The activity is read before posting, so the dialog uses the activity attached at call
		// time; a messageId of 0 shows nothing.
		final Activity activity = getActivity();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (messageId != 0)
					new AlertDialog.Builder(activity).setMessage(messageId).setPositiveButton(R.string.ok, null).show();
			}
		});
	}

	private void runOnUiThread(Runnable runnable) {
		// Delegates to ThreadUtils so that code called from signal handlers can touch views.
		_threadUtils.runOnUiThread(runnable);
	}

	/**
	 * Asks the activity to rebuild the menu, which runs onPrepareOptionsMenu again. This is
	 * skipped before the menu first exists, and inside the posted runnable when the fragment is no
	 * longer attached.
	 */
	private void workaroundMenuPrerendering() {
		if (_optionsMenuCreated) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (getActivity() != null)
						getActivity().invalidateOptionsMenu();
				}
			});
		}
	}

	/**
	 * The header shows only when nobody is authenticated and the library has no folios, for
	 * example on a first launch before sign-in; any folio or a sign-in hides it. The outer check
	 * matches the one that inflated the view in onCreateView.
	 */
	private void setupLibraryInfoView() {
		if (_settingsService.isAdobeContentViewer()) {
			if (!_authenticationProvider.isAuthenticated() && _libraryModel.getFolios().isEmpty()) {
				_libraryInfoView.setVisibility(View.VISIBLE);
			} else {
				_libraryInfoView.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void updateLibrary() {
		Boolean loadOnWanPreference = _preferencesService.getBoolean(R.string.preferences_load_library_on_wan);
		// A missing preference counts as false, so the prompt is the default on metered networks.
		boolean updateLibraryOnWan = loadOnWanPreference != null ? loadOnWanPreference.booleanValue() : false;

		// The prompt appears only when all three hold: no folios are loaded, the network is
		// metered, and no permission to load on such networks is saved. Example: an empty library
		// on a metered network with the preference unset shows the prompt, while a library with
		// folios updates straight away.
		if (_libraryModel.getFolios().size() == 0 && _networkUtils.isNetworkMetered() && !updateLibraryOnWan) {
			if (_meteredAlertDialog == null) // make sure we handle just one alert dialog at max
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
						alertBuilder.setTitle(R.string.metered_alert_title);
						alertBuilder.setMessage(R.string.metered_alert_dialog_message);
						// Not cancelable, so the dialog closes only through one of its three
						// buttons, each of which clears _meteredAlertDialog so the prompt can
						// appear again.
						alertBuilder.setCancelable(false);
						// Load once updates without saving a choice. Load always also saves the
						// preference, so later calls skip the prompt. Skip only closes the dialog.
						alertBuilder.setPositiveButton(R.string.metered_alert_dialog_positive_button_load_once, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								_libraryModel.update();
								_meteredAlertDialog = null;
								dialog.dismiss();
							}
						});

						alertBuilder.setNeutralButton(R.string.metered_alert_dialog_neutral_button_load_always, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								_preferencesService.setBoolean(R.string.preferences_load_library_on_wan, true);
								_libraryModel.update();
								_meteredAlertDialog = null;
								dialog.dismiss();
							}
						});

						alertBuilder.setNegativeButton(R.string.metered_alert_dialog_negative_button_skip_loading, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								_meteredAlertDialog = null;
								dialog.dismiss();
							}
						});

						// show() returns the dialog, and storing it is what the null check above
						// relies on.
						_meteredAlertDialog = alertBuilder.show();
					}
				});
			}
		} else {
			_libraryModel.update();
		}
	}

	private void setupSearchView() {
		// getActionView can return null when the item has no action view, and then no listeners
		// are set.
		_searchView = (SearchView) _searchItem.getActionView();

		if (_searchView != null) {
			// listener to restore empty query on close
			_searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					// Losing focus with an empty query collapses the search item and resets the
					// query without submitting it.
					if (!hasFocus) {
						if (_searchView.getQuery() == null || _searchView.getQuery().length() == 0) {
							_searchItem.collapseActionView();
							_searchView.setQuery("", false);
						}
					}
				}
			});

			_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String query) {
					informAdapterToProcessFilter(query);
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					// filter and hide keyboard
					informAdapterToProcessFilter(query);
					InputMethodManager imm = (InputMethodManager) MainApplication.getAppContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					// Submitting also hides the soft keyboard from the search view's window.
					imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);
					return true;
				}
			});
		}
	}

	private void informAdapterToProcessFilter(String query) {
		// The constraint is stored on the view model and also applied to the cover adapter's
		// filter. The grid's adapter is unwrapped first when header views have wrapped it in a
		// HeaderViewListAdapter.
		_libraryViewModel.setFilterConstraint(query);
		ListAdapter forFolioFilterInfosRelevantAdapter = _gridView.getAdapter();

		if (forFolioFilterInfosRelevantAdapter instanceof HeaderViewListAdapter) {
			forFolioFilterInfosRelevantAdapter = ((HeaderViewListAdapter) forFolioFilterInfosRelevantAdapter).getWrappedAdapter();
		}

		if (forFolioFilterInfosRelevantAdapter instanceof CoverAdapter) {
			((CoverAdapter) forFolioFilterInfosRelevantAdapter).getFilter().filter(query);
		}
	}

	// /////////////////////////////////
	// User interaction handler
	// /////////////////////////////////

	/***
	 * OnLinkClickListener which gets called when a link with custom anchor has been clicked.
	 */
	private LibraryInfoView.OnLinkClickListener _onLinkClickListener = new LibraryInfoView.OnLinkClickListener() {
		@Override
		public void onClick(String link) {
			// The acv:signIn link opens the sign-in UI. Any other link is opened with an
			// ACTION_VIEW intent for whichever app handles it.
			if (link.equals("acv:signIn")) {
				showAuthentication();
			} else {
				// TODO handle one app link somewhere centralized
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				startActivity(i);

			}
		}
	};
}
