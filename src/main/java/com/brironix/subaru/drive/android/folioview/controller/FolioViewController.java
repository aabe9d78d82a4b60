package com.brironix.subaru.drive.android.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.analytics.AnalyticsFolioController;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.content.MediaPlaybackManager;
import com.brironix.subaru.drive.android.content.MemoryManager;
import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.LayoutType;
import com.brironix.subaru.drive.android.folioview.FolioActivity;
import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.folioview.toc.TocListView;
import com.brironix.subaru.drive.android.folioview.view.FolioDrawerLayout;
import com.brironix.subaru.drive.android.folioview.view.FolioView;
import com.brironix.subaru.drive.android.folioview.view.ScrollView2D;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.ScrollPosition;
import com.brironix.subaru.drive.android.signal.ChangeSignalMessage;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.collection.SignalingArrayList;
import com.brironix.subaru.drive.android.utils.ActivityLifecycleService;
import com.brironix.subaru.drive.android.utils.CollectionUtils;
import com.brironix.subaru.drive.android.utils.DpsIterator;
import com.brironix.subaru.drive.android.utils.concurrent.CalledFromWrongThreadException;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;
import com.brironix.subaru.drive.android.utils.factories.ViewFactory;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * A controller to handle the instantiation, configuration, and positioning of contained
 * {@link ArticleViewController}s.
 */
public class FolioViewController implements ScrollView2D.ScrollListener
{
    /**
     * The number of {@link WindowLocation} entries.
     */
    private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;

    @Inject
    ViewFactory _viewFactory;

    @Inject
    ViewControllerFactory _controllerFactory;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    NavigationController _navController;

    @Inject
    AnalyticsFolioController _analyticsFolioController;

    @Inject
    ActivityLifecycleService _activityLifecycleService;

    @Inject
    MemoryManager _memoryManager;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    FolioViewModel _folioViewModel;

    @Inject
    MediaPlaybackManager _mediaManager;

    /**
     * The current folio.
     */
    private Folio _folio = null;

    /**
     * A set of indices of the last set of visible article controllers.
     */
    private HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();

    /**
     * The context passed to this controller.
     */
    private Context _context = null;

    /**
     * The scroll view.
     */
    private ScrollView2D _scrollView = null;

    /**
     * The current folio scale.
     */
    private float _folioScale = 1.0f;

    /**
     * True if the lifecycle windows need to update after the current update completes. This is
     * intended only if the lifecycle windows need an update during a memory pass.
     */
    private boolean _needsLifecycleWindowUpdate = false;

    /**
     * True if the activity has paused, and false otherwise.
     */
    private boolean _activityPaused = false;

    /**
     * Set if the scroll position change occurred after we got the pause message but before we
     * resumed again.
     */
    private ChangeSignalMessage<ScrollPosition> _scrollChangeWhilePaused = null;

    /**
     * The remaining window size used/modified during a single update.
     */
    private final WindowSize _remainingWindowSize = new WindowSize();

    /**
     * A reference to the {@link ArticleViewController} stored at a {@link WindowLocation}. This is
     * used during an update.
     */
    private final ArticleViewController[] _controllerAtWindowLocation =
    		new ArticleViewController[WINDOW_LOCATION_LENGTH];

    /**
     * A handler for repositioning article views.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler =
        new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
        {
            @Override
            public void onDispatch(ChangeSignalMessage<ScrollPosition> message)
            {
                handleScrollPositionChange(message);
            }
        };

    /**
     * A handler for tracking when the activity pauses so we can queue up scroll position changes
     * until we come back again.
     */
    private final Signal.Handler<Activity> _activityPausedHandler =
            new Signal.Handler<Activity>()
            {
                @Override
                public void onDispatch(Activity message)
                {
                    // Pause and resume are only tracked while a folio is set, because onDestroy
                    // clears _folio.
                    if (message instanceof FolioActivity && _folio != null)
                    {
                        _activityPaused = true;
                    }
                }
            };

    /**
     * A handler to respond after the activity resumes, applying any scroll position change that
     * was queued while paused.
     */
    private final Signal.Handler<Activity> _activityPostResumeHandler =
            new Signal.Handler<Activity>()
            {
                @Override
                public void onDispatch(Activity message)
                {
                    if (message instanceof FolioActivity && _folio != null)
                    {
                        _activityPaused = false;

                        if (_scrollChangeWhilePaused != null)
                        {
                            handleScrollPositionChange(_scrollChangeWhilePaused);
                            _scrollChangeWhilePaused = null;
                        }
                    }
                }
            };

