/*
 * Dagger members-only binding for JavascriptEventToViewerGesture. attach resolves
 * FolioViewGestureDetector through the Linker, getDependencies reports it, and injectMembers
 * copies its instance into the object's package-visible field. There is no get, so this binding
 * never constructs the object. The object builds itself with a web view and then injects itself.
 */
package com.brironix.subaru.drive.android.webview;

import com.brironix.subaru.drive.android.folioview.gesture.FolioViewGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link JavascriptEventToViewerGesture}'s members.
 */
public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {
    private Binding<FolioViewGestureDetector> _centralGestureDetector;

    public JavascriptEventToViewerGesture$$InjectAdapter() {
        // The null provide key registers only members injection, because the class has no
        // injectable constructor.
        super(null, "members/com.brironix.subaru.drive.android.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Linker linker) {
        this._centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.brironix.subaru.drive.android.folioview.gesture.FolioViewGestureDetector", JavascriptEventToViewerGesture.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> dependencies) {
        dependencies.add(this._centralGestureDetector);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(JavascriptEventToViewerGesture object) {
        object._centralGestureDetector = this._centralGestureDetector.get();
    }
}
