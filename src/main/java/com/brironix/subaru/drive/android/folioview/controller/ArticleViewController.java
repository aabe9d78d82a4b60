/*
 * Controls the view of one article. The constructor injects dependencies, builds an ArticleView
 * and shows either the content, through a content controller made by the factory, or an inflated
 * info view while the article's manifest is not yet loaded. A handler on the article's change
 * signal watches the isArticleManifestLoaded property and then, on the UI thread, replaces the
 * info view with content and tells the memory manager its lifecycle windows are invalid. Once a
 * content controller exists, most visibility, window-size, memory and lifecycle calls are passed
 * on to it; before that they fall back to the info view or to default results.
 * removeContentAndDisableController and enableController detach and reattach the handler.
 */
package com.brironix.subaru.drive.android.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.content.MemoryManager;
import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.LayoutType;
import com.brironix.subaru.drive.android.folioview.view.ArticleInfoView;
import com.brironix.subaru.drive.android.folioview.view.ArticleView;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.PropertyChange;
import com.brironix.subaru.drive.android.model.ScrollPosition;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;
import com.brironix.subaru.drive.android.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

/**
 * The ArticleViewController exists to display an article.  Until the article
 * manifest is loaded it shows an info view; afterwards it hands the content
 * to an ArticleContentViewController.
 */
public class ArticleViewController {
	/**
	 * These are set by the application graph's inject call in the constructor, so they are null
	 * before that call and usable only after it.
	 */
	@Inject ViewControllerFactory _controllerFactory;
	@Inject ViewFactory _viewFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject ThreadUtils _threadUtils;
	@Inject MemoryManager _memoryManager;
	@Inject NavigationController _navController;

	private Article _article = null;
	private int _index = -1;
	private Context _context = null;
	private ArticleContentViewController _contentController = null;
	private int _distanceFromFocusArticle = Integer.MAX_VALUE;
	private boolean _visibleToUser = false;
	/**
	 * Created once in the constructor and kept for the controller's lifetime; the info view and
	 * the content view are added to it and removed from it as children.
	 */
	private final ArticleView _articleView;

	/**
	 * Non-null only while the info view is shown; displayArticleContent sets it back to null when
	 * content replaces it.
	 */
	private ArticleInfoView _articleInfoView;

    // Set a new fixed Dimension (width and height) and the html content of the folio fill that area
    private Dimension _scaleHtmlArticlesToFillDimension = null;
    /**
     * Created here and only returned by getWindowSize; updateWindowSize works on its argument, not
     * on this instance.
     */
    private WindowSize _windowSize = new WindowSize();
	private float _scale = 1.0f;
	
	/**
	 * Rejects a null article or context with IllegalArgumentException before anything else runs;
	 * injection must come before createArticleView because _viewFactory is only set by it.
	 */
	ArticleViewController(Article article, int index, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale, Dimension dimension) {
		super();
		
		if (article == null || context == null) {
			throw new IllegalArgumentException("Article and Context must not be null");
		}
		
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_article = article;
		_index = index;
		_context = context;
		_scale = scale;
		_scaleHtmlArticlesToFillDimension = dimension;
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;

		_articleView = _viewFactory.createArticleView(_context);

		initContentViews();
	}
	
