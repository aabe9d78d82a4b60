/*
 * Dagger members-injection binding for TocListView. attach resolves three bindings,
 * getDependencies reports each as a dependency, and injectMembers sets the matching fields. The
 * view's constructor injects before anything else, since it then asks the view model for the
 * current folio and builds its adapter from it.
 */
package com.brironix.subaru.drive.android.folioview.toc;

import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;
import com.brironix.subaru.drive.android.folioview.controller.NavigationController;
import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TocListView$$InjectAdapter extends Binding<TocListView> implements MembersInjector<TocListView> {

    private Binding<FolioViewModel> _viewModel;
    private Binding<NavigationController> _navController;
    private Binding<FolioViewUtils> _folioViewUtils;

    public TocListView$$InjectAdapter() {
        // The null provide key and false singleton flag mean this binding only fills the fields of
        // a view constructed elsewhere.
        super(null, "members/com.brironix.subaru.drive.android.folioview.toc.TocListView", false, TocListView.class);
    }

    @Override
    public void attach(Linker linker) {

        _viewModel = (Binding<FolioViewModel>)linker.requestBinding("com.brironix.subaru.drive.android.folioview.model.FolioViewModel", TocListView.class);
        _navController = (Binding<NavigationController>)linker.requestBinding("com.brironix.subaru.drive.android.folioview.controller.NavigationController", TocListView.class);
        _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils", TocListView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependentBindings) {

        dependentBindings.add(_viewModel);
        dependentBindings.add(_navController);
        dependentBindings.add(_folioViewUtils);
    }

    @Override
    public void injectMembers(TocListView injectingInstance) {

        // All three fields must be set before the view's constructor continues, because _viewModel
        // supplies the folio and _navController handles item clicks.
        injectingInstance._viewModel = _viewModel.get();
        injectingInstance._navController = _navController.get();
        injectingInstance._folioViewUtils = _folioViewUtils.get();
    }
}
