/*
 * Dagger static injector for MuPdfLibrary's static _bitmapPool. attach looks up the BitmapPool
 * binding, and inject then copies its instance into the field, so inject must follow attach.
 */
package com.brironix.subaru.drive.android.pdf;

import com.brironix.subaru.drive.android.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Dagger compile-time static injection adapter for {@link MuPdfLibrary}.
 */
public final class MuPdfLibrary$$StaticInjection extends StaticInjection
{
    private Binding<BitmapPool> bitmapPool;

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.brironix.subaru.drive.android.image.BitmapPool", MuPdfLibrary.class);
    }

    @Override
    public void inject()
    {
        MuPdfLibrary._bitmapPool = bitmapPool.get();
    }
}
