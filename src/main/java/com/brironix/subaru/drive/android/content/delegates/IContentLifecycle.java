package com.brironix.subaru.drive.android.content.delegates;

import com.brironix.subaru.drive.android.content.IContent;
import com.brironix.subaru.drive.android.folioview.controller.WindowLocation;
import com.brironix.subaru.drive.android.signal.Signal;

/**
 * Defines the shared lifecycle delegate model.
 */
public interface IContentLifecycle {

    /**
     * Notifies the implementor that the associated content has exited the far range of the opened
     * Play or Page and is now in the outside range. <b>This would be a good time to
     * save any state information and destroy the views for the content.</b>
     */
    public void onOutside();

    /**
     * Notifies the implementor that the associated content has exited the next range of the opened
     * Play or Page and has entered the far range. <b>Content should load everything needed to
     * display here.</b>
     * @param priority The load priority for the content
     * @param origin The origin of the window the content is inside
     */
    public void onFar(int priority, WindowLocation origin);

    /**
     * Notifies the implementor that the associated content has exited the in-view range of the
     * opened Play or Page and has entered the next range. <b>Prepare for the in-view state here.
     * this is a good time to things like caching web views.</b>
     * @param priority The load priority for the content
     * @param origin The origin of the window the content is inside
     */
    public void onNear(int priority, WindowLocation origin);

    /**
     * Notifies the implementor that the associated content has entered the in-view range of the
     * opened Play or Page. <b>Transition the view to a visible state in here.</b>
     */
    public void onInView();

    /**
     * Notifies the implementor that the associated content has exited the far range of the opened
     * Play or Page and is now in the outside range. <b>Destroy all information you need to
     * re-initialize the content here.</b>
     */
    public void onExitFar();

    /**
     * Notifies the implementor that the associated content has gained focus. What constitutes gaining for this
     * view varies based on implementation.
     */
    public void onFocus();

    /**
     * Notifies the implementor that the associated content has given up focus.
     */
    public void onUnfocus();

    /**
     * True if the content is currently focused, false otherwise.
     */
    public boolean isFocused();

    /**
     * Set the ready state for this content. When content becomes ready the delegate should
     * dispatch and relevant signals. Checking for ready state before retrieval helps ensure
     * accuracy.
     * @param readyState The ready state of the content
     */
    public void setReadyState(ReadyState readyState);

    /**
     * Gets the ready state of this content.
     */
    public ReadyState getReadyState();

    /**
     * Gets a representation of the state of loaded assets of the content correlating to the
     * WindowLocation
     * @return A representation of the load state of this content
     */
    public LifecycleState getLifecycleState();

    /**
     * Adds a read to display handler to this lifecycle.
     * @param handler The IContent signal handler.
     */
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler);

    /**
     * Removes a ready to display handler fro thits lifecycle.
     * @param handler The IContent signal handler.
     */
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);

    /**
     * Adds a visibility blocker for the content view
     * @param blocker The blocker stopping to make the view visible.
     * @return True if this was the first blocker and the contents view visibility has changed,
     * false otherwise
     */
    public boolean addVisibilityBlocker(Object blocker);

    /**
     * Removes a visibility blocker from the content view
     * @param blocker The blocker to remove from blocking view visibility changes.
     * @return True if this was the last blocker and the contents view visibility has changed,
     * false otherwise
     */
    public boolean removeVisibilityBlocker(Object blocker);

    /**
     * Get the signal dispatching the new visibility of the content view when it changes.
     */
    public Signal<Integer> getChangingVisibilitySignal();

    /**
     * The ready state of the content.
     */
    public enum ReadyState {
        /**
         * The content hasn't loaded anything yet and an attempt to do so hasn't occurred yet
         */
        NONE,
        /**
         * The content has attempted to load, but is in an incomplete loaded state
         */
        PARTIAL,
        /**
         * The content has completely loaded.
         */
        FULL
    }

    /**
     * Defines a the state of the asset loading that we assume currently correlates to the
     * value WindowLocation
     */
    public static enum LifecycleState {
        /**
         * The content has not initiated load actions or has destroyed everything.
         */
        EXIT_FAR,
        /**
         * The content has not initiated load actions or has destroyed everything.
         */
        OUTSIDE,
        /**
         * The content has made the far jump when it was changed by the window to be in the far
         * window location. This is when content should load assets to prepare for near
         * (preferably non-blocking).
         */
        FAR,
        /**
         * The content has transitioned from the far jump and has not yet made the in-view jump.
         */
        NEAR,
        /**
         * The content is in view and only getting this called doesn't constitute changes.
         */
        IN_VIEW;

    }

}
