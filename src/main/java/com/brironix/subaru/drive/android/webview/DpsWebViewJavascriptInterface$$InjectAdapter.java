/*
 * Dagger 1 members injector for DpsWebViewJavascriptInterface. attach looks up bindings for
 * NavigationController, ExternalIntentHandler and ThreadUtils by their class-name keys.
 * getDependencies reports them as member dependencies, and injectMembers copies one instance of
 * each into the matching fields. attach must run before injectMembers, since the binding fields
 * are null until then.
 */
package com.brironix.subaru.drive.android.webview;

import com.brironix.subaru.drive.android.folioview.controller.NavigationController;
import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger 1 based injector adapter for the {@link DpsWebViewJavascriptInterface}.
 *
 */
public final class DpsWebViewJavascriptInterface$$InjectAdapter
    extends Binding<DpsWebViewJavascriptInterface> implements MembersInjector<DpsWebViewJavascriptInterface> {

    private Binding<NavigationController> _navigationController;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<ThreadUtils> _threadUtils;

    public DpsWebViewJavascriptInterface$$InjectAdapter() {
        // The null provide key makes this a members-only binding: instances come from the class's
        // own constructor, which asks the graph to inject them.
        super(null, "members/com.brironix.subaru.drive.android.webview.DpsWebViewJavascriptInterface", false,
            DpsWebViewJavascriptInterface.class);
    }

    @Override
    public void attach(Linker linker) {
        _navigationController =
            (Binding<NavigationController>)linker.requestBinding("com.brironix.subaru.drive.android"
                + ".folioview.controller.NavigationController", DpsWebViewJavascriptInterface.class);
        _externalIntentHandler =
            (Binding<ExternalIntentHandler>)linker.requestBinding("com.brironix.subaru.drive.android"
                + ".utils.ExternalIntentHandler", DpsWebViewJavascriptInterface.class);
        _threadUtils =
            (Binding<ThreadUtils>)linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils",
                DpsWebViewJavascriptInterface.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set1) {
        // All three go into the second set, the members-injection dependencies; the first set, for
        // constructor dependencies, stays empty.
        set1.add(_navigationController);
        set1.add(_externalIntentHandler);
        set1.add(_threadUtils);
    }

    @Override
    public void injectMembers(DpsWebViewJavascriptInterface object) {
        object._navigationController = _navigationController.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._threadUtils = _threadUtils.get();
    }
}