    /**
     * A handler for removing listeners when the folio is destroyed.
     */
    private final Signal.Handler<Activity> _activityDestroyedHandler =
            new Signal.Handler<Activity>()
            {
                @Override
                public void onDispatch(Activity message)
                {
                    if (message instanceof FolioActivity)
                    {
                        _activityLifecycleService.getActivityPausedSignal()
                            .remove(_activityPausedHandler);
                        _activityLifecycleService.getActivityDestroyedSignal()
                            .remove(_activityDestroyedHandler);
                        _activityLifecycleService.getActivityPostResumedSignal()
                            .remove(_activityPostResumeHandler);
                        _memoryManager.getInvalidateReservedMemorySignal()
                            .remove(_updateContentLifecycleHandler);
                    }
                }
            };

    /**
     * An handler to manage the content lifecycle state of any loaded {@link ArticleViewController}
     * instances.
     */
    private final Signal.Handler<Void> _updateContentLifecycleHandler =
            new Signal.Handler<Void>()
            {
                @Override
                public void onDispatch(Void message)
                {
                    // Handlers are removed when the activity is destroyed, but _folio may already
                    // be null if onDestroy ran first.
                    if (_folio != null)
                    {
                        updateContentLifecycleWindows(_folio.getScrollPosition());
                    }
                }
            };

    /**
     * the root view for this controller.
     */
    private final FolioDrawerLayout _drawerLayout;

    /**
     * The TOC list.
     */
    private final TocListView _tocView;

    /**
     * The view everything splits out of.
     */
    private final FolioView _folioView;

    /**
     * If true, HTML articles are scaled to fill the folio view.
     */
    private final boolean _scaleHtmlArticlesToFill;

    /**
     * The current dimension to fill the screen.
     */
    private Dimension _scaleHtmlArticlesToFillDimension;

    /**
     * A sparse array of all loaded article view controllers for fast lookups. The controllers in
     * it are disabled when this controller is destroyed.
     */
    private final SparseArray<ArticleViewController> _loadedArticleControllers;

    /**
     * A sparse array of all unloaded {@link ArticleViewController} instances, for fast lookups.
     * This includes any {@link ArticleViewController}s that have been disabled.
     */
    private final SparseArray<ArticleViewController> _unloadedArticleControllers;

