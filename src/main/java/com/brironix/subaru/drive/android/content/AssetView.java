/*
 * Shows one asset as an Android View whose bitmap comes from an AbstractRenderer, and loads or
 * unloads that bitmap as lifecycle states change. The anonymous ContentLifecycleDelegate built in
 * the constructor reacts to NEAR, IN_VIEW, FAR, OUTSIDE and EXIT_FAR. It sets the renderer's load
 * priority and then calls either loadContent or unloadInternal. loadContent renders synchronously
 * or through renderAsync, postBitmap delivers results on the main thread, and onDraw moves the
 * posted bitmap into the canvas slot. Zoom callbacks update the scaling factor and viewport, and
 * may schedule an immediate or delayed reload through _loadAndUnloadRunnable.
 */
package com.brironix.subaru.drive.android.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.content.delegates.ContentLifecycleDelegate;
import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Asset;
import com.brironix.subaru.drive.android.foliomodel.PdfAsset;
import com.brironix.subaru.drive.android.folioview.controller.WindowLocation;
import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.image.RefCountedBitmap;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.BitmapUtils;
import com.brironix.subaru.drive.android.utils.UiUtils;
import com.brironix.subaru.drive.android.utils.concurrent.CalledFromWrongThreadException;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/**
 * Inherit from this class to create a view for an asset.
 */
