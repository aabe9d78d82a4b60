/*
 * Base lifecycle bookkeeping shared by content delegates. The lifecycle callbacks record the state
 * and window location and refresh a cached load priority, focus is a plain flag, and readiness
 * changes fire a ready-to-display signal. Visibility is driven by a set of blocker objects: the
 * view is hidden while at least one blocker is held and shown again when the last one is removed.
 * Each visibility change is also dispatched on a signal.
 */
package com.brironix.subaru.drive.android.content.delegates;

import android.view.View;

import com.brironix.subaru.drive.android.content.IContent;
import com.brironix.subaru.drive.android.content.LoadPriority;
import com.brironix.subaru.drive.android.folioview.controller.WindowLocation;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Essentially the content lifecycle base class that handles the base content lifecycle stuff that all
 * content should handle at the basic level.
 */
public class ContentLifecycleDelegate implements IContentLifecycle {
    
    /**
     * Passed to ready-to-display handlers as the signal payload, and asked for its view whenever
     * visibility changes.
     */
    protected final IContent _content;
    protected final LoadPriority.ContentType _contentType;

    /**
     * Starts OUTSIDE with no location and no load priority until onFar, onNear or onInView runs.
     */
    protected LifecycleState _state = LifecycleState.OUTSIDE;
    protected LoadPriority _loadPriority;
    protected WindowLocation _location = null;
    protected boolean _isFocused = false;
    /**
     * Blockers are held by equality; the view stays hidden while this set is non-empty.
     */
    protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
    protected ReadyState _readyState = ReadyState.NONE;

    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
    /**
     * Mirrors the handlers added to the signal so a handler is registered only once and removal
     * touches only handlers that were added; onExitFar clears both together.
     */
    private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
    private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType,
            SignalFactory signalFactory) {
        _content = content;
        _contentType = contentType;

        _readyToDisplaySignal = signalFactory.createSignal();
        _readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();
        _changingVisibilitySignal = signalFactory.createSignal();
    }

    @Override
    public void onOutside() {
        _state = LifecycleState.OUTSIDE;
        _location = null;
    }

    @Override
    public void onFar(int priority, WindowLocation location) {
        _state = LifecycleState.FAR;
        _location = location;
        // Runs after _state is set because the new priority embeds the current state.
        updateLoadPriority(priority);
    }

    @Override
    public void onNear(int priority, WindowLocation location) {
        _state = LifecycleState.NEAR;
        _location = location;
        updateLoadPriority(priority);
    }

    @Override
    public void onInView() {
        _state = LifecycleState.IN_VIEW;
        _location = WindowLocation.IN_VIEW;
        // In-view content always gets sub-priority 0.
        updateLoadPriority(0);
    }

    @Override
    public void onExitFar() {
        _state = LifecycleState.EXIT_FAR;
        _location = null;
        _loadPriority = null;
        // Exiting far drops every ready-to-display handler, so listeners must add themselves again
        // if the content comes back.
        _readyToDisplaySignal.removeAll();
        _readyToDisplayHandlers.clear();
    }

    @Override
    public void onFocus() {
        _isFocused = true;
    }

    @Override
    public void onUnfocus() {
        _isFocused = false;
    }

    @Override
    public synchronized LifecycleState getLifecycleState() {
        return _state;
    }

    public synchronized WindowLocation getWindowLocation() {
        return _location;
    }

    @Override
    public synchronized boolean isFocused() {
        return _isFocused;
    }

    @Override
    public void setReadyState(ReadyState readyState) {
        // The lock is taken on this delegate, so every caller shares one monitor while the field
        // is reassigned inside the block.
        synchronized (this) {
            // Dispatches only on an actual change, including a move back to NONE or PARTIAL;
            // handlers run while this delegate's monitor is held.
            if (_readyState != readyState) {
                _readyState = readyState;
                _readyToDisplaySignal.dispatch(_content);
            }
        }
    }

    public synchronized LoadPriority getLoadPriority() {
        return _loadPriority;
    }

    @Override
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        // Set.add returns false for a handler already present, so a repeated add does not register
        // it twice on the signal.
        if (_readyToDisplayHandlers.add(handler)) {
            _readyToDisplaySignal.add(handler);
        }
    }

    @Override
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.remove(handler)) {
            _readyToDisplaySignal.remove(handler);
        }
    }

    @Override
    public ReadyState getReadyState() {
        synchronized (this) {
            return _readyState;
        }
    }

    @Override
    public boolean addVisibilityBlocker(Object blocker) {
        boolean change = false;

        // Only the first blocker hides the view; e.g. add A returns true and hides, add B returns
        // false, and adding A again returns false.
        if (_visibilityBlockers.add(blocker)) {
            if (_visibilityBlockers.size() == 1) {
                change = true;
                setContentVisibility(blocker, View.INVISIBLE);
            }
        }

        return change;
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        boolean change = false; 
        
        if (_visibilityBlockers.remove(blocker)) {
            // Shows the view only when the last blocker leaves; removing an unknown blocker
            // returns false and changes nothing.
            if (_visibilityBlockers.isEmpty()) {
                change = true;
                setContentVisibility(blocker, View.VISIBLE);
            }
        }

        return change;
    }
    
    protected void setContentVisibility(Object blocker, int visibility) {
        // Sets the view's visibility before dispatching, so signal handlers see the view already
        // in its new state.
        View contentView = _content.getView();
        contentView.setVisibility(visibility);
        _changingVisibilitySignal.dispatch(visibility);
    }

    @Override
    public Signal<Integer> getChangingVisibilitySignal() {
        return _changingVisibilitySignal;
    }

    protected void updateLoadPriority(int priority) {
        // Keeps the existing LoadPriority when type, state and sub-priority all match, and builds
        // a new one otherwise; e.g. onNear(2) twice keeps one instance, while onFar(2) then
        // onNear(2) replaces it because the state differs.
        if (_loadPriority == null || _loadPriority.getContentType() != _contentType
                || _loadPriority.getLifecycleState() != _state
                || _loadPriority.getSubPriority() != priority) {
            _loadPriority = new LoadPriority(_contentType, _state, priority);
        }
    }
}
