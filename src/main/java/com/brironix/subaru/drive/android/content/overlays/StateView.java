package com.brironix.subaru.drive.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brironix.subaru.drive.android.analytics.overlays.ITrackableOverlay;
import com.brironix.subaru.drive.android.analytics.overlays.OverlayTracker;
import com.brironix.subaru.drive.android.content.ContentReadyHandler;
import com.brironix.subaru.drive.android.content.IContent;
import com.brironix.subaru.drive.android.content.IPlayableContent;
import com.brironix.subaru.drive.android.content.IScalableContent;
import com.brironix.subaru.drive.android.content.LoadPriority;
import com.brironix.subaru.drive.android.content.delegates.ContentLifecycleDelegate;
import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle;
import com.brironix.subaru.drive.android.content.overlays.binding.OverlayBindingActionService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.MultiStateOverlay;
import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;
import com.brironix.subaru.drive.android.folioview.controller.WindowLocation;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * StateView is the view container housing the appearance of an MSO state. This view fits within
 * an MSO and houses all of the content for a single MSO state.
 */
public class StateView extends ViewGroup implements IContent, IScalableContent {
    private final Article _article;
    private final MultiStateOverlay.State _overlay;
    private final Orientation _orientation;
    private final OverlayTracker _parentTracker;
    /**
     * Filled only once, by initializeChildOverlays(); until a lifecycle message triggers that,
     * every loop over it does nothing.
     */
    private final List<IContent> _children;
    private final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Kept so children added later get the same scaling through the addView() override.
     */
    private float _anchorScalingFactor = 1f;
    private float _scalingFactor = 1f;
    private Rect _childViewport = null;

    /**
     * Guards initializeChildOverlays() so children are created only once even though several
     * lifecycle callbacks call it.
     */
    private boolean _isLoaded = false;
    private ContentReadyHandler _partialReadyHandler = null;
    private ContentReadyHandler _fullReadyHandler = null;

    OverlayFactory _overlayFactory;

    FolioViewUtils _folioViewUtils;

    ThreadUtils _threadUtils;

    /**
     * Creates the container for a single MSO state. Child overlays are created lazily on the
     * first lifecycle message that needs them.
     */
    StateView(Context context,
              Article article,
              MultiStateOverlay.State state,
              final IOverlayDataStore store,
              Orientation orientation,
              OverlayFactory overlayFactory,
              FolioViewUtils folioViewUtils,
              ThreadUtils threadUtils,
              OverlayTracker tracker,
              SignalFactory signalFactory) {
        super(context);

        // TODO: Confirm assumption that contents of single state support a common lifecycle.
        // Otherwise this may have to become distributed among children.

        _article = article;
        _overlay = state;
        _orientation = orientation;

        // Store dependencies
        _overlayFactory = overlayFactory;
        _folioViewUtils = folioViewUtils;
        _threadUtils = threadUtils;

        // Set up to support trackable content
        _parentTracker = tracker;

        // Children are used to manage contents and messaging directly on them.
        _children = new ArrayList<>();

        // Set up a lifecycle delegate
        _lifecycleDelegate = new ContentLifecycleDelegate(
                this, LoadPriority.ContentType.OVERLAY, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();

                DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s",
                        _article.getId(), _overlay.id);

                // Children must exist before forwarding, otherwise the first onInView() would
                // reach no child.
                initializeChildOverlays(store);

                // Forward message to children
                for (IContent content : _children) {
                    content.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int index, WindowLocation location) {
                super.onNear(index, location);

                DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s", index,
                        _article.getId(), _overlay.id);

                initializeChildOverlays(store);

                // Forward message to children
                for (IContent content : _children) {
                    content.getLifecycleDelegate().onNear(index, location);
                }
            }

            @Override
            public void onFar(int index, WindowLocation location) {
                super.onFar(index, location);

                DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s", index,
                        _article.getId(), _overlay.id);

                initializeChildOverlays(store);

