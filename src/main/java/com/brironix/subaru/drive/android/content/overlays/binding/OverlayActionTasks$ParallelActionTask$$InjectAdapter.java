/*
 * Fills the single BackgroundExecutor field of ParallelActionTask. attach looks up the executor
 * binding by type name, getDependencies reports it for linking, and injectMembers copies its value
 * into the task when ParallelActionTask's constructor calls inject(this). attach must run first,
 * or the binding is still null when injectMembers reads it.
 */
package com.brironix.subaru.drive.android.content.overlays.binding;

import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection Manager which injects the @Injects-annotated member fields
 */
public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask> implements MembersInjector<OverlayActionTasks.ParallelActionTask> {
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
        super(null, "members/com.brironix.subaru.drive.android.content.overlays.binding.OverlayActionTasks$ParallelActionTask", false, OverlayActionTasks.ParallelActionTask.class);
    }

    @Override public void attach(Linker linker) {
         _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class);
    }

    @Override public void getDependencies(Set<Binding<?>> injectionBindings, Set<Binding<?>> dependencyBindings) {
        dependencyBindings.add(_backgroundExecutor);
    }

    @Override public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
        // The executor goes into a package-visible field, which this adapter can only reach from
        // the task's own package.
        object._backgroundExecutor = _backgroundExecutor.get();
    }

}