    /**
     * Initializes a new {@link FolioViewController}.
     * @param folio The current folio.
     * @param context The context.
     */
    FolioViewController(Folio folio, Context context)
    {
        // Validate parameters.
        if (folio == null)
        {
            throw new IllegalArgumentException("Folio must not be null.");
        }

        if (context == null)
        {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // Inject this object.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Store properties.
        _context = context;
        _folio = folio;

        // This must come after injection, since it reads _settingsService.
        _scaleHtmlArticlesToFill = getScaleHtmlArticlesToFill();

        // Initialize the sparse arrays for article controller caches.
        _loadedArticleControllers = new SparseArray<ArticleViewController>();
        _unloadedArticleControllers = new SparseArray<ArticleViewController>();

        // Create the view.
        _drawerLayout = _viewFactory.createFolioView(_context);
        _tocView = (TocListView) _drawerLayout.findViewById(R.id.folioview_tocdrawer);
        _folioView = (FolioView)_drawerLayout.findViewById(R.id.folioView);
        _folioView.setOnSizeChangedListener(new FolioView.OnSizeChangedListener()
        {
            @Override
            public void onSizeChanged(int newWidth, int newHeight)
            {
                initializeViews(newWidth, newHeight);
            }
        });

        _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
    }

    /**
     * Initializes the views and registers for the activity change signals. Should only be called
     * once, when the {@link FolioView} has been measured.
     * @param width The width of the {@link FolioView}.
     * @param height The height of the {@link FolioView}.
     */
    private void initializeViews(int width, int height)
    {
        // Make sure views only get initialized once. In the event of a "rotation yuck," don't break
        // everything -- just keep the views the same.
        if (_scrollView == null)
        {
            // Initialize the required fields.
            _scrollView = _viewFactory.createScrollView(_context);
            _scrollView.addScrollListener(this);
            _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
            _scrollView.setScalingEnabled(false);
            _scrollView.setDoubletapEnabled(false);

            // Insert the scroll view into the view hierarchy and layout correctly.
            _folioView.addView(_scrollView, 0);

            // Now layout everything else.
            layoutFolioScrollView(width, height);

            // Now set where to be based on the scroll position.
            if (_folio.getScrollPosition().equals(ScrollPosition.BEGINNING))
            {
                if (_folio.isRightBinding())
                {
                    Article lastArticle =
                        _folio.getArticles().get(_folio.getArticles().size() - 1);
                    _navController.setFolioPosition(lastArticle);
                }
                else
                {
                    _navController.setFolioPosition(_folio.getArticles().get(0));
                }
            }
            else
            {
                scrollToCurrentPosition();
            }

            // Now just listen for activity change signals.
            _activityLifecycleService.getActivityPausedSignal()
                .add(_activityPausedHandler);
            _activityLifecycleService.getActivityDestroyedSignal()
                .add(_activityDestroyedHandler);
            _activityLifecycleService.getActivityPostResumedSignal()
                .add(_activityPostResumeHandler);
            _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);

            // Update the layouts now. This will be safe to call since at this point, all listeners
            // should be registered.
            _memoryManager.onLifecycleWindowsInvalidated();
        }
        else
        {
            DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Rotation yuck: Reinitializing " +
                    "FolioViewController. This isn't officially supported and may cause problems.");
        }
    }

    /**
     * Handles scrolling position changes at the {@link Folio} model level.
     * @param message The message from the position change signal.
     */
    private void handleScrollPositionChange(ChangeSignalMessage<ScrollPosition> message)
    {
        // Changes that arrive while paused are coalesced, keeping only the latest one. The
        // post-resume handler replays it.
        if (_activityPaused)
        {
            _scrollChangeWhilePaused = message;
        }
        else
        {
            ScrollPosition oldPosition = message.getOldValue();
            ScrollPosition newPosition = message.getNewValue();

            // Check if any visibilities have changed first because those changes should be made
            // ASAP
            if (oldPosition.getFirstIndex() != newPosition.getFirstIndex()
                || oldPosition.getLastIndex() != newPosition.getLastIndex())
            {
                handleImmediateVisibilityChange(newPosition);
            }

            // Check for a focus article scrolling position.
            if (oldPosition.getFocusIndex() != newPosition.getFocusIndex())
            {
                _mediaManager.onFocusArticleChanged();
                _memoryManager.onLifecycleWindowsInvalidated();
            }

            // Only scroll if the change originated from someplace other than this controller.
            if (message.getSender() != this)
            {
                _scrollView.finishAnimation();
                scrollToCurrentPosition();
            }
        }
    }

    /**
     * Sizes the folio scroll view relative to the size of the {@link FolioView}.
     * @param width The width of the ancestor.
     * @param height The height of the ancestor.
     */
    private void layoutFolioScrollView(int width, int height)
    {
        // Calculate the proper dimensions to use based on the folio scale settings. If
        // ScaleHtmlArticlesToFill is true, the scale of the entire articles needs to match
        // (width,height), so we desired (x,y) = (width,height) here. Otherwise, we can
        // constrain by looking at the current fixed layout dimensions. After that, if the
        // ScaleHtmlArticlesToFill setting is false, then:
        // If the desired (x,y) is smaller than the fixed layout, scale it so that it's an
        // appropriate ratio to the fixed layout. If the (x,y) is larger than the fixed
        // layout, scale it by the smallest scale factor to bring the folio within the
        // bounds of the screen.
        // Otherwise:
        // The scale factor should always change so that it's an appropriate ratio to
        // the fixed layout.
        Dimension fixedLayoutDimension;
        if (_scaleHtmlArticlesToFill)
        {
            _scaleHtmlArticlesToFillDimension = new Dimension(width, height);
            _folio.setScaleHtmlArticlesToFillDimension(_scaleHtmlArticlesToFillDimension);
            fixedLayoutDimension = _scaleHtmlArticlesToFillDimension;
        }
        else
        {
            fixedLayoutDimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
        }

        int layoutWidth = fixedLayoutDimension.width;
        int layoutHeight = fixedLayoutDimension.height;
        float scaleUpFoliosMaximum = getScaleUpFoliosMaximum();
        // A zero width or height in the layout dimension would make these ratios infinite or NaN.
        float widthScale = (float)width / fixedLayoutDimension.width;
        float heightScale = (float)height / fixedLayoutDimension.height;

        _folioScale = _scaleHtmlArticlesToFill
            ? 1f
            : Math.min(
            		Math.min(widthScale, heightScale), scaleUpFoliosMaximum);

        // Update the model with the current scale factor.
        _folioViewModel.setCurrentFolioAnchorScale(_folioScale);

        // Constrain the scroll view to the given size.
        int displayWidth  = Math.round(_folioScale * fixedLayoutDimension.width);
        int displayHeight = Math.round(_folioScale * fixedLayoutDimension.height);
        _scrollView.setScalingFactor(_folioScale, _folioScale,
        		new Rect(0, 0, displayWidth, displayHeight), true);

        // Center the scroll view within its parent.
        FrameLayout.LayoutParams params =
        		new FrameLayout.LayoutParams(displayWidth, displayHeight, Gravity.CENTER);

        // Layout the desired width and height for the scroll view.
        _scrollView.setLayoutParams(params);

        // Lets also set the bounds for horizontal scrolling if we need to. If horizontal scroll
        // snapping is enabled, then we need to set the dimension of the chunks. In this case, they
        // will be the width and height of a single layout. Since the chunks will be spaced out by
        // width*chunkIndex, so the # chunks is just the number of articles in the folio.
        int numChunks = _folio.getArticles().size();
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY,
        		fixedLayoutDimension.width, numChunks, fixedLayoutDimension.height, 1f);
    }

    /**
     * Gets the current ScaleHtmlArticlesToFill settings.
     * @return The current ScaleHtmlArticlesToFill settings.
     */
    private boolean getScaleHtmlArticlesToFill()
    {
        Boolean scaleHtmlArticlesToFill =
                _settingsService.getBoolean("ScaleHtmlArticlesToFill");
        // A missing setting counts as false.
        return scaleHtmlArticlesToFill != null && scaleHtmlArticlesToFill;
    }

    /**
     * Gets the current ScaleUpFoliosMaximum setting.
     * @return The maximum value for ScaleUpFoliosMaximum, default is 1 if no setting specified
     */
    private float getScaleUpFoliosMaximum()
    {
    	Float maximumScaleUp =
    		_settingsService.getFloat("ScaleUpFoliosMaximum");
    	
    	// A missing setting counts as 1. Values below 1 are raised to 1, so the fit never shrinks
    	// the folio below the smaller axis ratio because of this setting.
    	float scale =
    		null == maximumScaleUp ? 1.0f : maximumScaleUp;
        	// ignore settings less than 1.0
    	return Math.max(scale, 1.0f);
    }
    
    /**
     * Update and schedule the article's backgrounds and foregrounds load/unload.
     * @param newPosition The scroll position.
     */
    private void updateContentLifecycleWindows(ScrollPosition newPosition)
    {
        // First check to see if we are on the UI thread.
        if (!_threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
        }

        // A request that arrives while a memory pass is running, including a re-entrant one from
        // this method's own callbacks, is deferred. It is then replayed once at the end of the
        // current pass against the latest scroll position.
        if (_memoryManager.isMemoryPassActive())
        {
            _needsLifecycleWindowUpdate = true;
            return;
        }

        // Start a memory pass.
        _memoryManager.startMemoryPass();

        // Reset the remaining window size to its initial values and clear the controller
        // collection that we have in the WindowLocation mapping.
        _remainingWindowSize.setLocationsToInitialValues();
        for (int i = 0; i < _controllerAtWindowLocation.length; i++)
        {
        	_controllerAtWindowLocation[i] = null;
        }

        // Store a copy of the current content locations so they can be find later.
        Set<ArticleViewController> allPossibleDisabledControllers =
            CollectionUtils.sparseArrayToSet(_loadedArticleControllers);

        // the set of controllers set with window(s) - protected on UI thread
        Set<ArticleViewController> allPossibleEnabledControllers = new HashSet<ArticleViewController>();

        // Iterate through all articles from the focus model. Any articles that should have
        // available window locations will be enabled and assigned to windows as necessary.
        SignalingArrayList<Article> allArticles = _folio.getArticles();
        int focusArticleIndex = newPosition.getFocusIndex();
        // The walk starts at the focus article, then alternates outward, taking the higher index
        // first. The min and max indices track how far the walk has reached on each side.
        DpsIterator<Article> iterator = new DpsIterator<Article>(allArticles, focusArticleIndex,
        		DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST,	false);
        	// start with the focus article, then spiral out to the right(s), then to the left(s)

        int maximumMemoryIndex = focusArticleIndex;
        int minimumMemoryIndex = focusArticleIndex;
        while (iterator.hasNext())
        {
        	int index = iterator.getIndexOfNextItem();
        	if (index > focusArticleIndex)
        	{
        		maximumMemoryIndex = index;
        	}
        	else if (index < focusArticleIndex)
        	{
        		minimumMemoryIndex = index;
        	}

        	Article article = iterator.next();
        	// Articles on a side whose window locations are already used up are skipped rather
        	// than ending the loop, because the other side may still have free locations.
        	if (index > focusArticleIndex &&
                	!_remainingWindowSize.containsEnabledRightSideWindowLocation())
        	{
        		// don't bother adding a right-side controller if there's no chunks to fill - this
        		// can happen when moving forward in the folio and the left side has more chunks
        		// available then the right and the back is maxed out
        		continue;
        	}

        	if (index < focusArticleIndex &&
                	!_remainingWindowSize.containsEnabledLeftSideWindowLocation())
        	{
        		// don't bother adding a left-side controller if there's no chunks to fill - this
        		// can happen when moving backward in the folio and the right side has more chunks
        		// available then the left and the back is maxed out
        		continue;
        	}

            // For right-binding folios, the distance is measured from the reversed article index.
            int distanceFromFocus;
            if (_folio.isRightBinding())
            {
            	distanceFromFocus = allArticles.size() - article.getIndex() - 1 - focusArticleIndex;
            }
            else
            {
            	distanceFromFocus = article.getIndex() - focusArticleIndex;
            }

            // Get the corresponding article controller.
            ArticleViewController controller =
                getArticleController(article, index,
            		distanceFromFocus, distanceFromFocus == 0);

            // Now remove the controller from our loaded controllers list and copy the window so
            // we can figure out which windows need to be disabled later.
            allPossibleDisabledControllers.remove(controller);

            // Get the controller's current window size.
            WindowSize controllerWindowSize = controller.getWindowSize();

            // If this is the focus article, then this content would be covering the IN_VIEW window.
            if (index == focusArticleIndex)
            {
                // Set everything that has a window as an enabled content location.
            	controllerWindowSize.copyEnabledWindowLocations(_remainingWindowSize);

                // Also set the current window as IN_VIEW
                controllerWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
            }
            else if (index > focusArticleIndex)
            {
                // Set all enabled right windows on the new window.
            	controllerWindowSize.copyEnabledRightWindowLocations(_remainingWindowSize);
            }
            else
            {
                // Set all enabled left windows on the new window.
            	controllerWindowSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
            }

            // Update the controller to contain the new window size, and make the content locations
            // no longer enabled for future articles.
            controller.updateWindowSize(controllerWindowSize);
            // Removing the claimed locations from the remaining set keeps each window location
            // owned by at most one controller. The check below throws if two controllers ever
            // claim the same location.
            _remainingWindowSize.disableFrom(controllerWindowSize);

            for (WindowLocation location : WindowLocation.values())
            {
                if (controllerWindowSize.get(location))
                {
                	int i = location.ordinal();
                	if (_controllerAtWindowLocation[i] == null)
                	{
                		_controllerAtWindowLocation[i] = controller;
                	}
                	else
                	{
                		throw new IllegalStateException("Article controller was not null at location "
                			+ location);
                	}

                	// Store the set of enabled controllers.
                	allPossibleEnabledControllers.add(controller);
                }
            }

            // End the loop if no content locations are left, or notify if we can't fill the front
            // or back locations with any more article controllers.
            if (index == focusArticleIndex)
            {
            	// this is the first controller in the iterator, so eligibility is checked
            	// on all window sizes
            	if (!_remainingWindowSize.containsEnabledWindowLocation())
            	{
            		break;
            	}
            }
            else if (index > focusArticleIndex)
            {
            	// this controller is for a chunk to the right of focus, so we're done looking for
            	// those controllers; but only need to check the right side locations for
            	// eligibility (*unless* there's no more items on the left to add)
            	if (!_remainingWindowSize.containsEnabledRightSideWindowLocation() &&
            			(minimumMemoryIndex <= 0 ||
            			!_remainingWindowSize.containsEnabledLeftSideWindowLocation()))
            	{
            		break;
            	}
            }
            else
            {
            	// this controller is for a chunk to the left of focus, so we're done looking for
            	// those controllers; but only need to check the left side locations for
            	// eligibility (*unless* there's no more items on the right to add)
            	if (!_remainingWindowSize.containsEnabledLeftSideWindowLocation() &&
            			(maximumMemoryIndex >= allArticles.size() - 1 ||
            			!_remainingWindowSize.containsEnabledRightSideWindowLocation()))
            	{
            		break;
            	}
            }
        }

        // Disable and clean up the leftover controllers.
        for (ArticleViewController disabledController : allPossibleDisabledControllers)
        {
            // disable this controller
        	disableArticleController(disabledController);
        }

        // Update flags to indicate this is about to begin
        for (ArticleViewController controller : allPossibleEnabledControllers)
        {
            controller.onLifecycleUpdateStarting();
        }

        // Now calculate the distance from the focus article for the rest of the window locations.
        for (ArticleViewController controller : allPossibleEnabledControllers)
        {
        	// This distance uses the plain index, even for right-binding folios, unlike the
        	// distance passed to getArticleController above.
        	int primaryControllerIndex = controller.getIndex();
        	int deltaIndex = primaryControllerIndex - focusArticleIndex;
            controller.setDistanceFromFocusArticle(
        		deltaIndex, deltaIndex == 0);
            if (deltaIndex != 0)
            {
            	// reset the article scale back to 1:1
                controller.setArticleScaleToDefault();
            }
        }

        // Now check our memory estimates to see if we have no available memory windows.
        int k;
        for (k = 0; k < WINDOW_LOCATION_LENGTH; k++)
        {
        	ArticleViewController controller = _controllerAtWindowLocation[k];
            if (controller != null
            	&& !controller.addMemoryEstimate(WindowLocation.values()[k]))
            {
                DpsLog.w(DpsLogCategory.MEMORY, "Unable to fit all content within the memory " +
                    "estimates. Setting FAR on all remaining content starting with window location " +
                    "%s", WindowLocation.values()[k]);
                break;
            }
        }

        // If we don't have enough memory, then set all of the leftover windows to FAR.
        for (int i = k; i < WINDOW_LOCATION_LENGTH; i++)
        {
        	ArticleViewController controller = _controllerAtWindowLocation[i];
            if (controller != null)
            {
                controller.setContentLifecycle(WindowLocation.values()[i],
                    IContentLifecycle.LifecycleState.FAR);
            }
        }

        // Finally, update the cache and update window sizes that are within memory estimates based
        // on what state the window says it should be in.
        for (int i = 0; i < k; i++)
    	{
    		ArticleViewController controller = _controllerAtWindowLocation[i];
    		if (controller != null)
    		{
    			WindowLocation location = WindowLocation.values()[i];
    			controller.setContentLifecycle(location, location.getLifecycleState());
    		}
    	}

        // We reset the controllers windows. Now the Memory Manager's estimates are up to date.
        _memoryManager.endMemoryPass();

        // If the lifecycle windows updated during this update, then schedule a new update.
        if (_needsLifecycleWindowUpdate)
        {
            _needsLifecycleWindowUpdate = false;
            DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Lifecycle windows changed during current " +
                "lifecycle window update. Changing windows again.");
            updateContentLifecycleWindows(_folio.getScrollPosition());
        }
    }

    /**
     * Handles changes in visibility immediately, without using any kind of timeouts. Content that
     * is not visible any more is marked invisible, and visible content is marked visible.
     * @param newPosition The scroll position.
     */
    private void handleImmediateVisibilityChange(ScrollPosition newPosition)
    {
        // These articles are all of the currently tracked articles which are visible. Remove the
        // articles from this set as they are enabled.
        Set<Integer> allPossiblyDisabledControllers = _lastVisibleWindowSet;
        _lastVisibleWindowSet = new HashSet<Integer>();

        SignalingArrayList<Article> allArticles = _folio.getArticles();
        int focusIndex = newPosition.getFocusIndex();

        // Go up to the highest index.
        for (int i = newPosition.getFirstIndex(); i <= newPosition.getLastIndex(); i++)
        {
            Article article = allArticles.get(i);
            ArticleViewController controller = getArticleController(article, i, i - focusIndex, true);
            controller.setImmediateVisibility(true);

            // Remove this controller from the list of all possible controllers, and store it in the
            // currently visible controllers.
            allPossiblyDisabledControllers.remove(i);
            _lastVisibleWindowSet.add(i);
        }

        // Now disable the leftovers, but only if they are still in the cache.
        for (Integer key : allPossiblyDisabledControllers)
        {
            // A key may refer to a controller that has since been disabled and moved to the
            // unloaded array. Such controllers are skipped.
            ArticleViewController controller = _loadedArticleControllers.get(key);
            if (controller != null)
            {
                controller.setImmediateVisibility(false);
            }
        }
    }

    /**
     * Handles a scroll position change event by updating the scroll position of the
     * {@link Folio}.
     * @param view The source view of the scroll position change.
     * @param l The new x-coordinate.
     * @param t The new y-coordinate.
     * @param oldl The old x-coordinate.
     * @param oldt The old y-coordinate.
     */
    @Override
    public void onScrollChanged(View view, int l, int t, int oldl, int oldt)
    {
        // Configure the new scroll position.
    	int leftChunk = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        int rightChunk = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

        // create a position that includes the focus index - the focus only moves once both
        // chunks of the viewport have left the current focus chunk
        int focusIndex = _folio.getScrollPosition().getFocusIndex();
        if (leftChunk >= focusIndex && rightChunk > focusIndex)
        {
        	focusIndex = leftChunk;
        }
        else if (leftChunk < focusIndex && rightChunk <= focusIndex)
        {
        	focusIndex = rightChunk;
        }

        ScrollPosition position = new ScrollPosition(l, leftChunk, rightChunk, focusIndex);
        // Passing this as the sender means handleScrollPositionChange does not scroll the view
        // back in response.
        _folio.setScrollPosition(position, this, false);
    }

    /**
     * Gets the view component.
     * @return The view component.
     */
    public View getView()
    {
        return _drawerLayout;
    }


    /**
     * Cleans the object up during destruction.
     */
    public void onDestroy()
    {
        // Unregister the position changed handler.
        if (_folio != null)
        {
            _folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
            _folio = null;
        }

        if (_tocView != null)
        {
            _tocView.onDestroy();
        }

        // Disable all loaded article controllers.
        SparseArray<ArticleViewController> array = _loadedArticleControllers.clone();

        for (int i = 0; i < array.size(); i++)
        {
            disableArticleController(array.valueAt(i));
        }

        array.clear();

        // Notify the analytics folio controller that the folio has been removed.
        _analyticsFolioController.notifyOfRemovingFolio();
    }

    /**
     * Disables and frees memory associated with an existing {@link ArticleViewController} at the
     *   given index in the {@link SparseArray}.
     *
     * @param controller The controller to disable.
     */
    private void disableArticleController(ArticleViewController controller)
    {
    	// Have the controller disable any current content elements
    	controller.removeContentAndDisableController();

    	// Map the disabled controller from it's _loaded_ collection to it's _unloaded_ collection
    	int index = controller.getIndex();
    	// Every controller disabled here must be loaded and not yet unloaded. A controller is
    	// never in both arrays.
    	if (_loadedArticleControllers.get(index) != null)
    	{
    		// remove from the loaded-controller map
    		_loadedArticleControllers.remove(index);
    	}
    	else
    	{
    		throw new IllegalStateException("Cannot remove article at index " + index + ". " +
    			"Controller not found.");
    	}

    	if (_unloadedArticleControllers.get(index) != null)
    	{
    		throw new IllegalStateException("We already created a controller for article with " +
            	"index " + index);
    	}
        _unloadedArticleControllers.put(index, controller);
    }

    /**
     * Gets the corresponding {@link ArticleViewController} for the given {@link Article} at the
     * given index. If it does not exist, then a new one is created.
     * @param article The article to get the controller for.
     * @param index The index to look for the article.
     * @param distanceFromFocus The distance that this article is from the focus article.
     * @param isFocusArticle Whether or not this article is the focus article.
     * @return If a corresponding {@link ArticleViewController} for the given {@link Article} exists,
     *     that controller will be returned. Otherwise, a new controller is created and returned.
     */
    private ArticleViewController getArticleController(Article article, int index,
        int distanceFromFocus, boolean isFocusArticle)
    {
        ArticleViewController controller;
        controller = _loadedArticleControllers.get(index);

        // A controller is looked up in the loaded array first, then the unloaded array, and is
        // only created if it is in neither. Either way it ends up in the loaded array.
        if (controller == null)
        {
    	    // Try to retrieve a cached article controller.
    	    controller = _unloadedArticleControllers.get(index);

    	    if (controller == null)
    	    {
    	        DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Creating article controller (%d): %s",
    	    		index, article.getId());

    	        controller = _controllerFactory.createArticleController(article, index, _context,
    	    		distanceFromFocus, isFocusArticle, _folioScale,
    	    		(_scaleHtmlArticlesToFill? _scaleHtmlArticlesToFillDimension: null));

    	        // Now layout the controller according the to flattened dimensions.
    	        Dimension dimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
    	        RelativeLayout.LayoutParams params;
    	        if (_scaleHtmlArticlesToFill)
    	        {
    	            params = new RelativeLayout.LayoutParams(_scaleHtmlArticlesToFillDimension.width,
    	                _scaleHtmlArticlesToFillDimension.height);
    	            // Each article view is offset by index times the layout width, which matches
    	            // the chunk spacing set in layoutFolioScrollView.
    	            params.leftMargin = _scaleHtmlArticlesToFillDimension.width * index;
    	        }
    	        else
    	        {
    	            params = new RelativeLayout.LayoutParams(dimensions.width, dimensions.height);
    	        	params.leftMargin = dimensions.width * index;
    	        }

    	        // The article index is used as the view id.
    	        controller.getView().setId(index);

                // Insert the article view into the scroll view.
                _scrollView.addView(controller.getView(), params);

                // Update the flattened article position.
                updateFlattenedArticlePosition(controller, distanceFromFocus);
    	    }
    	    else
    	    {
    	        // If this controller is unloaded, then remove it from the unloaded array and insert
    	        // it back into the loaded array.
    	        _unloadedArticleControllers.remove(index);

    	        // Reenable the controller.
    	        controller.enableController();

    	        // Update the flattened article position.
    	        updateFlattenedArticlePosition(controller, distanceFromFocus);
    	        // Update the distance and immediate visibility for this controller. The others in the
    	        // collection will get updated later anyway.
    	        controller.setDistanceFromFocusArticle(distanceFromFocus, isFocusArticle);
    	    }

    	    // Now insert this controller into the loaded collection of article controllers.
    	    _loadedArticleControllers.put(index, controller);
    	}
        else
        {
            // Update the flattened article position.
            updateFlattenedArticlePosition(controller, distanceFromFocus);
        }

        return controller;
    }

    /**
     * Update the index of a flattened article position for a given {@link ArticleViewController}
     *   if it needs to be updated (article is horizontal layout type).
     *
     * @param controller The controller that was resumed.
     * @param distanceFromFocus Distance of the controllers article from the focus article.
     */
    private void updateFlattenedArticlePosition(ArticleViewController controller,
        int distanceFromFocus)
    {
        // Update the flattened article position. We only want to do this for articles besides the
        // focus article since the focus article will be done scrolling soon anyway.
        if (distanceFromFocus != 0)
        {
            Article article = controller.getArticle();
            // An article before the focus is placed at its last page and one after the focus at
            // its first page, so that scrolling into it shows the edge nearest the focus. This
            // only applies to horizontal layouts.
            if (distanceFromFocus < 0
                && _folioViewUtils.getCurrentArticleLayoutPolicy(article) ==
                    LayoutType.HORIZONTAL)
            {
                _navController.setArticlePosition(article, NavigationController.ArticleBoundary.LAST);
            }
            else if (distanceFromFocus > 0
                && _folioViewUtils.getCurrentArticleLayoutPolicy(article) ==
                    LayoutType.HORIZONTAL)
            {
                _navController.setArticlePosition(article, NavigationController.ArticleBoundary.FIRST);
            }
        }
    }

    /**
     * Scrolls to the position specified in the {@link Folio}'s {@link ScrollPosition}.
     */
    private void scrollToCurrentPosition()
    {
        Dimension dimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
        // The scroll offset is the focus index times the layout width, matching the chunk offsets.
        int position = dimensions.width * _folio.getScrollPosition().getFocusIndex();

        _scrollView.scrollToScaledPosition(position, 0);
    }
}
