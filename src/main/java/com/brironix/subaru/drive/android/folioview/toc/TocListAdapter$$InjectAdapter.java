/*
 * Dagger members-injection binding for TocListAdapter. attach resolves the ThreadUtils binding
 * through the linker, and getDependencies reports it. injectMembers copies its value into the
 * adapter's _threadUtils field, which the adapter's signal handlers use to post list refreshes
 * onto the UI thread.
 */
package com.brironix.subaru.drive.android.folioview.toc;

import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TocListAdapter$$InjectAdapter extends Binding<TocListAdapter> implements MembersInjector<TocListAdapter> {

    private Binding<ThreadUtils> _threadUtils;

    public TocListAdapter$$InjectAdapter() {
        // A null provide key means this binding only injects members and never constructs the
        // adapter.
        super(null, "members/com.brironix.subaru.drive.android.folioview.toc.TocListAdapter", false, TocListAdapter.class);
    }

    @Override
    public void attach(Linker linker) {

        _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils", TocListAdapter.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependentBindings) {

        dependentBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(TocListAdapter injectingInstance) {

        injectingInstance._threadUtils = _threadUtils.get();
    }
}
