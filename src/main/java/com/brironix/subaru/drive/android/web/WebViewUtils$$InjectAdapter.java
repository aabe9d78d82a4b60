/*
 * Dagger 1 binding that supplies WebViewUtils by calling its no-argument constructor; there are no
 * members to inject.
 */
package com.brironix.subaru.drive.android.web;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger 1 based injector adapter for the {@link WebViewUtils}.
 *
 */
public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils>
    implements Provider<WebViewUtils> {

    public WebViewUtils$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching @Singleton.
        super("com.brironix.subaru.drive.android.web.WebViewUtils",
            "members/com.brironix.subaru.drive.android.web.WebViewUtils", true,
            WebViewUtils.class);
    }

    @Override
    public WebViewUtils get() {
        return new WebViewUtils();
    }
}
