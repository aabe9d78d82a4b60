/*
 * Performs member injection for AssetView through Dagger 1. The superclass constructor registers
 * the binding under a members-only key. attach asks the Linker for the bindings of the four
 * injected types, and getDependencies reports them as member-injection dependencies. injectMembers
 * then copies each binding's current value into the matching package-visible field of the view.
 * attach has to run before the other two methods, because the binding fields start out null.
 */
package com.brironix.subaru.drive.android.content;

import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.utils.BitmapUtils;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AssetView$$InjectAdapter extends Binding<AssetView> implements MembersInjector<AssetView> {
    private Binding<BitmapUtils> _bitmapUtils;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<MemoryManager> _memoryManager;
    private Binding<ThreadUtils> _threadUtils;

    public AssetView$$InjectAdapter() {
        // The null provide key and the "members/" key register this binding only to fill fields of
        // an existing AssetView, never to construct one, and false marks it as not a singleton.
        super(null, "members/com.brironix.subaru.drive.android.content.AssetView", false, AssetView.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each request passes AssetView.class as the requiring class.
        this._threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils", AssetView.class);
        this._memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.brironix.subaru.drive.android.content.MemoryManager", AssetView.class);
        this._bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.brironix.subaru.drive.android.utils.BitmapUtils", AssetView.class);
        this._folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.brironix.subaru.drive.android.folioview.model.FolioViewModel", AssetView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._threadUtils);
        injectMembersBindings.add(this._memoryManager);
        injectMembersBindings.add(this._bitmapUtils);
        injectMembersBindings.add(this._folioViewModel);
    }

    @Override
    public void injectMembers(AssetView object) {
        // Direct field assignment is why the four AssetView fields are package-visible rather than
        // private.
        object._threadUtils = (ThreadUtils) this._threadUtils.get();
        object._memoryManager = (MemoryManager) this._memoryManager.get();
        object._bitmapUtils = (BitmapUtils) this._bitmapUtils.get();
        object._folioViewModel = (FolioViewModel) this._folioViewModel.get();
    }
}
