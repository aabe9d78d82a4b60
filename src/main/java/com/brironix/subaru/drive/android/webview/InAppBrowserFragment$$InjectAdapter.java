/*
 * Dagger binding that builds an InAppBrowserFragment and fills its three injected fields. attach
 * asks the Linker for the WebViewUtils, ExternalIntentHandler and WebViewClientFactory bindings,
 * and getDependencies reports those same three to the graph. get constructs the fragment and
 * passes it to injectMembers, which copies each binding's current instance into the fragment's
 * package-visible fields. attach must have run before get or injectMembers, because the three
 * binding fields stay null until then.
 */
package com.brironix.subaru.drive.android.webview;

import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;
import com.brironix.subaru.drive.android.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link InAppBrowserFragment}'s members.
 */
public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements MembersInjector<InAppBrowserFragment>, Provider<InAppBrowserFragment> {
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<WebViewClientFactory> _webViewClientFactory;
    private Binding<WebViewUtils> _webViewUtils;

    public InAppBrowserFragment$$InjectAdapter() {
        // The arguments are the provider key, the members key, false so that the binding is not a
        // singleton and each get builds a new fragment, and the class used as the requester.
        super("com.brironix.subaru.drive.android.webview.InAppBrowserFragment", "members/com.brironix.subaru.drive.android.webview.InAppBrowserFragment", false, InAppBrowserFragment.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Linker linker) {
        this._webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.brironix.subaru.drive.android.web.WebViewUtils", InAppBrowserFragment.class);
        this._externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.brironix.subaru.drive.android.utils.ExternalIntentHandler", InAppBrowserFragment.class);
        this._webViewClientFactory = (Binding<WebViewClientFactory>) linker.requestBinding("com.brironix.subaru.drive.android.webview.WebViewClientFactory", InAppBrowserFragment.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> dependencies) {
        dependencies.add(this._webViewUtils);
        dependencies.add(this._externalIntentHandler);
        dependencies.add(this._webViewClientFactory);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InAppBrowserFragment get() {
        InAppBrowserFragment result = new InAppBrowserFragment();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(InAppBrowserFragment object) {
        // Each field is set from its own binding, so the order of these assignments does not
        // matter.
        object._webViewUtils = this._webViewUtils.get();
        object._externalIntentHandler = this._externalIntentHandler.get();
        object._webViewClientFactory = this._webViewClientFactory.get();
    }
}
