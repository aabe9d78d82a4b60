/*
 * Watches one input view and, after each edit, asks the owning authentication fragment to clear a
 * transient error, passing the view ID, itself and the error message fixed at construction;
 * getErrorText exposes that message.
 */
package com.brironix.subaru.drive.android.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;

public class ErrorClearingTextWatcher implements TextWatcher {
    private String _errorText = null;
    private int _myViewId = -1;
    private AuthenticationFragment _authFragment = null;
    
    public ErrorClearingTextWatcher(AuthenticationFragment authFragment, int viewId, String errorText) {
        this._authFragment = authFragment;
        this._myViewId = viewId;
        this._errorText = errorText;
        DpsLog.d(
                DpsLogCategory.AUTH_VIEW,
                "Now creating TW for view ID [%d] with message [%s].",
                this._myViewId,
                this._errorText);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit, not just the first, each time with the same ID and message.
        this._authFragment.clearTransientError(this._myViewId, this, this._errorText);
        DpsLog.d(
                DpsLogCategory.AUTH_VIEW,
                "Calling to remove TW for view ID [%d] with message [%s].",
                this._myViewId,
                this._errorText);
    }

    /**
     * Only the after-change callback acts; the other two are required by TextWatcher and left
     * empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
    
    public String getErrorText() {
        return this._errorText;
    }
}
