/*
 * Runs the sign-in dialog: it collects a user ID and password, checks them and the network, and
 * hands sign-in to an AuthenticationHandler that listens for the result on LibraryModel.
 * Dependencies arrive in onAttach, onCreateDialog builds the view and the handler, onResume wires
 * focus checks and picks up a sign-in still in progress, and onPause detaches the handler. One
 * error label is shared by every message and keeps the first one shown. Error-clearing text
 * watchers, kept per field ID, remove an error once the user edits. The watchers' error texts and
 * whether the progress dialog is up are saved so a recreated fragment can restore them.
 */
package com.brironix.subaru.drive.android.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.parser.OverlayType;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.library.operation.Operation;
import com.brironix.subaru.drive.android.library.operation.OperationState;
import com.brironix.subaru.drive.android.library.operation.SignIn;
import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;
import com.brironix.subaru.drive.android.utils.NetworkUtils;
import com.brironix.subaru.drive.android.utils.UriUtils;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

/**
 * Authentication Fragment represents the dialog that a user encounters when
 * asked to login or sign in.
 * 
 */
public class AuthenticationFragment extends DialogFragment {

    /**
     * These fields are filled by the injection in onAttach; they are package-private so the inject
     * adapter can assign them, and they are null until then.
     */
    @Inject
    LibraryModel _libraryModel;
    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject
    AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    ExternalIntentHandler _externalIntentHandler;

