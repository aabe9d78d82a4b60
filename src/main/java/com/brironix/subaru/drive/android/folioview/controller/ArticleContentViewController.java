/*
 * Builds one content item per tile, plus overlay views, and places them at page coordinates inside
 * the scroll view; that happens in the constructor and whenever updateContent sees a new tile
 * list. The lifecycle owner drives each pass in order: updateWindowSize maps every WindowLocation
 * to a tile, onLifecycleUpdateStarting sends unmapped tiles OUTSIDE, addMemoryEstimate reserves
 * memory per location, and setContentLifecycle applies the state and focus. Scroll position flows
 * both ways: onScrollChanged writes a ScrollPosition with this controller as sender, and the
 * article's change signal is handled on the UI thread, where only positions from other senders
 * move the view. _tileContents, _tileStates, _tileLocations and _tileRects are all indexed by tile
 * and are rebuilt together.
 */
package com.brironix.subaru.drive.android.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.analytics.AnalyticsFolioController;
import com.brironix.subaru.drive.android.content.ContentFactory;
import com.brironix.subaru.drive.android.content.HtmlAssetView;
import com.brironix.subaru.drive.android.content.IContent;
import com.brironix.subaru.drive.android.content.MemoryManager;
import com.brironix.subaru.drive.android.content.OnImmediateScreenChangeListener;
import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle;
import com.brironix.subaru.drive.android.content.overlays.IOverlayDataStore;
import com.brironix.subaru.drive.android.content.overlays.IOverlayView;
import com.brironix.subaru.drive.android.content.overlays.OverlayFactory;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.LayoutType;
import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.foliomodel.Tile;
import com.brironix.subaru.drive.android.folioview.view.ScrollView2D;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.model.ScrollPosition;
import com.brironix.subaru.drive.android.signal.ChangeSignalMessage;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;
import com.brironix.subaru.drive.android.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Shows the pages (tiles) of a loaded article and their overlays in a {@link ScrollView2D},
 * horizontally or vertically per the article's layout policy. It maps the {@link WindowLocation}s
 * given to the article onto its pages, drives the content lifecycle and memory estimates of those
 * pages, and keeps the article's {@link ScrollPosition} and the scroll view in step.
 */
public class ArticleContentViewController implements ScrollView2D.ScrollListener, IOverlayDataStore
{
    /**
     * How far a zoomable article can be scaled up, relative to its default scale.
     */
    private static final float MAXIMUM_ZOOM = 4f;

    /**
     * Filled by the application graph in the constructor, before any of them is used.
     */
    @Inject ViewFactory _viewFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject ContentFactory _contentFactory;
    @Inject OverlayFactory _overlayFactory;
    @Inject MemoryManager _memoryManager;
    @Inject AnalyticsFolioController _analyticsFolioController;
    @Inject ThreadUtils _threadUtils;

    private final Article _article;
    private final Context _context;
    /**
     * The scroll view's scale when no fill dimension is given.
     */
    private final float _folioScale;
    /**
     * When non-null, HTML pages are laid out at this size and other articles are scaled to fit
     * inside it.
     */
    private final Dimension _fillDimension;
    private final ScrollView2D _scrollView;
    /**
     * Keyed by overlay and guarded by its own lock; removeContent leaves it alone, so overlay data
     * survives content rebuilds.
     */
    private final Map<Overlay, Object> _overlayData = new HashMap<Overlay, Object>();

    /**
     * Zero marks the focus article; only then are pages focused, named anchors applied and
     * analytics updated.
     */
    private int _distanceFromFocus;
    private boolean _visibleToUser;
    /**
     * Cleared by removeContentAndDisableController; while false, neither article scroll changes
     * nor user scrolls are acted on.
     */
    private boolean _enabled = true;

    /**
     * Compared by identity in updateContent, so a new list instance triggers a rebuild even if its
     * tiles are equal.
     */
    private List<Tile> _tiles = null;
    private boolean _isHorizontal = true;
    private boolean _isHtml = false;
    /**
     * Equals the fill dimension for HTML with a fill size, otherwise the article dimension.
     */
    private Dimension _pageDimension = null;
    /**
     * Tile bounds in page coordinates, one per tile; empty until the first layout, which
     * onScrollChanged relies on.
     */
    private Rect[] _tileRects = new Rect[0];
    /**
     * Page size over article size per axis; both stay 1 unless HTML fills the folio view.
     */
    private float _pageScaleX = 1f;
    private float _pageScaleY = 1f;

