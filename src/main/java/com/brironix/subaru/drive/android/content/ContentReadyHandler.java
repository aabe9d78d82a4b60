/*
 * Tracks whether every item in a fixed list of content has reached at least a given ready state,
 * and tells a listener when that group should be shown or hidden. Items are split into ready and
 * pending sets by comparing ready-state ordinals. The handler registers itself with each item's
 * lifecycle delegate, and every dispatch re-sorts the item that changed. The listener hears only
 * transitions: show when the pending set becomes empty and hide when it stops being empty, each
 * tagged with the caller's key.
 */
package com.brironix.subaru.drive.android.content;

import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle;
import com.brironix.subaru.drive.android.content.overlays.IOverlayView;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Determines when content is ready to be displayed and triggers UI updates
 */
public class ContentReadyHandler implements Signal.Handler<IContent> {

    private final Object _key;
    private final List<IContent> _contentList;
    private final ContentReadyListener _listener;
    private final IContentLifecycle.ReadyState _readyState;
    /**
     * An item counts as ready when its state's ordinal is equal or greater; with a threshold
     * ordinal of 2, an item at 3 is ready and one at 1 is pending.
     */
    private final int _readyStateOrdinal;
    private final ThreadUtils _threadUtils;

    private boolean _enabled = true;
    /**
     * Last state reported to the listener, so onShowContent and onHideContent fire only on a
     * change rather than on every dispatch.
     */
    private boolean _contentShown = false;
    private final Set<IContent> _pendingContent = new HashSet<IContent>();
    private final Set<IContent> _readyContent = new HashSet<IContent>();

    public ContentReadyHandler(Object key, List<IContent> contentList, ContentReadyListener listener, IContentLifecycle.ReadyState readyState, ThreadUtils threadUtils) {
        _threadUtils = threadUtils;
        _key = key;
        _listener = listener;
        _contentList = contentList;
        _readyState = readyState;
        _readyStateOrdinal = _readyState.ordinal();
        for (IContent c : contentList) {
            if (c.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) _readyContent.add(c);
            else _pendingContent.add(c);
            c.getLifecycleDelegate().addReadyToDisplayHandler(this);
        }
        // Runs during construction, so the listener may get onShowContent before the constructor
        // returns; an empty list leaves nothing pending and always triggers it.
        updateContentShown();
    }

    public interface ContentReadyListener {
        public void onShowContent(Object key);
        public void onHideContent(Object key);
    }

    public void setEnabled(boolean enabled) {
        // Disabling unregisters from every item and empties both sets without calling the
        // listener, while _contentShown keeps its value, so after re-enabling a listener call
        // fires only if the recomputed state differs from the last one reported.
        if (_enabled == enabled) return;

        _enabled = enabled;
        for (IContent content : _contentList) {
            if (_enabled) {
                if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                    _readyContent.add(content);
                    _pendingContent.remove(content);
                } else {
                    _pendingContent.add(content);
                    _readyContent.remove(content);
                }
                content.getLifecycleDelegate().addReadyToDisplayHandler(this);
            } else {
                content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
                _pendingContent.clear();
                _readyContent.clear();
            }
        }
        if (_enabled) updateContentShown();
    }

    @Override
    public void onDispatch(final IContent data) {
        // Dispatches from other threads are reposted to the UI thread and handled there, so the
        // sets and the listener are touched only on the main thread along this path.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDispatch(data);
                }
            });
            return;
        }

        // A dispatch that arrives while disabled, including one reposted before setEnabled(false)
        // ran, is dropped.
        if (_enabled) {
            IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
            // Items can move from ready back to pending, which turns an earlier show into a hide.
            if (readyState.ordinal() >= _readyStateOrdinal) {
                _readyContent.add(data);
                _pendingContent.remove(data);
            } else {
                _pendingContent.add(data);
                _readyContent.remove(data);
            }
            DpsLog.v(DpsLogCategory.FOLIO_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s", _key, readyState, _readyState, _pendingContent.size(), _readyContent.size(), data.getClass().getSimpleName(), data instanceof IOverlayView ? ((IOverlayView)data).getData().id : null);
            updateContentShown();
        }
    }

    private void updateContentShown() {
        if (_pendingContent.isEmpty()) {
            if (!_contentShown) {
                _contentShown = true;
                _listener.onShowContent(_key);
            }
        } else {
            if (_contentShown) {
                _contentShown = false;
                _listener.onHideContent(_key);
            }
        }
    }
}
