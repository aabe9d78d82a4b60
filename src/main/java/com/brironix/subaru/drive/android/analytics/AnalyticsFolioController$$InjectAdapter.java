/*
 * Dagger binding that builds AnalyticsFolioController through its no-argument constructor and then
 * sets its FolioViewUtils and TrackerService fields. attach resolves both bindings through the
 * linker, and getDependencies reports them as field dependencies. get constructs an instance and
 * hands it to injectMembers. attach has to run before get or injectMembers, because both binding
 * fields are null until then.
 */
package com.brironix.subaru.drive.android.analytics;

import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Static adapter class for AnalyticsFolioController.
 *
 */
public final class AnalyticsFolioController$$InjectAdapter extends Binding<AnalyticsFolioController> implements Provider<AnalyticsFolioController>, MembersInjector<AnalyticsFolioController> {
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<TrackerService> _trackerService;

    public AnalyticsFolioController$$InjectAdapter() {
        // The true argument makes the binding a singleton, consistent with @Singleton on the
        // controller.
        super("com.brironix.subaru.drive.android.analytics.AnalyticsFolioController", "members/com.brironix.subaru.drive.android.analytics.AnalyticsFolioController", true, AnalyticsFolioController.class);
    }

    @Override
    public void attach(Linker linker) {
        // Passing the controller class as the requester lets the linker name it when a binding
        // can't be found.
        _folioViewUtils = (Binding<FolioViewUtils>) linker
                .requestBinding("com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils",
                                 AnalyticsFolioController.class);
        _trackerService = (Binding<TrackerService>) linker
                .requestBinding("com.brironix.subaru.drive.android.analytics.TrackerService",
                                 AnalyticsFolioController.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_trackerService);
    }

    @Override
    public AnalyticsFolioController get() {
        AnalyticsFolioController result = new AnalyticsFolioController();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AnalyticsFolioController object) {
        // Both fields are filled before get returns the controller.
        object._folioViewUtils = _folioViewUtils.get();
        object._trackerService = _trackerService.get();
    }
}
