/*
 * Dagger binding that builds WebViewClientFactory with its no-argument constructor. The true flag
 * marks the binding as a singleton, in line with the class's @Singleton.
 */
package com.brironix.subaru.drive.android.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link WebViewClientFactory}'s constructor.
 */
public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory> implements Provider<WebViewClientFactory> {
    public WebViewClientFactory$$InjectAdapter() {
        super("com.brironix.subaru.drive.android.webview.WebViewClientFactory", "members/com.brironix.subaru.drive.android.webview.WebViewClientFactory", true, WebViewClientFactory.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WebViewClientFactory get() {
        return new WebViewClientFactory();
    }
}