                // Forward message to children
                for (IContent content : _children) {
                    content.getLifecycleDelegate().onFar(index, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();

                DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s",
                        _article.getId(), _overlay.id);

                initializeChildOverlays(store);

                // Forward message to children
                for (IContent content : _children) {
                    content.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                // Unlike the other proximity callbacks, this does not create children, so an exit
                // before any load reaches no child.
                super.onExitFar();

                DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s",
                        _article.getId(), _overlay.id);

                // Forward message to children
                for (IContent content : _children) {
                    content.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();

                DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s", _article
                        .getId(), _overlay.id);

                for (IContent content : _children) {
                    content.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s",
                        _article.getId(), _overlay.id);

                for (IContent content : _children) {
                    content.getLifecycleDelegate().onUnfocus();
                }
            }

            // Children are keyed by this StateView as blocker, so they show or hide together with
            // their state.
            @Override
            protected void setContentVisibility(Object blocker, int visibility) {
                // Distribute visibility consistent with graphical visibility coming from parents

                switch (visibility) {
                    case View.VISIBLE:
                        for (IContent content : _children) {
                            content.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
                        }
                        break;
                    case View.INVISIBLE:
                        for (IContent content : _children) {
                            content.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
                        }
                        break;

                    // Only VISIBLE and INVISIBLE are expected; GONE or any other value fails fast
                    // instead of leaving children unblocked.
                    default:
                        throw new IllegalStateException("Unhandled visibility type: " +
                                                        visibility);
                }

                // The children are updated before the base delegate records the state's own
                // visibility.
                super.setContentVisibility(blocker, visibility);
            }
        };
    }

    /**
     * Getter for the state id.
     *
     * @return The id of the state.
     */
    public String getName() {
        return _overlay.id;
    }

    /**
     * Synchronized because lifecycle callbacks may arrive on different threads and must not both
     * build the children.
     */
    private synchronized void initializeChildOverlays(
            final IOverlayDataStore dataStore) {
        // Only load the children once
        if (!_isLoaded) {
            // Set before loading, so a failure while building children does not cause a second
            // attempt.
            _isLoaded = true;

            // We will load children only if there is a set containing some to load
            List<Overlay> overlays = null;
            // Any orientation other than PORTRAIT uses the landscape child list.
            if (_orientation == Orientation.PORTRAIT) {
                overlays = _overlay.portraitChildren;
            } else {
                overlays = _overlay.landscapeChildren;
            }
            if (overlays != null) {

                // Loop through the children and add them to the view
                for (Overlay child : overlays) {
                    IOverlayView childOverlayView = _overlayFactory.contentForOverlay
                            (
                                    getContext(), _article, child, dataStore, _orientation
                            );
                    // Overlays the factory cannot build are skipped and not counted as children.
                    if (childOverlayView != null) {
                        _children.add(childOverlayView);

                        // Add the child view to the container
                        View subView = childOverlayView.getView();

                        // Set the subview frame appropriately.
                        Rect childFrame = _folioViewUtils.getCurrentOverlayBounds(
                                child, _orientation);
                        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams
                                (childFrame.width(), childFrame.height());
                        layout.leftMargin = childFrame.left;
                        layout.topMargin = childFrame.top;
                        // Goes through the addView() override, so the child receives the current
                        // scaling before it is attached.
                        addView(subView, layout);

                        // Connect child tracker to parent when trackable child content is created
                        if (subView instanceof ITrackableOverlay) {
                            ((ITrackableOverlay)subView).getTracker().setParent(_parentTracker);
                        }
                    }
                }
            }

            // When there are no children, content must be able to proceed to declaring its own
            // ready state.
            if (_children.isEmpty()) {
                // With no children nothing could report readiness, so the state declares itself
                // fully ready right away.
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }

            // Otherwise the state's ready status follows the ready status of its children.
            else {

                // Prevent display of content until all the content is loaded
                for (IContent child : _children) {
                    // The child list itself is the blocker key, shared by every child, and the
                    // full-ready handler removes it.
                    child.getLifecycleDelegate().addVisibilityBlocker(_children);
                }

                // Watch for "partial" ready state of the children, after which the state
                // declares itself fully ready.
                _partialReadyHandler = new ContentReadyHandler(this, _children, new
                        ContentReadyHandler.ContentReadyListener() {
                    @Override
                    public void onShowContent(Object blocker) {
                        // Once every child is at least partially ready, the state reports FULL to
                        // its own parent.
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                    }

                    @Override
                    public void onHideContent(Object blocker) {
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                    }
                }
                        , IContentLifecycle.ReadyState.PARTIAL, _threadUtils
                );

                _fullReadyHandler = new ContentReadyHandler(this, _children, new
                        ContentReadyHandler.ContentReadyListener() {
                    @Override
                    public void onShowContent(Object blocker) {
                        // Show the children once they are all fully ready
                        for (IContent child : _children) {
                            // Removes only the blocker placed above; the MSO and StateView
                            // blockers stay in effect.
                            child.getLifecycleDelegate().removeVisibilityBlocker(_children);
                        }
                    }

                    @Override
                    public void onHideContent(Object blocker) {
                        // Hide the children again
                        for (IContent child : _children) {
                            child.getLifecycleDelegate().addVisibilityBlocker(_children);
                        }
                    }
                }
                        , IContentLifecycle.ReadyState.FULL, _threadUtils
                );
            }
        }
    }

    /**
     * Registers children of the state as binding target semantic handlers.
     *
     * @param action The action service that will manage the handlers.
     */
    void registerChildrenForBinding(OverlayBindingActionService action) {

        // Currently only concerned about viewing direct child content at first-level depth
        for (IContent content : _children) {
            // The cast assumes every child is an IOverlayView, as the factory produces in
            // initializeChildOverlays().
            IOverlayView overlayView = (IOverlayView)content;
            action.registerOverlay(overlayView.getArticle(), overlayView.getData(),
                    overlayView.getView()
            );
        }
    }

    /**
     * De-registers children of the state as binding target semantic handlers.
     *
     * @param action The action service that will manage the handlers.
     */
    void unregisterChildrenForBinding(OverlayBindingActionService action) {

        // Currently only concerned about viewing direct child content at first-level depth
        for (IContent content : _children) {
            IOverlayView overlayView = (IOverlayView)content;
            action.unregisterOverlay(overlayView.getArticle(), overlayView.getData());
        }
    }

    /**
     * Called by the parent MSO when the active status of this state changes.
     */
    void onStateTransitionBegin(ActiveStateChange change) {
        switch (change) {
            case BECOME_ACTIVE:

                // Play the state.
                _lifecycleDelegate.onFocus();
                break;

            case BECOME_INACTIVE:

                // Pause media contained in children
                for (IContent childContent : _children) {
                    // Only children that implement IPlayableContent are paused; the state keeps
                    // its focus until NONE arrives.
                    if (childContent instanceof IPlayableContent) {
                        ((IPlayableContent)childContent).getPlayDelegate().pause();
                    }
                }
                break;

            case NONE:

                // Stop the state.
                _lifecycleDelegate.onUnfocus();
                break;
        }
    }

    // IContent.getLifecycleDelegate() implementation
    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    // IContent.getView() implementation
    @Override
    public View getView() {
        // TODO: Figure out how to not have to cheat.
        return this;
    }

    // IContent.setLayerType() implementation
    @Override
    public boolean setLayerType(int type) {
        boolean ret = false;

        for (IContent child : _children) {
            // The child call comes first so every child is updated; the result is true if any
            // child reported true.
            ret = ((IOverlayView) child).setLayerType(type) || ret;
        }

        return ret;
    }

    // IContent.getMemoryEstimate() implementation
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycle) {
        int total = 0;

        // Sum the estimates of all children
        for (IContent child : _children) {
            // Zero when no children have been created yet.
            total += child.getMemoryEstimate(lifecycle);
        }

        return total;
    }

    // IScalableContent.setScalingFactor() implementation
    @Override
    public void setScalingFactor(float anchorScalingFactor, final float childScalingFactor,
            Rect viewport, boolean isRecycled) {

        // Only pass the scaling value along if it gives new information
        if (isRecycled || (childScalingFactor != _scalingFactor)) {

            // Change the anchor and scaling factor of children
            _anchorScalingFactor = anchorScalingFactor;

            // Remember the viewport for children added later
            _childViewport = viewport;

            // Set our local scaling factor
            _scalingFactor = childScalingFactor;

            // Forward scaling update action to scalable sub-views
            for (int i = 0, count = getChildCount(); i < count; i++) {
                // Iterates the attached views, not _children, so every scalable subview is
                // covered.
                View child = getChildAt(i);

                if (child instanceof IScalableContent) {
                    ((IScalableContent)child).setScalingFactor(
                            anchorScalingFactor, childScalingFactor, viewport, isRecycled
                    );
                }
            }

            // Request a new layout
            requestLayout();
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean isRecycled) {

        // Always for now adopt view scaling information
        _childViewport = viewport;

        // Forward viewport update to scalable sub-views
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);

            if (child instanceof IScalableContent) {
                ((IScalableContent)child).setViewportWhenScaled(_childViewport, isRecycled);
            }
        }

        requestLayout();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // New children take the stored scale with isRecycled true, which forces them to apply it.
        if (child instanceof IScalableContent) {
            ((IScalableContent)child).setScalingFactor(
                    _anchorScalingFactor, _scalingFactor, _childViewport, true
            );
        }
        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (IContent c : _children) {
            View child = c.getView();
            ViewGroup.LayoutParams params = child.getLayoutParams();

            // Adjust the size of all the children to be the calculated size of layout
            // parameters multiplied by the scaling factor
            int childWidth = Math.round(_scalingFactor * params.width);
            int childHeight = Math.round(_scalingFactor * params.height);
            child.measure(
                    MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
            );
        }

        // Size ourselves to the bounds of the parent MSO
        Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay.parent, _orientation);

        // Multiply the scaling factor by the dimensions of the rectangle and use it to set our
        // dimensions.
        setMeasuredDimension(
                Math.round(overlayBounds.width() * _scalingFactor),
                Math.round(overlayBounds.height() * _scalingFactor)
        );
    }

    @Override
    protected void onLayout(boolean changes, int l, int t, int r, int b) {
        for (IContent c : _children) {
            View child = c.getView();

            // Skip over contents that are gone
            if (child.getVisibility() != View.GONE) {
                ViewGroup.LayoutParams params = child.getLayoutParams();

                // Children added with other layout params are not positioned here.
                if (params instanceof RelativeLayout.LayoutParams) {
                    // Adjust all the margins
                    RelativeLayout.LayoutParams fieldLayoutParams = (RelativeLayout.LayoutParams)
                            params;
                    int left = Math.round(fieldLayoutParams.leftMargin * _scalingFactor);
                    int top = Math.round(fieldLayoutParams.topMargin * _scalingFactor);
                    // Right and bottom are scaled from the unscaled edges, so for example margin
                    // 10, width 200 at factor 1.5 gives left 15 and right 315.
                    int right = Math.round((fieldLayoutParams.leftMargin + fieldLayoutParams.width)
                            * _scalingFactor);
                    int bottom = Math.round((fieldLayoutParams.topMargin + fieldLayoutParams.height)
                            * _scalingFactor);
                    child.layout(left, top, right, bottom);
                }
            }
        }
    }

    /**
     * Set appearance of state back to default configuration before it is presented again.
     */
    void resetToInitialState() {
        // Only the alpha needs to be reverted to its default value
        setAlpha(1f);
    }

    /**
     * Describes the change of active status that an MSO issues to one of its states.
     */
    enum ActiveStateChange {

        /**
         * The state is becoming active
         */
        BECOME_ACTIVE,

        /**
         * The state is becoming inactive
         */
        BECOME_INACTIVE,

        /**
         * No known change of status
         */
        NONE
    }
}
