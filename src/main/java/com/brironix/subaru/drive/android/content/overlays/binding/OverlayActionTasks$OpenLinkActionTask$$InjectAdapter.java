/*
 * Supplies the six injected collaborators of OpenLinkActionTask through Dagger's linker. attach
 * asks the linker for one binding per field, keyed by the type's fully qualified name.
 * getDependencies reports those bindings so the graph can link them. injectMembers then copies
 * each binding's value into the task's package-visible field. attach has to run before
 * injectMembers, since each binding field stays null until attach fills it.
 */
package com.brironix.subaru.drive.android.content.overlays.binding;

import com.brironix.subaru.drive.android.analytics.TrackerService;
import com.brironix.subaru.drive.android.folioview.controller.NavigationController;
import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection Manager which injects the @Injects-annotated member fields
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask> implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
    private Binding<NavigationController> _navigationController;
    private Binding<TrackerService> _trackerService;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<FileUtils> _fileUtils;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<ThreadUtils> _threadUtils;

    public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
        // Registers only a members key and passes null where a provide key would go, so this
        // adapter fills the fields of an instance built elsewhere rather than constructing one;
        // false marks it as not a singleton.
        super(null, "members/com.brironix.subaru.drive.android.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", false, OverlayActionTasks.OpenLinkActionTask.class);
    }

    @Override public void attach(Linker linker) {
         // The task class is passed as the requester of each binding, so a lookup failure can be
         // tied to OpenLinkActionTask.
         _navigationController = (Binding<NavigationController>) linker.requestBinding("com.brironix.subaru.drive.android.folioview.controller.NavigationController", OverlayActionTasks.OpenLinkActionTask.class);
         _trackerService = (Binding<TrackerService>) linker.requestBinding("com.brironix.subaru.drive.android.analytics.TrackerService", OverlayActionTasks.OpenLinkActionTask.class);
         _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.brironix.subaru.drive.android.utils.ExternalIntentHandler", OverlayActionTasks.OpenLinkActionTask.class);
         _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class);
         _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.brironix.subaru.drive.android.folioview.model.FolioViewModel", OverlayActionTasks.OpenLinkActionTask.class);
         _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils", OverlayActionTasks.OpenLinkActionTask.class);
    }

    @Override public void getDependencies(Set<Binding<?>> injectionBindings, Set<Binding<?>> dependencyBindings) {
        // All six bindings go into dependencyBindings and none into injectionBindings, which is
        // left untouched here.
        dependencyBindings.add(_navigationController);
        dependencyBindings.add(_trackerService);
        dependencyBindings.add(_externalIntentHandler);
        dependencyBindings.add(_fileUtils);
        dependencyBindings.add(_folioViewModel);
        dependencyBindings.add(_threadUtils);
    }

    @Override public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
        // These assignments fill the fields that OpenLinkActionTask's constructor reads right
        // after its inject(this) call, so any new injected field needs a matching line here and in
        // attach.
        object._navigationController = _navigationController.get();
        object._trackerService = _trackerService.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._fileUtils = _fileUtils.get();
        object._folioViewModel = _folioViewModel.get();
        object._threadUtils = _threadUtils.get();
    }

}