    /**
     * Per tile: the tile content (may be null) followed by the overlay views on that tile.
     */
    private List<List<IContent>> _tileContents = new ArrayList<List<IContent>>();

    /**
     * Per tile: the lifecycle state last applied to its contents.
     */
    private IContentLifecycle.LifecycleState[] _tileStates = new IContentLifecycle.LifecycleState[0];
    /**
     * Per tile: the location last passed with its state; null when onLifecycleUpdateStarting sent
     * it OUTSIDE or before any pass.
     */
    private WindowLocation[] _tileLocations = new WindowLocation[0];

    /**
     * The tile index that each {@link WindowLocation} maps to, or -1.
     */
    private final int[] _tileAtLocation = new int[WindowLocation.values().length];

    /**
     * An anchor already taken from the article but not yet applied, because no HTML page was fully
     * ready or this was not the focus article.
     */
    private String _pendingNamedAnchor = null;

    /**
     * Posts to the UI thread because handleScrollPositionChange moves the scroll view.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedHandler =
            new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
            {
                @Override
                public void onDispatch(final ChangeSignalMessage<ScrollPosition> message)
                {
                    _threadUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            handleScrollPositionChange(message);
                        }
                    });
                }
            };

    /**
     * When an HTML page becomes ready, a pending anchor gets another chance to apply.
     */
    private final Signal.Handler<IContent> _htmlReadyHandler = new Signal.Handler<IContent>()
    {
        @Override
        public void onDispatch(IContent content)
        {
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    applyNamedAnchor();
                }
            });
        }
    };

    /**
     * Precondition: article and context are non-null; the fill dimension may be null.
     */
    ArticleContentViewController(Article article, Context context, int distanceFromFocus,
        boolean visibleToUser, float folioScale, Dimension fillDimensionOrNull)
    {
        if (article == null || context == null)
        {
            throw new IllegalArgumentException("Article and Context must not be null");
        }

        // Must run before the view factory is used a few lines below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _context = context;
        _distanceFromFocus = distanceFromFocus;
        _visibleToUser = visibleToUser;
        _folioScale = folioScale;
        _fillDimension = fillDimensionOrNull;

        // No location covers any tile until the first updateWindowSize.
        for (int i = 0; i < _tileAtLocation.length; i++)
        {
            _tileAtLocation[i] = -1;
        }

        _scrollView = _viewFactory.createScrollView(context);
        // User scrolls reach onScrollChanged through this listener.
        _scrollView.addScrollListener(this);
        // A view that is laid out for the first time (or resized) jumps to the article position,
        // since scrolls requested before layout cannot take effect.
        _scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // Moves without a size change keep the current scroll; only a new width or height
                // repeats the jump.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
                {
                    scrollToArticlePosition();
                }
            }
        });

        // Content is built before the scroll-position handler is added, so the first scroll comes
        // from the stored position rather than from a change message.
        updateContent();
        _article.getScrollPositionChangedSignal().add(_scrollPositionChangedHandler);
    }

    /**
     * (Re)builds the page and overlay content when the article's tiles changed or the content was
     * removed.
     */
    public void updateContent()
    {
        // Returns without work when there are no tiles, or when the same list instance is already
        // shown; an earlier removeContent empties _tileContents, so the same list is rebuilt after
        // that.
        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(_article);
        if (tiles == null || (tiles == _tiles && !_tileContents.isEmpty()))
        {
            return;
        }

        // Ends the lifecycle of the old content and resets the per-tile arrays before anything new
        // is created.
        removeContent();
        _tiles = tiles;
        _isHorizontal = _folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL;
        _isHtml = _folioViewUtils.isCurrentArticleHTML(_article);
        // Needs _tiles and _isHtml set first; it fills _tileRects, which the loop below uses to
        // place each page.
        layoutScrollView();

        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Creating content of article %s (%d tiles)",
            _article.getId(), tiles.size());

        Orientation orientation = _folioViewUtils.getArticleOrientation(_article);
        List<IOverlayView> overlayViews = new ArrayList<IOverlayView>();
        List<Rect> overlayFrames = new ArrayList<Rect>();
        int count = tiles.size();
        // New tiles start OUTSIDE with a null location, so a first OUTSIDE from
        // onLifecycleUpdateStarting is skipped by applyLifecycle.
        _tileStates = new IContentLifecycle.LifecycleState[count];
        _tileLocations = new WindowLocation[count];
        for (int i = 0; i < count; i++)
        {
            Tile tile = tiles.get(i);
            List<IContent> contents = new ArrayList<IContent>();
            // A null content is still stored at index 0, which keeps slot 0 the tile's own content
            // for every reader of get(0).
            IContent content = _contentFactory.contentForTile(_article, tile, _context);
            contents.add(content);
            if (content != null)
            {
                addContentView(content.getView(), _tileRects[i]);
                if (content instanceof HtmlAssetView)
                {
                    // Only HTML pages report readiness for named anchors.
                    content.getLifecycleDelegate().addReadyToDisplayHandler(_htmlReadyHandler);
                }
            }
            for (Overlay overlay : tile.overlays)
            {
                // An overlay with no bounds in the current orientation gets no view and is not
                // added to the tile's contents.
                Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, orientation);
                IOverlayView overlayView = bounds == null ? null
                    : _overlayFactory.contentForOverlay(_context, _article, overlay, this, orientation);
                if (overlayView != null)
                {
                    contents.add(overlayView);
                    overlayViews.add(overlayView);
                    // Frames are converted with the same page scale as the tiles, so overlays stay
                    // aligned when HTML fills the view.
                    overlayFrames.add(toPageRect(bounds));
                }
            }
            _tileContents.add(contents);
            _tileStates[i] = IContentLifecycle.LifecycleState.OUTSIDE;
        }

        // Overlays go on top of every page; their bounds are in article coordinates.
        for (int i = 0; i < overlayViews.size(); i++)
        {
            addContentView(overlayViews.get(i).getView(), overlayFrames.get(i));
        }

        // May run before layout; the layout-change listener repeats it once the view has a size.
        scrollToArticlePosition();
    }

    /**
     * Sizes the scrollable content and sets snapping and scaling per the article's layout.
     */
    private void layoutScrollView()
    {
        Dimension articleDimension = _folioViewUtils.getCurrentArticleDimensions(_article);
        boolean fillsPage = _fillDimension != null && _isHtml;
        // Example: an HTML article of 1024x768 with a fill size of 1280x800 gets pages of
        // 1280x800, so _pageScaleX is 1.25 and _pageScaleY is about 1.042.
        _pageDimension = fillsPage ? _fillDimension : articleDimension;
        _pageScaleX = (float) _pageDimension.width / articleDimension.width;
        _pageScaleY = (float) _pageDimension.height / articleDimension.height;

        // The farthest right edge (horizontal) or bottom edge (vertical) of any tile, in page
        // coordinates.
        int extent = 0;
        _tileRects = new Rect[_tiles.size()];
        for (int i = 0; i < _tileRects.length; i++)
        {
            _tileRects[i] = toPageRect(_tiles.get(i).bounds);
            extent = Math.max(extent, _isHorizontal ? _tileRects[i].right : _tileRects[i].bottom);
        }

        // No fill size uses the folio scale; HTML that fills already has page size, so 1;
        // otherwise fit inside the fill size, e.g. 1024x768 in 1280x800 gives min(1.25, 1.042) =
        // 1.042.
        float scale = _fillDimension == null ? _folioScale
            : fillsPage ? 1f : Math.min((float) _fillDimension.width / articleDimension.width,
                (float) _fillDimension.height / articleDimension.height);
        boolean zoomable = !_isHtml && _article.isZoomingEnabled();

        // The default scale covers the scaled size of one page.
        _scrollView.setScalingFactor(scale, scale, new Rect(0, 0,
            Math.round(scale * _pageDimension.width), Math.round(scale * _pageDimension.height)), true);
        // Zoom runs from 1 to MAXIMUM_ZOOM relative to the default scale, and only for zoomable
        // articles.
        _scrollView.setScalingLimits(1f, 1f, zoomable ? MAXIMUM_ZOOM : 1f, true);
        _scrollView.setScalingEnabled(zoomable);
        _scrollView.setDoubletapEnabled(zoomable);

        // Example: five 1024-wide tiles give an extent of 5120, so 5.0 pages across and one page
        // high.
        if (_isHorizontal)
        {
            _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY,
                _pageDimension.width, (float) extent / _pageDimension.width, _pageDimension.height, 1f);
        }
        else
        {
            // Smooth scrolling turns off snapping; otherwise vertical articles snap per page.
            _scrollView.setDimensionsOfScrollableContent(
                _folioViewUtils.isCurrentArticleSmoothscrolling(_article)
                    ? ScrollView2D.SnappingType.NONE : ScrollView2D.SnappingType.VERTICAL_ONLY,
                _pageDimension.width, 1f, _pageDimension.height, (float) extent / _pageDimension.height);
        }
    }

    /**
     * Article coordinates to page coordinates, which differ only when HTML fills the folio view.
     */
    private Rect toPageRect(Rect bounds)
    {
        // Each edge is rounded on its own, so neighbouring tiles share their rounded edges without
        // gaps.
        return new Rect(Math.round(bounds.left * _pageScaleX), Math.round(bounds.top * _pageScaleY),
            Math.round(bounds.right * _pageScaleX), Math.round(bounds.bottom * _pageScaleY));
    }

    private void addContentView(View view, Rect frame)
    {
        // Positions the view absolutely through margins within the scroll view.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(frame.width(), frame.height());
        params.leftMargin = frame.left;
        params.topMargin = frame.top;
        _scrollView.addView(view, params);
    }

    /**
     * Sends all content to EXIT_FAR and drops it, keeping the overlay data store.
     */
    private void removeContent()
    {
        for (List<IContent> contents : _tileContents)
        {
            for (IContent content : contents)
            {
                if (content != null)
                {
                    IContentLifecycle delegate = content.getLifecycleDelegate();
                    // Focused content is unfocused before it exits, matching the order
                    // applyLifecycle uses for OUTSIDE.
                    if (delegate.isFocused())
                    {
                        delegate.onUnfocus();
                    }
                    delegate.onExitFar();
                    View view = content.getView();
                    // Detaches each view from whatever parent holds it.
                    if (view.getParent() instanceof ViewGroup)
                    {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                }
            }
        }
        // Fresh containers replace the old ones; the overlay data store is not touched.
        _tileContents = new ArrayList<List<IContent>>();
        _tileStates = new IContentLifecycle.LifecycleState[0];
        _tileLocations = new WindowLocation[0];
        for (int i = 0; i < _tileAtLocation.length; i++)
        {
            _tileAtLocation[i] = -1;
        }
    }

    public View getView()
    {
        return _scrollView;
    }

    /**
     * After this, article scroll changes are ignored and user scrolls are not written back until
     * enableController.
     */
    public void removeContentAndDisableController()
    {
        _enabled = false;
        _article.getScrollPositionChangedSignal().remove(_scrollPositionChangedHandler);
        removeContent();
    }

    /**
     * Subscribes again only when disabled, so the handler is never added twice; updateContent
     * rebuilds content that was removed.
     */
    public void enableController()
    {
        if (!_enabled)
        {
            _enabled = true;
            _article.getScrollPositionChangedSignal().add(_scrollPositionChangedHandler);
        }
        updateContent();
        scrollToArticlePosition();
    }

    /**
     * Moving to distance 0 applies a pending anchor; any other distance unfocuses every page.
     */
    public void setDistanceFromFocusArticle(int distance, boolean visibleToUser)
    {
        _distanceFromFocus = distance;
        _visibleToUser = visibleToUser;

        if (distance == 0)
        {
            applyNamedAnchor();
        }
        else
        {
            for (List<IContent> contents : _tileContents)
            {
                setFocused(contents, false);
            }
        }
    }

    /**
     * Tells the pages that are on screen right now (or no longer) before the lifecycle windows
     * catch up, so their backgrounds can show at once.
     */
    public void setImmediateVisibility(boolean isVisible)
    {
        // Only each tile's own content at index 0 is told; exit goes to all of them, enter only to
        // tiles between the position's first and last index.
        _visibleToUser = isVisible;
        ScrollPosition position = _article.getScrollPosition();
        for (int i = 0; i < _tileContents.size(); i++)
        {
            IContent content = _tileContents.get(i).get(0);
            if (content instanceof OnImmediateScreenChangeListener)
            {
                if (!isVisible)
                {
                    ((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
                }
                else if (i >= position.getFirstIndex() && i <= position.getLastIndex())
                {
                    ((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
                }
            }
        }
    }

    /**
     * Pages that are outside the windows set by {@link #updateWindowSize} go OUTSIDE before the
     * new states are applied, freeing their memory first.
     */
    public void onLifecycleUpdateStarting()
    {
        // Runs before a pass; tiles no location covers get OUTSIDE with a null location.
        for (int i = 0; i < _tileContents.size(); i++)
        {
            if (!isTileInWindow(i))
            {
                applyLifecycle(i, null, IContentLifecycle.LifecycleState.OUTSIDE);
            }
        }
    }

    /**
     * Narrows the window to the pages of this article around its focus page and records which
     * page each remaining location covers.
     */
    public void updateWindowSize(WindowSize windowSize)
    {
        int count = _tileContents.size();
        // Clamps the focus page into range; with no tiles, min gives -1 and max gives 0, so
        // position is 0 and the range is 0 to -1.
        int position = Math.max(0, Math.min(_article.getScrollPosition().getFocusIndex(), count - 1));
        int[] ranges = new int[2];
        // Without a center location, every location is disabled for this article.
        WindowLocation center = windowSize.getCenterLocation();
        if (center == null)
        {
            windowSize.setLocationsToDisabled();
        }
        else if (_isHorizontal)
        {
            windowSize.unconsumeAroundHorizontalSlice(ranges, position, 0, count - 1);
        }
        else
        {
            windowSize.unconsumeAroundVerticalSlice(ranges, position, 0, count - 1);
        }

        boolean anyLocation = false;
        for (WindowLocation location : WindowLocation.values())
        {
            int tile = -1;
            if (windowSize.get(location))
            {
                if (_isHorizontal)
                {
                    // Locations are placed by their distance from IN_VIEW relative to the center;
                    // e.g. focus page 3, center distance 0 and a location at distance 1 map to
                    // tile 4.
                    tile = position - center.getDistanceFromInView() + location.getDistanceFromInView();
                }
                else
                {
                    // Vertically, only an IN_VIEW center spreads locations over neighbouring
                    // pages; any other center maps every enabled location to the focus page.
                    tile = center == WindowLocation.IN_VIEW
                        ? position + location.getDistanceFromInView() : position;
                }
                // Locations that fall before the first or past the last tile cover nothing.
                if (tile < 0 || tile >= count)
                {
                    tile = -1;
                }
            }
            _tileAtLocation[location.ordinal()] = tile;
            anyLocation |= tile >= 0;
        }

        // Without any location no lifecycle calls follow in this pass.
        if (!anyLocation)
        {
            onLifecycleUpdateStarting();
        }
    }

    /**
     * Reserves memory for the page at the location in the state the location asks for. When it
     * does not fit, this location's reservations are taken back and false is returned.
     */
    public boolean addMemoryEstimate(WindowLocation location)
    {
        // An unmapped location needs no memory and always succeeds.
        int tile = _tileAtLocation[location.ordinal()];
        if (tile < 0)
        {
            return true;
        }

        IContentLifecycle.LifecycleState state = location.getLifecycleState();
        // Collects each content before it is tried, so the rollback also covers the one that
        // failed.
        List<IContent> added = new ArrayList<IContent>();
        for (IContent content : _tileContents.get(tile))
        {
            if (content != null)
            {
                added.add(content);
                if (!_memoryManager.addContent(content, location, state))
                {
                    for (IContent reserved : added)
                    {
                        _memoryManager.removeContent(reserved, location, state);
                    }
                    return false;
                }
            }
        }
        return true;
    }

    public void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state)
    {
        int tile = _tileAtLocation[location.ordinal()];
        if (tile < 0)
        {
            return;
        }

        applyLifecycle(tile, location, state);

        // Focus goes only to the IN_VIEW page in IN_VIEW state, and only in the focus article.
        boolean focused = location == WindowLocation.IN_VIEW
            && state == IContentLifecycle.LifecycleState.IN_VIEW && _distanceFromFocus == 0;
        setFocused(_tileContents.get(tile), focused);
        if (focused)
        {
            applyNamedAnchor();
            // Reports the tile's own content, not its overlays.
            _analyticsFolioController.updateAnalyticsContentInformation(_article, _isHtml,
                _tileContents.get(tile).get(0));
        }
    }

    public void setContentScaleToDefault()
    {
        _scrollView.setScaleToDefault();
    }

    /**
     * Linear scan over all location slots.
     */
    private boolean isTileInWindow(int tile)
    {
        for (int t : _tileAtLocation)
        {
            if (t == tile)
            {
                return true;
            }
        }
        return false;
    }

    private void applyLifecycle(int tile, WindowLocation location, IContentLifecycle.LifecycleState state)
    {
        // The same state at the same location is skipped, so delegates are not called twice.
        if (_tileStates[tile] == state && _tileLocations[tile] == location)
        {
            return;
        }
        _tileStates[tile] = state;
        _tileLocations[tile] = location;
        // Pages leaving all windows lose focus before their lifecycle drops.
        if (state == IContentLifecycle.LifecycleState.OUTSIDE)
        {
            setFocused(_tileContents.get(tile), false);
        }

        for (IContent content : _tileContents.get(tile))
        {
            if (content == null)
            {
                continue;
            }
            IContentLifecycle delegate = content.getLifecycleDelegate();
            switch (state)
            {
                case IN_VIEW:
                    delegate.onInView();
                    break;
                case NEAR:
                    // NEAR and FAR only come from setContentLifecycle, so location is non-null
                    // here; only OUTSIDE is applied with a null location.
                    delegate.onNear(location.getSubPriorityWithinWindow(), location);
                    break;
                case FAR:
                    delegate.onFar(location.getSubPriorityWithinWindow(), location);
                    break;
                case OUTSIDE:
                    delegate.onOutside();
                    break;
                case EXIT_FAR:
                    delegate.onExitFar();
                    break;
            }
        }
    }

    /**
     * Calls the delegate only when its focus differs from the wanted one.
     */
    private static void setFocused(List<IContent> contents, boolean focused)
    {
        for (IContent content : contents)
        {
            if (content != null && content.getLifecycleDelegate().isFocused() != focused)
            {
                if (focused)
                {
                    content.getLifecycleDelegate().onFocus();
                }
                else
                {
                    content.getLifecycleDelegate().onUnfocus();
                }
            }
        }
    }

    /**
     * Moves a loaded HTML page to the anchor that navigation set on the article, once the page is
     * ready.
     */
    private void applyNamedAnchor()
    {
        // The anchor is consumed from the article at once and then held here until it can be
        // applied.
        String anchor = _article.getAndResetNamedAnchor();
        if (anchor != null)
        {
            _pendingNamedAnchor = anchor;
        }
        // Non-focus articles keep the anchor pending.
        if (_pendingNamedAnchor == null || _distanceFromFocus != 0)
        {
            return;
        }

        // The first HTML page whose ready state is FULL gets the anchor; if none is ready, it
        // stays pending for the ready handler.
        for (List<IContent> contents : _tileContents)
        {
            IContent content = contents.get(0);
            if (content instanceof HtmlAssetView && content.getLifecycleDelegate().getReadyState()
                == IContentLifecycle.ReadyState.FULL)
            {
                ((HtmlAssetView) content).navToNamedAnchor(_pendingNamedAnchor);
                _pendingNamedAnchor = null;
                return;
            }
        }
    }

    private void handleScrollPositionChange(ChangeSignalMessage<ScrollPosition> message)
    {
        if (!_enabled)
        {
            return;
        }

        ScrollPosition oldPosition = message.getOldValue();
        ScrollPosition newPosition = message.getNewValue();
        // A forced reset also drops zoom and invalidates the lifecycle windows, even if the focus
        // page is unchanged.
        boolean reset = newPosition.getOptions()
            == ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE;

        // Positions this controller wrote in onScrollChanged are not scrolled back into the view,
        // which would fight the user's scroll.
        if (message.getSender() != this)
        {
            if (reset)
            {
                _scrollView.setScaleToDefault();
            }
            // Stops a running fling or snap so it does not override the jump that follows.
            _scrollView.finishAnimation();
            scrollToArticlePosition();
        }

        // A new focus page of the focus article changes which page each window covers.
        if (reset || (_distanceFromFocus == 0
            && (oldPosition == null || oldPosition.getFocusIndex() != newPosition.getFocusIndex())))
        {
            _memoryManager.onLifecycleWindowsInvalidated();
        }

        // An out-of-range focus index reports null content.
        if (_distanceFromFocus == 0)
        {
            int focus = newPosition.getFocusIndex();
            IContent content = focus >= 0 && focus < _tileContents.size()
                ? _tileContents.get(focus).get(0) : null;
            _analyticsFolioController.updateAnalyticsContentInformation(_article, _isHtml, content);
        }
    }

    private void scrollToArticlePosition()
    {
        // Negative offsets are clamped to 0; the offset applies along the layout axis only.
        int offset = Math.max(0, _article.getScrollPosition().getOffset());
        if (_isHorizontal)
        {
            _scrollView.scrollToScaledPosition(offset, 0);
        }
        else
        {
            _scrollView.scrollToScaledPosition(0, offset);
        }
    }

    /**
     * Writes user scrolls back to the article; the pages are worked out from the tile bounds.
     */
    @Override
    public void onScrollChanged(View view, int l, int t, int oldl, int oldt)
    {
        // Scrolls before layout, or of removed content, do not reflect the reader's position.
        if (!_enabled || _tileRects.length == 0 || _scrollView.getWidth() == 0)
        {
            return;
        }

        // Example: width 1024 gives slack 2; at offset 2047 first is tileIndexAt(2049) = 2 and
        // last is tileIndexAt(3068) = 2, so the one-pixel sliver of tile 1 is ignored.
        int offset = _isHorizontal ? l : t;
        int length = _isHorizontal ? _pageDimension.width : _pageDimension.height;
        // A sliver of a page (the view's size is rounded to whole pixels) does not count as shown.
        int slack = Math.max(1, length / 500);
        int first = tileIndexAt(offset + slack);
        int last = tileIndexAt(offset + length - 1 - slack);

        // As for the folio, the focus only moves once both edges have left the focus page.
        int focus = _article.getScrollPosition().getFocusIndex();
        // Example: focus 2, scrolling forward to first 3 and last 3 moves focus to 3; first 2 and
        // last 3 keep it at 2.
        if (first >= focus && last > focus)
        {
            focus = first;
        }
        else if (first < focus && last <= focus)
        {
            focus = last;
        }

        // Tagged with this controller as sender, so handleScrollPositionChange does not scroll the
        // view again.
        _article.setScrollPosition(new ScrollPosition(offset, first, last, focus), this, false);
    }

    private int tileIndexAt(int position)
    {
        // Returns the first tile whose far edge lies past the position; positions beyond every
        // tile map to the last one.
        for (int i = 0; i < _tileRects.length; i++)
        {
            int end = _isHorizontal ? _tileRects[i].right : _tileRects[i].bottom;
            if (position < end)
            {
                return i;
            }
        }
        return _tileRects.length - 1;
    }

    @Override
    public void storeDataForOverlay(Overlay overlay, Object data)
    {
        // Both store and retrieve lock the map, so they never run into each other.
        synchronized (_overlayData)
        {
            _overlayData.put(overlay, data);
        }
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay)
    {
        synchronized (_overlayData)
        {
            return _overlayData.get(overlay);
        }
    }
}
