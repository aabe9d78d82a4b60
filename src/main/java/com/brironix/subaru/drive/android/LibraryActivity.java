/*
 * The main library screen. `onCreate` finishes the activity if it was started with
 * FLAG_ACTIVITY_NEW_TASK but is not the task root. Otherwise it locks orientation and installs a
 * library fragment under "libraryFragmentTag": the HTML fragment when the HTML library asset is
 * available, the native one otherwise. `signIn` delegates to that fragment when it handles
 * sign-in, falls back to the library model, and retries once a blocking model operation is
 * removed.
 */
package com.brironix.subaru.drive.android;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.brironix.subaru.drive.android.auth.AuthProgressDialogFactory;
import com.brironix.subaru.drive.android.auth.AuthenticationFragment;
import com.brironix.subaru.drive.android.auth.AuthenticationHandlerFactory;
import com.brironix.subaru.drive.android.auth.ISignInHandler;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.library.operation.SignIn;
import com.brironix.subaru.drive.android.purchasing.PurchasingActivity;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.AssetUtils;
import com.brironix.subaru.drive.android.utils.DeviceUtils;
import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;
import com.brironix.subaru.drive.android.utils.NetworkUtils;

import javax.inject.Inject;

public class LibraryActivity extends PurchasingActivity implements ISignInHandler {
	@Inject
	DeviceUtils _deviceUtils;

	@Inject
	LibraryModel _libraryModel;

	@Inject
	ExternalIntentHandler _externalIntentHandler;

	@Inject
	AuthenticationHandlerFactory _authenticationHandlerFactory;

	@Inject
	AuthProgressDialogFactory _authProgressDialogFactory;

	@Inject
	NetworkUtils _networkUtils;

	@Inject
	SettingsService _settingsService;

	@Inject
	AssetUtils _assetUtils;

	/**
	 * Fields are injected from the application graph here, so they are already set when `onCreate`
	 * runs.
	 */
	public LibraryActivity() {
		super();

		// Inject all dependencies
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only launch this activity as the root activity.
		if (!isTaskRoot() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK) {
			DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
			finish();
		} else {
			_deviceUtils.setOrientationFromManifestLock(this);

			super.setContentView(R.layout.library_activity);

			FragmentTransaction transaction = getFragmentManager().beginTransaction();

			// A fragment already registered under the tag, for example after recreation, is
			// reused. A new one is chosen only when none exists.
			Fragment fragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");
			if (fragment == null) {
				if (isHTMLLibraryEnabled()) {
					fragment = new HtmlLibraryFragment();
				} else {
					fragment = new NativeLibraryFragment();
				}
			}

			transaction.replace(R.id.library_fragment, fragment, "libraryFragmentTag");
			transaction.commit();
		}
	}

	public void showAuthentication() {
		Fragment fragment = getFragmentManager().findFragmentByTag("authDialog");

		if (fragment == null) {
			AuthenticationFragment newFragment = new AuthenticationFragment();
			newFragment.show(getFragmentManager(), "authDialog");
			// Running the transaction immediately makes the dialog findable by tag, so a second
			// call right after does not show a second dialog.
			getFragmentManager().executePendingTransactions();
		}
	}

	public boolean shouldDisableNativeAlert() {
		// Native alerts are disabled exactly when the HTML library is in use.
		return isHTMLLibraryEnabled();
	}

	private boolean isHTMLLibraryEnabled() {
		return _assetUtils.isHtmlLibraryAvailable();
	}

    @Override
    public SignIn signIn(final String username, final String password) {
		SignIn op;

		// First, see if the library fragment has a sign-in handler
			Fragment fragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");
			if (fragment instanceof ISignInHandler) {
				op = ((ISignInHandler)fragment).signIn(username, password);
			} else {
				// Do it ourselves
				op = _libraryModel.signIn(username, password);
			}

			// The caller still receives null. The retry registered with `addOnce` fires once when
			// the model's current operation is removed and calls `signIn` again, which may
			// register another wait. This happens even if the null came from the fragment's
			// handler.
			if (op == null) {
				// There was a sign-in operation running in the model...wait for it
				// to finish, then try again to sign in.
				_libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(new Signal.Handler() {
					@Override
					public void onDispatch(Object payload) {
						signIn(username, password);
					}
				});
			}

		return op;
    }

}
