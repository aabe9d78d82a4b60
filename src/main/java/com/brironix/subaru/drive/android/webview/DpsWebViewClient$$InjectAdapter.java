package com.brironix.subaru.drive.android.webview;

import com.brironix.subaru.drive.android.folioview.controller.NavigationController;
import com.brironix.subaru.drive.android.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger 1 based injector adapter for the {@link DpsWebViewClient}.
 *
 */
public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient> implements
        MembersInjector<DpsWebViewClient>, Provider<DpsWebViewClient> {

    private Binding<NetworkUtils> _networkUtils;
    private Binding<NavigationController> _navigationController;

    public DpsWebViewClient$$InjectAdapter() {
        // false means this is not a singleton, so each get() builds a new client.
        super("com.brironix.subaru.drive.android.webview.DpsWebViewClient",
                "members/com.brironix.subaru.drive.android.webview.DpsWebViewClient", false,
                DpsWebViewClient.class);
    }

    /**
     * Links the injection reference stores of the managed {@link DpsWebViewClient}.
     *
     * @param linker Binding framework 'agent' we can use to link those forward references
     */
    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified class names, and each must match a binding in the graph for
        // linking to succeed.
        _networkUtils = (Binding<NetworkUtils>)linker
                .requestBinding("com.brironix.subaru.drive.android.utils.NetworkUtils",
                        DpsWebViewClient.class);
        _navigationController = (Binding<NavigationController>) linker
                .requestBinding("com.brironix.subaru.drive.android.folioview.controller.NavigationController",
                        DpsWebViewClient.class);
    }

    /**
     * Consider "this" to depend on its two stores.
     * Register the two bindings of the reference stores as dependencies.
     *
     * @param getBindings the bindings injecting a constructor
     * @param injectMembersBindings the bindings injecting members
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        // Both stores are members dependencies only, because the constructor takes no arguments.
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_navigationController);
    }

    @Override
    public DpsWebViewClient get() {
        // The constructor already injects itself through the application graph. injectMembers then
        // assigns both fields again from the linked bindings.
        DpsWebViewClient result = new DpsWebViewClient();
        injectMembers(result);
        return result;
    }

    /**
     * Injecting using the default field binding approach
     * <p>
     * The dependent reference stores are used to grab the actual object references, which
     * are set as the client's field values.
     *
     * @param object the instance to inject
     */
    @Override
    public void injectMembers(DpsWebViewClient object) {
        // Both bindings are set in attach, which must run before this.
        object._networkUtils = _networkUtils.get();
        object._navigationController = _navigationController.get();
    }
}
