/*
 * Hosts a single InAppBrowserFragment under the tag "browser_fragment" inside the
 * in_app_browser_fragment container. `onCreate` either adds a fresh fragment or restores the
 * reference that `onSaveInstanceState` stored through the fragment manager, so `_fragment` tracks
 * the live instance across recreation.
 */
package com.brironix.subaru.drive.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.brironix.subaru.drive.android.utils.DpsFragmentActivity;
import com.brironix.subaru.drive.android.webview.InAppBrowserFragment;

/**
 * Activity that hosts the web browser.
 */
public class InAppBrowserActivity extends DpsFragmentActivity {

    /**
     * Stays null until `onCreate` adds or restores the fragment. `onSaveInstanceState` skips
     * saving while it is null.
     */
    private Fragment _fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.in_app_browser_activity);

        if (savedInstanceState == null) {
            addFragment();
        } else {
            // Uses the same key as `onSaveInstanceState`. A null result falls back to adding a new
            // fragment, so the container is not left empty.
            _fragment = getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");
            if (_fragment == null) {
                addFragment();
            }
        }
    }

    private void addFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        _fragment = new InAppBrowserFragment();
        _fragment.setRetainInstance(true);

        transaction.add(R.id.in_app_browser_fragment, _fragment, "browser_fragment");
        transaction.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (_fragment != null) {
            getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
        }
    }
}
