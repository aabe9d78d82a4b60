package com.brironix.subaru.drive.android.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brironix.subaru.drive.android.R;

/**
 * Progress dialog shown while a sign-in is running; cancelling it hands control back to the owning
 * AuthenticationFragment.
 */
public class AuthProgressDialog extends DialogFragment {

    // used to pass the Cancel call back into the Fragment.
    private AuthenticationFragment _fragment = null;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage(getResources().getString(R.string.verifying_sign_in));
        pd.setIndeterminate(true);
        // Cancelable so the user can back out of a sign-in, which routes through onCancel below.
        pd.setCancelable(true);
        return pd;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Requires setAuthFragment to have been called first; after recreation the fragment
        // re-sets itself in onResume.
        _fragment.cleanupAfterDialog();
    }

    /**
     * AuthenticationFragment must be set here so that it is notified when the
     * dialog is cancelled and can detach its handler.
     * 
     * @param af
     *            the fragment to notify on cancel
     */
    public void setAuthFragment(final AuthenticationFragment af) {
        _fragment = af;
    }

}
