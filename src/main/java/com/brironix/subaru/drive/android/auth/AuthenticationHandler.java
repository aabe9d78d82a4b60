/*
 * Connects the sign-in form to LibraryModel: it validates and starts a sign-in, then waits for the
 * result. Once attached, it listens for LibraryModel changes; when the current state-changing
 * operation becomes a SignIn, it subscribes once to that operation's work-done signal. The result
 * is moved to the UI thread, where it closes the progress dialog and either dismisses the form or
 * shows an error. attach and detach must be paired, and detach removes both listeners.
 */
package com.brironix.subaru.drive.android.auth;

import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.ViewerException;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.library.operation.Operation;
import com.brironix.subaru.drive.android.library.operation.SignIn;
import com.brironix.subaru.drive.android.model.PropertyChange;
import com.brironix.subaru.drive.android.signal.Signal;

import java.util.List;

/**
 * AuthenticationHandler listens to LibraryModel for updates.
 */
public class AuthenticationHandler {

    /**
     * Reacts only to the currentStateChangingOperation property and reads the model's current
     * value, not the event's, then subscribes with addOnce so a single completion is delivered.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(final List<PropertyChange<LibraryModel>> changeEvents) {
            for (PropertyChange<LibraryModel> change : changeEvents) {
                if (change.getPropertyName().equals("currentStateChangingOperation")) {
                    Operation o = _libraryModel.getCurrentStateChangingOperation();
                    if (o instanceof SignIn) {
                        ((SignIn) o).getWorkDoneSignal().addOnce(_signInDoneHandler);
                    }
                }
            }
        }

    };

    private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(final Operation<Void> operation) {

            // The throwable is read on the signalling thread, then the fragment is updated on the
            // UI thread because the signal may fire on another thread.
            final Throwable throwable = operation.getThrowable();

            // Needs the fragment to still have an activity; detach in onPause removes this
            // listener while the fragment is paused.
            _authFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    respondToAuthentication(throwable);
                }
            });

        }
    };

    private final LibraryModel _libraryModel;
    private final AuthenticationFragment _authFragment;
    private final ISignInHandler _signInHandler;

    protected AuthenticationHandler(final AuthenticationFragment authFragment, final LibraryModel libraryModel, final ISignInHandler signInHandler) {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");
        // Only the fragment is checked for null; libraryModel and signInHandler are stored as
        // given.
        if (authFragment == null) {
            throw new IllegalArgumentException("AuthenticationHandler must be created with a non-null AuthenticationFragment");
        }
        this._authFragment = authFragment;
        this._libraryModel = libraryModel;
        this._signInHandler = signInHandler;
    }

    public void handleAuthentication() {
        // Clears any old error first so the validation messages below can be shown.
        _authFragment.clearError();

        // The && short-circuits in this order: network, then ID, then password. Only the first
        // failing check runs and shows its message; for example, when offline the field checks
        // never run.
        if (_authFragment.validateNetwork() && _authFragment.validateAuthIdInput() && _authFragment.validatePasswordInput()) {
            _authFragment.showProgressDialog();
            // Attaching before signIn ensures the change to the current operation is heard, along
            // with the work-done subscription that follows from it.
            this.attach();
            _signInHandler.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
        }
    }

    public void attach() {
        this._libraryModel.getChangedSignal().add(this._changeHandler);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
    }

    public void detach() {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
        this._libraryModel.getChangedSignal().remove(this._changeHandler);
        Operation o = this._libraryModel.getCurrentStateChangingOperation();
        if (o instanceof SignIn) {
            ((SignIn) o).getWorkDoneSignal().remove(this._signInDoneHandler);
        }
    }

    /**
     * A null throwable reaches here from onResume after a result arrived while paused; if the
     * model is not signed in, that case shows the unsuccessful message.
     */
    public void respondToAuthentication(final Throwable throwable) {

        // The progress dialog is closed first in both outcomes, so its flag is cleared whether or
        // not sign-in succeeded.
        this._authFragment.dismissDialog();

        // Success is read from LibraryModel's signed-in state, not inferred from the throwable.
        if (this._libraryModel.isSignedIn()) {
            this._authFragment.dismiss();
        } else {
            // if sign in failed with a temporary error (e.g. a network issue),
            // show the generic sign in error
            if (throwable instanceof ViewerException && ((ViewerException) throwable).temporary) {
                this._authFragment.showTransientError(this._authFragment.getResources().getString(R.string.login_sign_in_error));
            } else {
                this._authFragment.showTransientError(this._authFragment.getResources().getString(R.string.login_sign_in_unsuccessful));
            }
        }
        // Detaches last so no further change events reach a finished attempt.
        this.detach();
    }

}
