/*
 * Dagger members-injection binding that fills the eleven @Inject fields of FolioViewController.
 * attach() must run first: it asks the Linker for one binding per dependency, keyed by fully
 * qualified type name, and stores each in a field. getDependencies() reports those same bindings
 * so the graph can link and check them. injectMembers() then writes the value of each binding into
 * the matching field of a controller, which the controller's constructor needs before it calls
 * _viewFactory.
 */
package com.brironix.subaru.drive.android.folioview.controller;

import com.brironix.subaru.drive.android.analytics.AnalyticsFolioController;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.content.MediaPlaybackManager;
import com.brironix.subaru.drive.android.content.MemoryManager;
import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.utils.ActivityLifecycleService;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;
import com.brironix.subaru.drive.android.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Adapter to inject dependencies for Dagger into the {@link FolioViewController} class.
 */
public final class FolioViewController$$InjectAdapter extends Binding<FolioViewController>
    implements MembersInjector<FolioViewController>
{
    /**
     * Each field holds the linked binding for one injected field of the controller, and each stays
     * null until attach() has run, so calling getDependencies() or injectMembers() earlier would
     * pass or dereference nulls.
     */
    private Binding<ViewFactory> _viewFactory;
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<NavigationController> _navController;
    private Binding<AnalyticsFolioController> _analyticsFolioController;
    private Binding<ActivityLifecycleService> _activityLifecycleService;
    private Binding<MemoryManager> _memoryManager;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<MediaPlaybackManager> _mediaManager;

    /**
     * Creates a new {@link FolioViewController$$InjectAdapter}.
     */
    public FolioViewController$$InjectAdapter()
    {
        // The null provide key together with the "members/" key makes this binding inject fields
        // only, never construct a controller itself; false marks it as not a singleton.
        super(null, "members/com.brironix.subaru.drive.android.folioview.controller.FolioViewController",
            false, FolioViewController.class);
    }

    @Override
    public void attach(Linker linker)
    {
        // Each key string must name the exact type of the matching controller field, or linking
        // fails for that dependency; passing FolioViewController.class as the requester lets link
        // errors name the class that needed the binding. The casts are unchecked and rely on the
        // key matching the generic type.
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding(
            "com.brironix.subaru.drive.android.utils.factories.ViewFactory", FolioViewController.class);
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding(
            "com.brironix.subaru.drive.android.folioview.controller.ViewControllerFactory", FolioViewController.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
            "com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils", FolioViewController.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding(
            "com.brironix.subaru.drive.android.configuration.SettingsService", FolioViewController.class);
        _navController = (Binding<NavigationController>) linker.requestBinding(
            "com.brironix.subaru.drive.android.folioview.controller.NavigationController", FolioViewController.class);
        _analyticsFolioController = (Binding<AnalyticsFolioController>) linker.requestBinding(
            "com.brironix.subaru.drive.android.analytics.AnalyticsFolioController", FolioViewController.class);
        _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding(
            "com.brironix.subaru.drive.android.utils.ActivityLifecycleService", FolioViewController.class);
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding(
            "com.brironix.subaru.drive.android.content.MemoryManager", FolioViewController.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
            "com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils", FolioViewController.class);
        _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding(
            "com.brironix.subaru.drive.android.folioview.model.FolioViewModel", FolioViewController.class);
        _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding(
            "com.brironix.subaru.drive.android.content.MediaPlaybackManager", FolioViewController.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> providedBindings)
    {
        // Every dependency goes into providedBindings and none into injectedBindings, because the
        // controller receives finished instances from these bindings rather than having their own
        // members injected here.
        providedBindings.add(_viewFactory);
        providedBindings.add(_controllerFactory);
        providedBindings.add(_folioViewUtils);
        providedBindings.add(_settingsService);
        providedBindings.add(_navController);
        providedBindings.add(_analyticsFolioController);
        providedBindings.add(_activityLifecycleService);
        providedBindings.add(_memoryManager);
        providedBindings.add(_threadUtils);
        providedBindings.add(_folioViewModel);
        providedBindings.add(_mediaManager);
    }

    @Override
    public void injectMembers(FolioViewController object)
    {
        // Fields are assigned directly, so the controller's injected fields must stay visible to
        // this package. Whether each get() returns a shared instance or a new one depends on that
        // dependency's own binding, not on this adapter.
        object._viewFactory = _viewFactory.get();
        object._controllerFactory = _controllerFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._settingsService = _settingsService.get();
        object._navController = _navController.get();
        object._analyticsFolioController = _analyticsFolioController.get();
        object._activityLifecycleService = _activityLifecycleService.get();
        object._memoryManager = _memoryManager.get();
        object._threadUtils = _threadUtils.get();
        object._folioViewModel = _folioViewModel.get();
        object._mediaManager = _mediaManager.get();
    }
}