public class AssetView extends View implements IContent, IScalableContent,
        OnImmediateScreenChangeListener {

    // ********************** Members ********************** //

    @Inject
    ThreadUtils _threadUtils;

    /**
     * Receives OutOfMemoryError reports from both render paths, together with the asset and the
     * lifecycle state at that moment.
     */
    @Inject
    MemoryManager _memoryManager;

    /**
     * Used only in the constructor, to compute _memoryEstimate.
     */
    @Inject
    BitmapUtils _bitmapUtils;

    /**
     * Read once in the constructor, for the anchor scale that enlarges the size estimate of PDF
     * assets.
     */
    @Inject
    FolioViewModel _folioViewModel;

    protected final Asset _asset;

    /**
     * Produces every bitmap; isViewportScalable decides whether zoom changes trigger viewport
     * renders.
     */
    protected final AbstractRenderer _renderer;

    /**
     * Built in the constructor with the lifecycle overrides that drive loading and unloading.
     */
    protected final ContentLifecycleDelegate _lifecycleDelegate;

    protected final LoadPriority.ContentType _contentType;

    /**
     * Viewport the view currently wants, in view-relative pixels, with an empty Rect standing for
     * none. postBitmap compares it with each delivered bitmap's viewport to detect stale renders.
     */
    protected final Rect _currentViewport = new Rect();

    /**
     * Outstanding asynchronous render. A null or done future means none is pending, which
     * loadContent and setViewportWhenScaled require before starting or retargeting a render.
     */
    private ListenableFuture<RefCountedBitmap> _future = null;
    /**
     * Bitmap delivered by postBitmap but not yet drawn; onDraw takes it over into _canvasBitmap.
     * Each slot releases its bitmap when that bitmap is replaced or cleared.
     */
    protected RefCountedBitmap _postedBitmap = null;

    /**
     * Bitmap that onDraw is currently painting.
     */
    protected RefCountedBitmap _canvasBitmap = null;

    /**
     * Current zoom after the adjuster is applied. With a viewport-scalable renderer, loadContent
     * renders only while this differs from _anchorScalingFactor.
     */
    protected float _scalingFactor = 1.0f;

    /**
     * Multiplies both factors in setScalingFactor; nothing in this class changes it from 1.
     */
    protected float _scalingFactorAdjuster = 1.0f;

    protected float _anchorScalingFactor = 1.0f;

    /**
     * True between a scale's start and its end; while it is set, setViewportWhenScaled posts no
     * loads.
     */
    private boolean _scaleActive = false;

    /**
     * Set once a bitmap is posted, and loadContent does nothing while it stays true.
     * cancelAndReset and postLoadContent clear it.
     */
    protected boolean _isBitmapRendered = false;

    protected final Rect _canvasBitmapRect = new Rect();

    /**
     * Fixed at construction; getMemoryEstimate reports it or 0, depending on the state.
     */
    private final int _memoryEstimate;

    /**
     * MAIN makes loadContent render synchronously on the calling thread; BACKGROUND uses
     * renderAsync.
     */
    public static enum ThreadPreference {
        MAIN,
        BACKGROUND
    }

    /**
     * Chooses what the runnable does when it runs: load if true, reset if false. NEAR, IN_VIEW and
     * background FAR set it to true; the other states set it to false.
     */
    private boolean _shouldRenderAsset = false;

    /**
     * False while the runnable is posted but not finished. A delayed postLoadContent posts only
     * when this is true, so repeated delayed requests collapse into one.
     */
    private boolean _loadRunnableCompleted = true;

    /**
     * Runs on the UI thread after postLoadContent, and re-reads _shouldRenderAsset at run time so
     * a state change made after posting still takes effect.
     */
    private final Runnable _loadAndUnloadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (_shouldRenderAsset) {
                    loadContent(ThreadPreference.BACKGROUND);
                } else {
                    cancelAndReset();
                }
            } finally {
                // In finally, so a throwing load or reset still lets later delayed requests be
                // posted.
                _loadRunnableCompleted = true;
            }
        }
    };

    // ********************** Constructors ********************** //

    /**
     * Constructs an AssetView.
     *
     * @param context  A Context object to initialize the View.
     * @param asset    Asset that the view uses to render.
     * @param renderer Renderer to use when drawing the view.
     * @throws IllegalArgumentException if renderer or asset is null or size information about asset is null.
     */
    public AssetView(Context context, Asset asset, AbstractRenderer renderer,
                     LoadPriority.ContentType contentType, SignalFactory signalFactory) {

        // The delegate and the injected fields are set up only after the View itself exists.
        super(context);

        final MainApplication appContext = (MainApplication) context.getApplicationContext();
        // Injection has to come first, because the lines below read _folioViewModel and
        // _bitmapUtils.
        appContext.getApplicationGraph().inject(this);

        if (renderer == null) {
            throw new IllegalArgumentException("Renderer is null");
        }

        if (asset == null) {
            throw new IllegalArgumentException("Asset is null");
        }

        // size is needed for the memory estimate below.
        if (asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }

        _asset = asset;
        _renderer = renderer;
        _contentType = contentType;

        // Only PDF assets are scaled by the folio anchor scale; for example, a 1000x800 PDF with
        // an anchor scale of 1.5 is estimated as 1500x1200.
        final float mult = (_asset instanceof PdfAsset) ? _folioViewModel.getCurrentFolioAnchorScale() : 1f;

        // Assign default config, setting PDF foreground tiles to RGB_565.
        Bitmap.Config btmpCfg = Bitmap.Config.ARGB_8888;

        // Only PDF foreground tiles are estimated at the smaller RGB_565 config.
        if (_asset instanceof PdfAsset && contentType == LoadPriority.ContentType.TILE_FOREGROUND) {
            btmpCfg = Bitmap.Config.RGB_565;
        }

        // Width and height are rounded after scaling, so 1000 * 1.5 passes 1500.
        _memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.round(_asset.size.width * mult),
                Math.round(_asset.size.height * mult), btmpCfg);

        // Each override first removes any pending _loadAndUnloadRunnable, so a delayed load or
        // reset queued for an earlier state cannot run after this state's own action.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onNear(final int inclination, final WindowLocation location) {
                // The base delegate is notified first, then load priority and loading follow.
                super.onNear(inclination, location);
                // Pre-render this asset view
                _renderer.setLoadPriority(
                        new LoadPriority(contentType, IContentLifecycle.LifecycleState.NEAR, inclination));
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                // The removed runnable will never reach its finally, so the flag is reset here;
                // otherwise delayed loads would stay blocked.
                _loadRunnableCompleted = true;

                _shouldRenderAsset = true;
                // Starts a background render ahead of the view becoming visible.
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onInView() {
                super.onInView();
                _renderer.setLoadPriority(
                        new LoadPriority(contentType, IContentLifecycle.LifecycleState.IN_VIEW, 0));
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;

                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onFar(final int inclination, final WindowLocation location) {
                super.onFar(inclination, location);
                // Only background content keeps its bitmap while FAR; every other type unloads.
                switch (contentType) {
                    case OVERLAY_BACKGROUND:
                    case TILE_BACKGROUND:
                        _renderer.setLoadPriority(
                                new LoadPriority(contentType, IContentLifecycle.LifecycleState.FAR, inclination));
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _loadRunnableCompleted = true;

                        _shouldRenderAsset = true;
                        loadContent(ThreadPreference.BACKGROUND);
                        break;
                    default:
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _loadRunnableCompleted = true;

                        _shouldRenderAsset = false;
                        // Releases bitmaps and unloads the renderer, because this content type is
                        // not kept while far.
                        unloadInternal();
                        break;
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;

                _shouldRenderAsset = false;
                // OUTSIDE always unloads, whatever the content type.
                unloadInternal();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;

                _shouldRenderAsset = false;
                // EXIT_FAR behaves like OUTSIDE.
                unloadInternal();
            }
        };
        // The view starts blocked; setReadyState(FULL) lifts the blocker once a bitmap arrives.
        _lifecycleDelegate.addVisibilityBlocker(this);
    }

    // ********************** Getters and Setters ********************** //

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        // Subclasses and containers reach the lifecycle callbacks through this.
        return _lifecycleDelegate;
    }

    // ********************** Content implementation ********************** //

    @Override
    public void onImmediateScreenEnter() {
        // Background content renders synchronously the moment its screen enters, instead of
        // waiting for an asynchronous render.
        switch (_contentType) {
            case TILE_BACKGROUND:
            case OVERLAY_BACKGROUND:
                loadContent(ThreadPreference.MAIN);
                break;
            default:
                break;
        }
    }

    @Override
    public void onImmediateScreenExit() {
    }

    /**
     * Posts the load content method to the UI thread. Must be called on the UI thread.
     *
     * @param immediate A boolean value to specify whether to immediately execute the load method
     *                  or not.
     */
    private void postLoadContent(final boolean immediate) {
        // All the fields this method touches are read and written without locks, so it may only
        // run on the main thread.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must call on main thread. Variables not protected");
        }

        // An immediate request cancels the in-flight render, which leaves the future done so the
        // runnable's loadContent can start a fresh renderAsync.
        if (immediate) {
            _isBitmapRendered = false;
            _loadRunnableCompleted = false;
            if (_future != null) {
                _future.cancel(true);
            }
            // A delay of 0 still runs the work as a separate UI-thread task.
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 0, true);
        } else if (_loadRunnableCompleted) {
            // Let the pending runnable finish before posting a new one
            _loadRunnableCompleted = false;
            // Cleared now so that loadContent, when the runnable runs, does not skip the render.
            _isBitmapRendered = false;
            // Delay the load by 500ms
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 500, true);
        }

    }

    /**
     * Renders bitmap using renderer if not already rendered and posts the result for display.
     *
     * @param thread Thread preference to load content on.
     */
    private void loadContent(final ThreadPreference thread) {
        // With a viewport-scalable renderer, loading happens only away from the anchor zoom: a
        // factor of 2 against an anchor of 2 skips, while 3 against 2 renders. Other renderers
        // render whenever nothing is rendered yet.
        if (!_isBitmapRendered && (!_renderer.isViewportScalable()
                || _scalingFactor != _anchorScalingFactor)) {

            if (thread == ThreadPreference.MAIN) {
                DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent render()",
                        SystemClock.uptimeMillis(), hashCode());
                // Any asynchronous render is cancelled before the synchronous one, so its later
                // result cannot replace this one.
                if (_future != null) {
                    _future.cancel(true);
                }
                try {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rendering on ui thread: %s : %d : %s  : %s",
                            getClass().getSimpleName(), hashCode(), _contentType, _asset.uri);

                    // Already on the calling thread, so postBitmap installs the result without
                    // re-posting when that thread is the main one.
                    postBitmap(_renderer.render());
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, e,
                            "Interrupted while synchronously displaying poster!");
                    // Failures leave the view empty and blocked, ready for the next load attempt.
                    cancelAndReset();

                } catch (ExecutionException e) {
                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, e,
                            "Exception thrown while synchronously displaying poster!");
                    cancelAndReset();

                } catch (OutOfMemoryError e) {
                    DpsLog.w(DpsLogCategory.MEMORY,
                            "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s",
                            thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                    // Reset first, releasing the held bitmaps, and only then tell the memory
                    // manager.
                    cancelAndReset();
                    _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                }
            } else {
                DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent renderAsync() %s",
                        SystemClock.uptimeMillis(), hashCode(), _asset.uri);
                // At most one asynchronous render runs at a time, and none starts once the view is
                // OUTSIDE.
                if ((_future == null || _future.isDone())
                        && _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.OUTSIDE) {
                    _future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
                        @Override
                        public void onFailure(Throwable t) {
                            if (t instanceof OutOfMemoryError) {
                                DpsLog.w(DpsLogCategory.MEMORY,
                                        "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s",
                                        thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                                _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                            } else if (!(t instanceof CancellationException)) {
                                DpsLog.w(DpsLogCategory.FOLIO_VIEW, t,
                                        "Failed to render Asset, lifecycle state: %s, Asset: %s",
                                        _lifecycleDelegate.getLifecycleState(), _asset.uri);
                            }
                        }

                        @Override
                        public void onSuccess(RefCountedBitmap result) {
                            // The callback may arrive off the main thread; postBitmap re-posts
                            // itself there.
                            postBitmap(result);
                        }
                    });
                }
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Always reports that no layer type was applied.
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Counts the bitmap only in states where this content type keeps one loaded. For a
        // TILE_VIEWPORT view, IN_VIEW yields the estimate, while NEAR and FAR yield 0.
        int retVal = 0;

        switch (state) {
            case IN_VIEW:
                retVal = _memoryEstimate;
                break;
            case NEAR:

                // Viewport renders don't count while near
                switch (_contentType) {
                    case OVERLAY_VIEWPORT:
                    case TILE_VIEWPORT:
                        break;
                    default:
                        retVal = _memoryEstimate;
                        break;
                }
                break;
            case FAR:
                // Only *_BACKGROUND bitmaps stay loaded while far
                switch (_contentType) {
                    // This inner switch has no default, so every non-background type stays at 0
                    // while FAR.
                    case TILE_BACKGROUND:
                    case OVERLAY_BACKGROUND:
                        retVal = _memoryEstimate;
                        break;
                }
                break;
            case OUTSIDE:
            case EXIT_FAR:
                // Nothing to add in these states.
                break;
            default:
                // Any state missing from the cases above is rejected instead of silently counted
                // as 0.
                throw new IllegalArgumentException("Unhandled state: " + state);
        }
        return retVal;
    }

    @Override
    public void setScalingFactor(float anchorFactor, float newFactor, Rect viewport, boolean scaleEnded) {

        // Both factors are adjusted before being stored; with an adjuster of 0.5, an anchor of 2
        // becomes 1.
        newFactor *= _scalingFactorAdjuster;
        anchorFactor *= _scalingFactorAdjuster;

        _anchorScalingFactor = anchorFactor;
        // The flag is set before any early work, so viewport callbacks in the middle of a scale
        // see it.
        _scaleActive = !scaleEnded;

        if (_renderer.isViewportScalable()) {
            // Zero or negative factors are rejected only for scalable renderers.
            if (newFactor <= 0) {
                throw new IllegalArgumentException("Scaling factor must be greater than 0");
            }

            // The renderer hears only about actual changes.
            if (newFactor != _scalingFactor) {
                _scalingFactor = newFactor;
                _renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
            }

            // A null viewport is stored as an empty Rect, while the renderer receives the null
            // itself.
            if (!_currentViewport.equals(viewport)) {
                if (viewport != null) {
                    _currentViewport.set(viewport);
                } else {
                    _currentViewport.setEmpty();
                }
                _renderer.setViewport(viewport);
            }

            // At the end of a scale the old bitmap is dropped. Back at the anchor zoom no viewport
            // render is needed, so the view is just blocked; at any other zoom an immediate load
            // is posted if the view is IN_VIEW.
            if (scaleEnded) {
                cancelAndReset();
                if (_scalingFactor == _anchorScalingFactor) {
                    _lifecycleDelegate.addVisibilityBlocker(this);
                } else {

                    // Only load here if in view.
                    if (isRelativeRectInViewBounds(viewport)
                            && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                        postLoadContent(true);
                    }
                }
            }
        } else {
            // A non-scalable renderer keeps rendering at the anchor scale
            _scalingFactor = newFactor;
            _renderer.setScalingFactor(_anchorScalingFactor, _anchorScalingFactor);
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewportPixels, boolean scaleEnded) {
        // Runs for scalable renderers when the viewport changed, or on any call while the scale is
        // still in progress.
        if (_renderer.isViewportScalable() && (!_currentViewport.equals(viewportPixels) || !scaleEnded)) {

            if (viewportPixels != null) {
                _currentViewport.set(viewportPixels);
            } else {
                _currentViewport.setEmpty();
            }

            // While a render is outstanding, only _currentViewport is updated; postBitmap compares
            // it with the finished render's viewport and reloads if they differ.
            if (_future == null || _future.isDone()) {
                _renderer.setViewport(viewportPixels);

                if (!_scaleActive && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW
                        && isRelativeRectInViewBounds(viewportPixels)) {
                    // A change reported before the scale ends posts immediately; after it ends,
                    // the load is delayed and coalesced.
                    postLoadContent(!scaleEnded);
                } else {
                    // Out of view, mid-scale or off the view's bounds, the old content is dropped
                    // instead of reloaded.
                    cancelAndReset();
                }
            }
        }
    }

    /**
     * Posts a Bitmap to the UI thread for display
     *
     * @param bitmap Bitmap to display.
     */
    private void postBitmap(final RefCountedBitmap bitmap) {
        // Called from render callbacks off the main thread, it re-posts itself there with the same
        // bitmap.
        if (!_threadUtils.isMainThread()) {
            final Runnable postBitmap = new Runnable() {
                @Override
                public void run() {
                    postBitmap(bitmap);
                }
            };
            _threadUtils.postOnUiThread(postBitmap, 0, false);
        } else {
            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.postBitmap",
                    SystemClock.uptimeMillis(), hashCode());

            // Clearing _future allows the next asynchronous render to start.
            _isBitmapRendered = true;
            _future = null;

            // If the same object is posted again, only the ready state is refreshed; releasing it
            // here would free the bitmap being kept.
            if (_postedBitmap == bitmap) {
                setReadyState(IContentLifecycle.ReadyState.FULL);
            } else if (bitmap != null) {

                if (_postedBitmap != null) {
                    // A previous bitmap that was posted but never drawn is released before being
                    // replaced.
                    _postedBitmap.release();
                    _postedBitmap = null;
                }

                _postedBitmap = bitmap;
                setReadyState(IContentLifecycle.ReadyState.FULL);
                // Invalidation makes onDraw move this bitmap into _canvasBitmap.
                UiUtils.postInvalidateWithCompatibility(this);

                final boolean isRendererViewportNull = (_renderer.getViewport() == null
                        || _renderer.getViewport().isEmpty());
                final boolean isCurrentViewportNull = (_currentViewport == null
                        || _currentViewport.isEmpty());
                // After a viewport scaling, we may need to reload the viewport
                if (_renderer.isViewportScalable()
                        && !isRendererViewportNull && !isCurrentViewportNull) {

                    // A render made for an older viewport is redone with a delayed load; for
                    // example, a current left of 10 against a bitmap left of 14 differs by 4 and
                    // reloads.
                    if (!equalRectWithinThreshold(_currentViewport, bitmap.getViewport())) {
                        _renderer.setViewport(_currentViewport);
                        postLoadContent(false);
                    }
                }
            }
        }
    }

    /**
     * Protected method to determine if the given rectangle (relative to the control) is within the
     * bounds of the view.
     *
     * @param rect The rectangle relative to the view/lifecycle delegate.
     * @return A boolean value representing whether the given rectangle is in the bounds of the
     * view or not.
     */
    protected boolean isRelativeRectInViewBounds(final Rect rect) {
        // For a 100x100 view, (-10,-10,5,5) counts as in bounds, but (100,0,150,50) does not,
        // because its left edge is not below the width.
        return rect != null && !rect.isEmpty() && rect.right > 0 && rect.bottom > 0
                && rect.left < getWidth() && rect.top < getHeight();
    }

    /**
     * Cancels outstanding loads/renders and clears the current cached bitmap
     */
    private void cancelAndReset() {
        // Marks the view NONE, which adds the visibility blocker until a new bitmap arrives.
        _isBitmapRendered = false;
        setReadyState(IContentLifecycle.ReadyState.NONE);
        if (_future != null) {
            _future.cancel(true);
            _future = null;
        }

        // The renderer is cancelled as well, stopping work that was not started through _future.
        _renderer.cancel();

        if (_postedBitmap != null) {
            _postedBitmap.release();
            _postedBitmap = null;
        }

        if (_canvasBitmap != null) {
            _canvasBitmap.release();
            _canvasBitmap = null;
            // Runs only when a drawn bitmap existed, clearing any background behind the freed
            // content.
            setBackgroundColor(Color.TRANSPARENT);

            // Toggle visibility to force a repaint of the cleared content
            if (getVisibility() == VISIBLE) {
                setVisibility(INVISIBLE);
                setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Unloads the view and resets data.
     */
    private void unloadInternal() {
        // The view's bitmaps are released before the renderer unloads its own resources.
        cancelAndReset();
        _renderer.unload();
    }

    /**
     * FULL lifts this view's visibility blocker; any other state adds it back.
     */
    private void setReadyState(final IContentLifecycle.ReadyState readyState) {
        _lifecycleDelegate.setReadyState(readyState);
        if (readyState == IContentLifecycle.ReadyState.FULL) {
            _lifecycleDelegate.removeVisibilityBlocker(this);
        } else {
            _lifecycleDelegate.addVisibilityBlocker(this);
        }
    }

    // ********************** Overrides of: android.view.View ********************** //

    @Override
    public void onDraw(Canvas canvas) {
        // The posted bitmap replaces the drawn one, which is released first, so each bitmap is
        // owned by exactly one slot.
        if (_postedBitmap != null) {
            if (_canvasBitmap != null) {
                _canvasBitmap.release();
                _canvasBitmap = null;
            }

            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }

        if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {

            // Scalable renders are drawn into their own viewport rect, and only when they were
            // made at the current zoom; a render from another zoom clears the canvas instead.
            if (_renderer.isViewportScalable() && _canvasBitmap.getViewport() != null) {
                if (_canvasBitmap.getScalingFactor() == _scalingFactor) {
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmap.getViewport(), null);
                    DpsLog.v(DpsLogCategory.FOLIO_VIEW,
                            "AssetView.onDraw() - viewport: %s - asset: %s",
                            _canvasBitmap.getViewport(), _asset.uri);

                } else {

                    canvas.drawColor(Color.TRANSPARENT);
                    DpsLog.v(DpsLogCategory.FOLIO_VIEW,
                            "AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s",
                            _asset.uri);

                }
            } else {

                // Non-viewport renders are stretched over the whole view.
                final int vw = getWidth();
                final int vh = getHeight();

                _canvasBitmapRect.set(0, 0, vw, vh);
                canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);

                DpsLog.v(DpsLogCategory.FOLIO_VIEW,
                        "AssetView.onDraw() - draw to view dimensions: %s - asset: %s",
                        _canvasBitmapRect, _asset.uri);

            }

        } else {
            canvas.drawColor(Color.TRANSPARENT);
            DpsLog.v(DpsLogCategory.FOLIO_VIEW,
                    "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s", _asset.uri);
        }
    }

    /**
     * Compares two rectangles, allowing a difference of less than 3 pixels in position and size.
     *
     * @return True if the rectangles match within the threshold, false otherwise.
     */
    private boolean equalRectWithinThreshold(Rect r1, Rect r2) {

        // Each difference must be below 3 pixels: lefts of 10 and 12 match, while 10 and 13 do
        // not.
        return Math.abs(r1.left - r2.left) < 3
                && Math.abs(r1.top - r2.top) < 3
                && Math.abs(r1.width() - r2.width()) < 3
                && Math.abs(r1.height() - r2.height()) < 3;
    }

    // ********************** Overrides of: java.lang.Object ********************** //

    @Override
    public String toString() {
        // Identifies the view by its concrete class and asset URI.
        return getClass().getSimpleName() + " - " + _asset.uri;
    }

}
