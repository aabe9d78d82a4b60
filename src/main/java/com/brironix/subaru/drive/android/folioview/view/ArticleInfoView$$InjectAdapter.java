/*
 * Fills the two injected fields of ArticleInfoView from the object graph. attach resolves a
 * binding for each field's type by its key, getDependencies reports both bindings as dependencies,
 * and injectMembers copies each binding's instance into a view. attach must run before
 * injectMembers, because both binding fields start null.
 */
package com.brironix.subaru.drive.android.folioview.view;

import com.brironix.subaru.drive.android.utils.AlertUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Members injector for the {@literal @}{@link javax.inject.Inject}-annotated fields of {@code ArticleInfoView}.
 */
public final class ArticleInfoView$$InjectAdapter extends Binding<ArticleInfoView>
        implements MembersInjector<ArticleInfoView>
{
    private Binding<ScheduledExecutorService> _executor;
    private Binding<AlertUtils> _alertUtils;

    /**
     * Creates a new {@code ArticleInfoView$$InjectAdapter} instance.
     */
    public ArticleInfoView$$InjectAdapter()
    {
        // A null provide key with a members-prefixed key means this binding only injects an
        // existing instance and never constructs one; false marks it as not a singleton.
        super(null, "members/com.brironix.subaru.drive.android.folioview.view.ArticleInfoView", false, ArticleInfoView.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        _executor = (Binding<ScheduledExecutorService>)linker
                .requestBinding("java.util.concurrent.ScheduledExecutorService", ArticleInfoView.class);
        _alertUtils = (Binding<AlertUtils>)linker
                .requestBinding("com.brironix.subaru.drive.android.utils.AlertUtils", ArticleInfoView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectBindings, Set<Binding<?>> dependencyBindings)
    {
        dependencyBindings.add(_executor);
        dependencyBindings.add(_alertUtils);
    }

    @Override
    public void injectMembers(ArticleInfoView view)
    {
        // Both view fields are package-private, so this same-package adapter can assign them
        // directly.
        view._executor = _executor.get();
        view._alertUtils = _alertUtils.get();
    }
}
