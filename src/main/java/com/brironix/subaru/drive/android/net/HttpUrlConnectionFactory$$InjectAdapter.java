/*
 * Dagger binding that lets the object graph supply HttpUrlConnectionFactory. get builds a fresh
 * instance with the no-argument constructor and injects nothing more.
 */
package com.brironix.subaru.drive.android.net;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger compile-time injection adapter for {@link HttpUrlConnectionFactory}.
 * 
 */
public final class HttpUrlConnectionFactory$$InjectAdapter extends Binding<HttpUrlConnectionFactory>
        implements Provider<HttpUrlConnectionFactory>
{

    public HttpUrlConnectionFactory$$InjectAdapter()
    {
        // Registers the provider and members keys for the class; the true argument marks the
        // binding as a singleton, so the graph reuses one instance.
        super("com.brironix.subaru.drive.android.net.HttpUrlConnectionFactory", "members/com.brironix.subaru.drive.android.net.HttpUrlConnectionFactory", true,
                HttpUrlConnectionFactory.class);
    }

    @Override
    public HttpUrlConnectionFactory get()
    {
        HttpUrlConnectionFactory result = new HttpUrlConnectionFactory();
        return result;
    }
}
