/*
 * Dagger members-injection binding that fills TocListItemView's _bitmapFactory field, which the
 * view uses to decode its table-of-contents thumbnail.
 */
package com.brironix.subaru.drive.android.folioview.toc;

import com.brironix.subaru.drive.android.image.BitmapFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TocListItemView$$InjectAdapter extends Binding<TocListItemView> implements MembersInjector<TocListItemView> {

    private Binding<BitmapFactory> _bitmapFactory;

    public TocListItemView$$InjectAdapter() {
        super(null, "members/com.brironix.subaru.drive.android.folioview.toc.TocListItemView", false, TocListItemView.class);
    }

    @Override
    public void attach(Linker linker) {

        // This must run before injectMembers, because until it does _bitmapFactory is null and
        // injection would throw.
        _bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("com.brironix.subaru.drive.android.image.BitmapFactory", TocListItemView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependentBindings) {

        dependentBindings.add(_bitmapFactory);
    }

    @Override
    public void injectMembers(TocListItemView injectingInstance) {

        // The view's constructor calls this, so the factory is in place before setArticle triggers
        // the first thumbnail decode.
        injectingInstance._bitmapFactory = _bitmapFactory.get();
    }
}