	private void initContentViews() {
		// The first reading is kept so that the recheck after handler registration can tell
		// whether loading finished in between.
		boolean isArticleManifestLoaded = _article.isArticleManifestLoaded();
		if (isArticleManifestLoaded) {
			displayArticleContent();
		}
		
		// An article at its beginning in a right-bound folio has its position reset now; the
		// change handler repeats this when the manifest loads later.
		if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) &&
				_article.getFolio().isRightBinding()) {
			resetRightBindingPositionToBeginning();
		}
		
		/*
		 * Check again in case the content became available between the first check and
		 * adding the signal handlers to the content.  This allows us to use synchronization
		 * instead of heavy signals and atomic state checks.
		 */
		addSignalHandlers();
		
		// Acts only on a false-then-true change, so content shown by the first check is not
		// displayed a second time here.
		if (!isArticleManifestLoaded && _article.isArticleManifestLoaded()) {
			displayArticleContent();
		}
		
		// Locks the same monitor as displayArticleContent, so the info view is added only when no
		// content controller exists yet; if it is added first, a later displayArticleContent
		// removes it again.
		synchronized (this) {
			if (!_article.isArticleManifestLoaded() && _contentController == null) {
				LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent and then attached to the article view through addView.
				_articleInfoView = (ArticleInfoView)inflater.inflate(R.layout.article_info, null);
	            _articleInfoView.setArticle(_article);
	            
	            _articleView.addView(_articleInfoView);
			}
		}
	}

	private void addSignalHandlers() {
		_article.getChangedSignal().add(_changeHandler);
	}

	private void removeSignalHandlers() {
		_article.getChangedSignal().remove(_changeHandler);
	}
	
	/**
	 * One shared Runnable posted to the UI thread; after content appears, the memory manager's
	 * windows are invalidated, because window-size and memory-estimate calls behave differently
	 * once a content controller exists.
	 */
	private final Runnable _updateArticleContentRunnable = new Runnable() {

		@Override
		public void run() {
            displayArticleContent();
            _memoryManager.onLifecycleWindowsInvalidated();
		}
	};

	/**
	 * View work is posted to the UI thread through _threadUtils instead of being done inside the
	 * dispatch, while the position reset runs at once.
	 */
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Article>> changes) {
			for (PropertyChange<Article> change : changes) {
				// Only a change with this property name triggers work, and the value itself is not
				// read; the break means one batch posts the runnable at most once, even if the
				// name appears twice.
				if (change.getPropertyName().equals("isArticleManifestLoaded")) {
					DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded", change.getChangedObject());
					
					if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) &&
							_article.getFolio().isRightBinding()) {
						resetRightBindingPositionToBeginning();
					}
					
					_threadUtils.runOnUiThread(_updateArticleContentRunnable);
					break;
				}
			}
		}
	};

	private void resetRightBindingPositionToBeginning() {
		// Picks LAST only when the folio is right-bound and the current layout policy is
		// HORIZONTAL, otherwise FIRST; for example, a right-bound article with a vertical layout
		// still goes to FIRST. Both callers already check right binding before calling.
		_navController.setArticlePosition(_article, 
											_article.getFolio().isRightBinding() && 
												_folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL ? 
													NavigationController.ArticleBoundary.LAST : NavigationController.ArticleBoundary.FIRST);
	}

	/**
	 * With a content controller it only refreshes the content; without one it builds a controller
	 * only after getCurrentArticleTiles returns non-null, and otherwise does nothing, so the info
	 * view stays.
	 */
	void displayArticleContent() {
		if (_contentController != null) {
			_contentController.updateContent();
		} else {
            if (_folioViewUtils.getCurrentArticleTiles(_article) != null) {
                // Holds the same monitor as the info-view check in initContentViews, so creating
                // content and adding the info view cannot interleave.
                synchronized (this)
                {
                    // this will hold the views to display the article content
                    View contentView;

                    // Removes every child and releases the info view's content, so afterwards the
                    // article view holds only the new content view.
                    if (_articleInfoView != null) {
                        _articleView.removeAllViews();

                        _articleInfoView.removeContent();
                        _articleInfoView = null;
                    }

                    // The stored distance, visibility, scale and dimension are handed to the new
                    // controller, so values set earlier through setDistanceFromFocusArticle or
                    // setImmediateVisibility still take effect.
                    _contentController = _controllerFactory
                            .createArticleContentController(_article,
                                    _context, _distanceFromFocusArticle,
                                    _visibleToUser, _scale, _scaleHtmlArticlesToFillDimension);
                    contentView = _contentController.getView();

                    // add the view to the ArticleView
                    _articleView.addView(contentView);
                }
            }
		}
	}

	public Article getArticle() {
		return _article;
	}
	
	/**
	 * Detaching the handler first means later manifest changes no longer reach this controller; an
	 * info view, if shown, is left in place.
	 */
	public void removeContentAndDisableController() {
		removeSignalHandlers();
		
		if (_contentController != null) {
			_contentController.removeContentAndDisableController();
		}
	}
	
	/**
	 * Reattaches the handler and then calls displayArticleContent, which picks up a manifest load
	 * missed while detached, before enabling the content controller it may have just created.
	 */
	public void enableController() {
		addSignalHandlers();
		displayArticleContent();
		
		if (_contentController != null) {
			_contentController.enableController();
		}
	}

	/**
	 * Both values are stored so a content controller created later gets them through the factory;
	 * they are passed on to content if present, otherwise the info view receives only the
	 * distance.
	 */
	void setDistanceFromFocusArticle(int distance, boolean shownToUser) {
		_distanceFromFocusArticle = distance;
		_visibleToUser = shownToUser;

		if (_contentController != null) {
			_contentController.setDistanceFromFocusArticle(distance, shownToUser);
		} else if (_articleInfoView != null) {
			_articleInfoView.setDistanceFromFocusArticle(distance);
		}
	}

    /**
     * Acts only when the value changes, so repeated calls with the same value do nothing; the new
     * value is still stored when no content controller exists yet.
     */
    void setImmediateVisibility(boolean isVisible) {
        if (_visibleToUser != isVisible) {
            _visibleToUser = isVisible;
            if (_contentController != null) {
                _contentController.setImmediateVisibility(isVisible);
            }
        }
    }

    int getIndex() {
		return _index;
	}

    void onLifecycleUpdateStarting() {
        if (_contentController != null) {
            _contentController.onLifecycleUpdateStarting();
        }
    }
    /**
     * Without a content controller it takes one vertical slice from the shared windowSize;
     * otherwise the content controller updates it.
     */
    void updateWindowSize(WindowSize windowSize) {
        if (_contentController == null) {
            windowSize.consumeVerticalSlice();
        } else {
            _contentController.updateWindowSize(windowSize);
        }
    }
    WindowSize getWindowSize() {
        return _windowSize;
    }
    
    /**
     * Returns true when there is no content controller, otherwise the content controller's result.
     */
    boolean addMemoryEstimate(WindowLocation deepRegion) {
    	return _contentController == null || _contentController.addMemoryEstimate(deepRegion);
    }
    /**
     * Has no effect until a content controller exists.
     */
    void setContentLifecycle(WindowLocation deepRegion, IContentLifecycle.LifecycleState contentLifecycleState) {
        if (_contentController != null) {
            _contentController.setContentLifecycle(deepRegion, contentLifecycleState);
        }
    }

	public void setArticleScaleToDefault() {
		if (_contentController != null) {
			_contentController.setContentScaleToDefault();
		}
	}

    /**
     * The same view for the controller's whole lifetime; only its children switch from the info
     * view to the content view.
     */
    public View getView() {
		return _articleView;
	}
}