    private View _view = null;
    /**
     * Maps a field's view ID to the error-clearing watcher currently installed on it; at most one
     * entry per field, since adding a watcher replaces the old one.
     */
    private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);
    /**
     * True from showProgressDialog until cleanupAfterDialog. It is saved in onSaveInstanceState so
     * onResume can reconnect to a progress dialog that survived recreation.
     */
    private boolean progressDialogShowing = false;
    /**
     * Created in onCreateDialog, so onResume, onPause and the click listeners depend on
     * onCreateDialog having already run.
     */
    private AuthenticationHandler _handler = null;

    /**
     * Standard override so that we may inject our dependencies using Dagger.
     * 
     * @param activity
     *            - the activity that is used to inject dependencies.
     */
    @Override
    public void onAttach(final Activity activity) {
        // Injection must happen here, before onCreateDialog, because that method calls the handler
        // factory and the settings service.
        super.onAttach(activity);
        ((MainApplication) activity.getApplicationContext()).getApplicationGraph().inject(this);
    }

    /**
     * Override of onCreateDialog for Login.
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.login_label));
        builder.setIcon(R.drawable.icon);

        // s2 stays null when the current activity does not implement ISignInHandler; the handler
        // is created with that null as its sign-in target.
        ISignInHandler s2 = null;
        Activity a = MainApplication.getCurrentActivity();
        if (a instanceof ISignInHandler) {
            s2 = (ISignInHandler) a;
        }
        _handler = _authenticationHandlerFactory.createAuthenticationHandler(this, s2);

        // Inflated with a null parent because the builder attaches the view to the dialog below.
        _view = getActivity().getLayoutInflater().inflate(R.layout.auth_layout, null);

        Button signInButton = (Button) _view.findViewById(R.id.auth_signin_button);
        signInButton.setOnClickListener(_signInButtonClickListener);

        EditText passwordField = (EditText) _view.findViewById(R.id.auth_password_value);
        passwordField.setOnEditorActionListener(_doneButtonHandler);

        // Each link is hidden unless its setting holds a URL with a scheme; see connectWebLink.
        connectWebLink(R.id.auth_forgot_password, "SignInUi/ForgotPasswordUrl", _forgotPasswordListener);
        connectWebLink(R.id.auth_create_account, "SignInUi/CreateAccountUrl", _createAccountListener);

        // savedInstanceState is non-null only when the fragment is being recreated, for example
        // after rotation; on recreation, errors the watchers were tracking get their watchers
        // back.
        if (savedInstanceState != null) {
            restoreTextWatchers(savedInstanceState);
            if (savedInstanceState.getBoolean("progressDialogShowing") == true) {
                progressDialogShowing = true;
            }
        }

        builder.setView(_view);
        Dialog d = builder.create();
        // ADJUST_PAN pans the window so the focused field stays visible above the soft keyboard.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        d.setCanceledOnTouchOutside(true);
        return d;
    }

    /**
     * On resume, check the network and wire up the focus listeners.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a lost connection shows the no-network message and a restored
        // connection clears it.
        validateNetwork();

        // Losing focus on an empty field shows that field's required message, unless another error
        // already fills the label.
        EditText uField = (EditText) _view.findViewById(R.id.auth_userid_value);
        uField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // have you lost focus on the user field?
                if (!hasFocus) {
                    validateAuthIdInput();
                }
            }
        });
        EditText pField = (EditText) _view.findViewById(R.id.auth_password_value);
        pField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // have you lost focus on the password field?
                if (!hasFocus) {
                    validatePasswordInput();
                }
            }
        });

        // After recreation the restored progress dialog has lost its _fragment reference, so it is
        // set again here; without that, cancelling it would dereference null in
        // AuthProgressDialog.onCancel.
        if (progressDialogShowing == true) {
            AuthProgressDialog dialog = (AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog");
            dialog.setAuthFragment(this);

            Operation o = _libraryModel.getCurrentStateChangingOperation();
            // A SignIn that has not failed is still running, so the handler re-attaches to hear
            // its result. Any other case, such as no current operation or a failed SignIn, means
            // the result arrived while paused; the dialog is closed and the outcome is decided
            // from LibraryModel with a null throwable.
            if (o instanceof SignIn && o.getState() != OperationState.FAILED) {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
                _handler.attach();
            } else {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
                dismissDialog();
                _handler.respondToAuthentication(null);
            }
        }
    }

    /**
     * Assure that we save the form in case of any interruptions, orientation
     * changes, etc.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // collect the clearing listeners, if they exist.
        for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
            // The error text is stored under the view ID turned into a string, which is the same
            // key restoreTextWatcher reads back.
            int viewId = _viewsWithTextWatchers.keyAt(i);
            ErrorClearingTextWatcher tw = _viewsWithTextWatchers.get(viewId);
            String error = tw.getErrorText();
            savedInstanceState.putString(Integer.toString(viewId), error);
        }

        // Keeps track of the current status of the progress dialog.
        if (progressDialogShowing == true) {
            // Nothing is written when false, and getBoolean then defaults to false on restore.
            savedInstanceState.putBoolean("progressDialogShowing", true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching while paused stops sign-in callbacks from touching this fragment; onResume
        // attaches again only if the progress dialog is still showing.
        _handler.detach();
    }

    public String getAuthId() {
        EditText uField = (EditText) _view.findViewById(R.id.auth_userid_value);
        String authId = uField.getText().toString();
        return authId;
    }

    public String getPassword() {
        EditText pw = (EditText) _view.findViewById(R.id.auth_password_value);
        String password = pw.getText().toString();
        return password;
    }

    /**
     * The label shows one error at a time: a message is written only when the label is empty. For
     * example, with "required" already showing, showError("no network") returns false and changes
     * nothing. The returned flag lets callers install clearing watchers only for the message they
     * actually displayed.
     */
    public boolean showError(final String message) {

        TextView tv = (TextView) _view.findViewById(R.id.auth_error_label);
        boolean success = true;
        if (tv.getText() == null || tv.getText().length() < 1) {
            tv.setText(message);
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Clears the label only if it shows exactly this message, so one check cannot erase an
     * unrelated error raised by another.
     */
    public boolean clearError(final String message) {
        TextView tv = (TextView) _view.findViewById(R.id.auth_error_label);
        boolean success = false;
        if (tv.getText() != null && tv.getText().equals(message)) {
            tv.setText("");
            success = true;
        }
        return success;
    }

    /**
     * Clears whatever error is showing and queues removal of every installed watcher. It returns
     * false, and leaves watchers in place, when the label is already empty.
     */
    public boolean clearError() {
        boolean returnValue = false;

        TextView errorLabel = (TextView) _view.findViewById(R.id.auth_error_label);
        if (errorLabel.getText() != null && errorLabel.getText().length() > 0) {
            errorLabel.setText("");
            returnValue = true;
            for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
                int viewId = _viewsWithTextWatchers.keyAt(i);
                this.removeTextWatcher(viewId, _viewsWithTextWatchers.get(viewId));
            }
        }
        return returnValue;
    }

    /**
     * Attaches watchers to both fields, so editing either one clears this message; it is used for
     * sign-in failures that concern the form as a whole.
     */
    public void showTransientError(final String errorMessage) {
        boolean success = this.showError(errorMessage);
        if (success) {
            addClearingTextWatcher(R.id.auth_userid_value, errorMessage);
            addClearingTextWatcher(R.id.auth_password_value, errorMessage);
        }
    }

    /**
     * Attaches a watcher only to the given field, so only editing that field clears this message.
     */
    public void showTransientError(final String errorMessage, final int viewResourceId) {
        boolean success = this.showError(errorMessage);
        if (success) {
            this.addClearingTextWatcher(viewResourceId, errorMessage);
        }
    }

    /**
     * Drops the map entry and the watcher only when the label still shows this watcher's message;
     * if another error replaced it, the watcher stays installed.
     */
    public void clearTransientError(final int viewResourceId, final ErrorClearingTextWatcher errorClearingTextWatcher, final String message) {
        boolean success = this.clearError(message);

        if (success) {
            _viewsWithTextWatchers.delete(viewResourceId);
            removeTextWatcher(viewResourceId, errorClearingTextWatcher);
        }
    }

    /**
     * Only an empty or null ID fails; the error is tied to the user ID field so typing there
     * clears it.
     */
    public boolean validateAuthIdInput() {
        boolean valid = false;
        EditText editText = (EditText) _view.findViewById(R.id.auth_userid_value);
        String authId = editText.getText().toString();
        if (!Strings.isNullOrEmpty(authId)) {
            valid = true;
        }
        if (!valid) {
            showTransientError(getResources().getString(R.string.login_userid_required), R.id.auth_userid_value);
        }
        return valid;
    }

    public boolean validatePasswordInput() {
        boolean result = false;
        String thePassword = this.getPassword();
        if (thePassword != null && thePassword.length() > 0) {
            result = true;
        }
        if (!result) {
            this.showTransientError(getResources().getString(R.string.login_password_required), R.id.auth_password_value);
        }
        return result;
    }

    /**
     * The no-network message goes through showError, not showTransientError, so it has no
     * watchers; it is cleared only by a later online check or by clearError.
     */
    public boolean validateNetwork() {
        final String noNetworkMessage = getResources().getString(R.string.no_network_login);
        boolean isOnline = _networkUtils.isOnline();
        if (!isOnline) {
            this.showError(noNetworkMessage);
        } else {
            this.clearError(noNetworkMessage);
        }
        return isOnline;
    }

    /**
     * Show the progress dialog on screen.
     */
    public void showProgressDialog() {
        AuthProgressDialog pd = _authProgressDialogFactory.createAuthProgressDialog();
        pd.setAuthFragment(this);
        // The tag "AuthProgressDialog" must match the lookups in onResume and dismissDialog, which
        // find this dialog by it.
        pd.show(getFragmentManager(), "AuthProgressDialog");
        progressDialogShowing = true;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", pd.toString());
    }

    /**
     * Method to dismiss this dialog when the result has been processed.
     */
    public void dismissDialog() {

        AuthProgressDialog pd = ((AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog"));

        if (pd != null) {
            pd.dismiss();
        } else {
            // pd should never be null here.
            DpsLog.i(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
        }
        // Runs even if no dialog was found, so the handler is always detached and the flag reset.
        cleanupAfterDialog();
    }

    /**
     * AuthProgressDialog will call this method (via cancel listener) on cancel.
     */
    public void cleanupAfterDialog() {
        _handler.detach();
        progressDialogShowing = false;
    }

    /**
     * Only the two form fields are checked, matching the only IDs that get watchers in this
     * fragment.
     */
    private void restoreTextWatchers(final Bundle inBundle) {
        restoreTextWatcher(inBundle, R.id.auth_userid_value);
        restoreTextWatcher(inBundle, R.id.auth_password_value);
    }

    private void restoreTextWatcher(final Bundle inBundle, final int viewId) {
        String error = inBundle.getString(Integer.toString(viewId));
        if (error != null) {
            this.addClearingTextWatcher(viewId, error);
        }
    }

    private void addClearingTextWatcher(final int viewId, final String originalError) {
        EditText editText = (EditText) _view.findViewById(viewId);
        this.addClearingTextWatcherToView(editText, originalError);
    }

    /**
     * The new watcher is installed before the old one is removed. The old removal is posted and
     * therefore delayed, so for a short time both watchers listen on the field.
     */
    private void addClearingTextWatcherToView(final EditText editText, final String originalError) {
        // create a new error-clearing text watcher.
        ErrorClearingTextWatcher tw = new ErrorClearingTextWatcher(this, editText.getId(), originalError);
        editText.addTextChangedListener(tw);
        // look to see if we already have a text watcher installed.
        final ErrorClearingTextWatcher tw2 = _viewsWithTextWatchers.get(editText.getId());
        // if so, remove it, and replace it with the new one.
        if (tw2 != null) {
            this.removeTextWatcher(editText.getId(), tw2);
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editText.getId(), originalError);
        }
        // Overwrites any previous entry for this ID, keeping one tracked watcher per field.
        _viewsWithTextWatchers.put(editText.getId(), tw);
    }

    private void removeTextWatcher(final int viewId, final ErrorClearingTextWatcher errorClearingTextWatcher) {
        final EditText foundView = (EditText) _view.findViewById(viewId);

        // Removal is posted to the view's message queue instead of done at once, so it runs after
        // the current event finishes rather than while text-change listeners are being dispatched.
        foundView.post(new Runnable() {

            @Override
            public void run() {
                foundView.removeTextChangedListener(errorClearingTextWatcher);
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", viewId, errorClearingTextWatcher.getErrorText());
            }

        });
    }

    /**
     * Forgot Password Link Click Listener.
     */
    private View.OnClickListener _forgotPasswordListener = new View.OnClickListener() {
        public void onClick(final View v) {
            // The setting is read again on each click, not taken from the value checked in
            // connectWebLink.
            Uri formattedUrl = Uri.parse(_settingsService.getString("SignInUi/ForgotPasswordUrl"));
            _externalIntentHandler.handleUriWithAnalytics(formattedUrl, null, OverlayType.APPLICATION);
        }
    };

    /**
     * Create new Account Link Click Listener
     */
    private View.OnClickListener _createAccountListener = new View.OnClickListener() {
        public void onClick(final View v) {
            Uri formattedUrl = Uri.parse(_settingsService.getString("SignInUi/CreateAccountUrl"));
            _externalIntentHandler.handleUriWithAnalytics(formattedUrl, null, OverlayType.APPLICATION);
        }
    };

    /**
     * When clicking the main button, login.
     */
    private View.OnClickListener _signInButtonClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            _handler.handleAuthentication();
        }
    };

    /**
     * When entering a password and clicking done, process the form.
     */
    private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
            // Accepts either the IME Done action or an Enter key event; event is null for plain
            // IME actions, so it is checked before use.
            if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                _handler.handleAuthentication();
            }
            // Returning false leaves the event unconsumed, so the editor's default handling still
            // runs.
            return false;
        }
    };

    /**
     * Helper method to connect a text-based web link to a web view.
     * 
     * @param viewId
     *            the ID of the TextView in the dialog
     * @param settingName
     *            the name of the setting that holds the URL to apply to the
     *            TextView's onClick
     * @param listener
     *            the action to be taken when the TextView is clicked
     */
    private void connectWebLink(final int viewId, final String settingName, final View.OnClickListener listener) {
        // A link is shown only when the setting exists, parses, and has a scheme. For example, a
        // relative value with no scheme parses but gives getScheme() == null, so the link is
        // hidden, as it is when parsing throws.
        TextView textView = (TextView) _view.findViewById(viewId);

        String urlAsString = _settingsService.getString(settingName);
        if (urlAsString != null) {
            // Validate that we have a real URL.
            URI url = null;
            try {
                url = UriUtils.stringToJavaUri(urlAsString);
            } catch (URISyntaxException e) {
                DpsLog.w(DpsLogCategory.AUTHENTICATION, e, "unable to parse a valid URL from the text in the configuration file: %s", urlAsString);
            }
            if (url == null || url.getScheme() == null) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setOnClickListener(listener);
            }
        } else {
            textView.setVisibility(View.GONE);
        }
    }
}
