/*
 * Dagger binding for PdfManager. attach resolves the BackgroundExecutor binding, get constructs a
 * PdfManager, and injectMembers then sets its _backgroundExecutor field. attach must run before
 * get or injectMembers, since both read the resolved binding.
 */
package com.brironix.subaru.drive.android.pdf;

import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger compile-time injection adapter for {@link PdfManager}.
 */
public final class PdfManager$$InjectAdapter extends Binding<PdfManager>
        implements Provider<PdfManager>, MembersInjector<PdfManager>
{
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public PdfManager$$InjectAdapter()
    {
        super("com.brironix.subaru.drive.android.pdf.PdfManager", "members/com.brironix.subaru.drive.android.pdf.PdfManager", true,
                PdfManager.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding(
                "com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor", PdfManager.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings)
    {
        // The executor is listed only as a members dependency, because the constructor takes no
        // arguments.
        injectBindings.add(_backgroundExecutor);
    }

    @Override
    public PdfManager get()
    {
        // Field injection happens after the constructor returns, so the constructor cannot rely on
        // this adapter for _backgroundExecutor.
        final PdfManager result = new PdfManager();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PdfManager object)
    {
        object._backgroundExecutor = _backgroundExecutor.get();
    }

}
