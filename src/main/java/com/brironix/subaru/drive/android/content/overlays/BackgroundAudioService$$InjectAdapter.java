/*
 * Dagger binding that creates BackgroundAudioService instances and fills in its two injected
 * fields. The linker first resolves each field's binding in attach, and getDependencies reports
 * those bindings as members-injection dependencies. get and injectMembers then pull values from
 * those bindings, so attach must run before either of them.
 */
package com.brironix.subaru.drive.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding is an object that knows how to construct instances for a key. In
 * this case, the key is a {@code BackgroundAudioService}.
 */
public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService>
        implements MembersInjector<BackgroundAudioService>, Provider<BackgroundAudioService> {

    private Binding<com.brironix.subaru.drive.android.content.MediaPlaybackManager> _mediaPlaybackManager;
    private Binding<com.brironix.subaru.drive.android.content.overlays.OverlayFactory> _overlayFactory;

    public BackgroundAudioService$$InjectAdapter() {
        // Registers the provider key and members key for the service and marks the binding as not
        // a singleton.
        super("com.brironix.subaru.drive.android.content.overlays.BackgroundAudioService", "members/com.brironix.subaru.drive.android.content.overlays.BackgroundAudioService", false,
                BackgroundAudioService.class);
    }

    @Override
    public void attach(Linker linker) {
        _mediaPlaybackManager = (Binding<com.brironix.subaru.drive.android.content.MediaPlaybackManager>) linker.requestBinding(
                "com.brironix.subaru.drive.android.content.MediaPlaybackManager", BackgroundAudioService.class);
        _overlayFactory = (Binding<com.brironix.subaru.drive.android.content.overlays.OverlayFactory>) linker.requestBinding(
                "com.brironix.subaru.drive.android.content.overlays.OverlayFactory", BackgroundAudioService.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_mediaPlaybackManager);
        injectMembersBindings.add(_overlayFactory);
    }

    @Override
    public BackgroundAudioService get() {
        BackgroundAudioService result = new BackgroundAudioService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(BackgroundAudioService object) {
        // Assigns the fields directly, which requires them to be visible from this package rather
        // than private.
        object._mediaPlaybackManager = _mediaPlaybackManager.get();
        object._overlayFactory = _overlayFactory.get();
    }

}
