package com.brironix.subaru.drive.android.analytics;

import com.brironix.subaru.drive.android.content.HtmlAssetView;
import com.brironix.subaru.drive.android.content.IContent;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.ScrollPosition;

import java.util.BitSet;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helper class to analyze the Folio view for tracking events
 *
 */
@Singleton
public class AnalyticsFolioController {
    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    TrackerService _trackerService;

    // Needed to track changes in the view
    private int _currentStackIndex = -1;
    private int _currentScreenIndex = -1;
    private Article _currentArticle = null;
    private BitSet _pagesViewedForCurrentArticle = null;
    /**
     * MAX_VALUE means the page count is unknown, so the end-of-article check in
     * trackEndOfArticleIfNecessary can never pass.
     */
    private int _currentArticleNumberOfPages = Integer.MAX_VALUE; // To track end-of-article
    private HtmlAssetView _htmlView = null;
    private int _htmlViewHeight = 0;
    private String _folioId = null;

    /**
     * Clears the current logical position state properties of this folio controller. Should be called when
     * the viewed folio is changed.
     */
    private void clearCurrentPosition() {
        _folioId = null;
        _currentStackIndex = -1;
        _currentScreenIndex = -1;
        _currentArticle = null;
        _pagesViewedForCurrentArticle = null;
        _currentArticleNumberOfPages = Integer.MAX_VALUE;
        _htmlViewHeight = 0;

        // The tracker is detached before the reference is dropped so the old view stops calling
        // back into this controller.
        if (_htmlView != null) {
            // Detach the currently set tracker
            _htmlView.detachAnalyticsContentTracker();
        }
        _htmlView = null;
    }

    /**
     * Ensures the logical position state array is valid for the provided folio.
     *
     * @param folio The folio to ensure the model for
     */
    private void updateFolioInformation(Folio folio) {
        // Comparing ids, not folio objects, so a reloaded instance of the same folio keeps its
        // position state.
        if (_folioId == null || !_folioId.equals(folio.getId())) {
            // New folio; reset all state
            clearCurrentPosition();

            _folioId = folio.getId();

            _trackerService.setFolio(_folioId, folio.getIssueId(),
                    PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
                    folio.getSubscriberId(),
                    folio.getSubscriberType(),
                    folio.getSupportedOrientations());
        }
    }

    /**
     * Find Events in the visible folio that need to be tracked. In order to the tracking happen this method has to be
     * called every time anything changes in the folio (e.g. content, orientation, push article, scroll position,...)
     *
     * @param article The article to pass through the events in
     * @param isHtmlArticle Whether this is an HTML article
     * @param content The IContent instance that holds the article information as required for tracking
     */
    public void updateAnalyticsContentInformation(Article article, boolean isHtmlArticle, IContent content) {
        Folio currentFolio = article.getFolio();

        // Ensure the current position state array is valid for the current folio
        updateFolioInformation(currentFolio);

        int articleIndex = article.getIndex();

        // Mirrors the index, e.g. 10 articles and index 2 give 7, to compare with the focus index.
        if (currentFolio.isRightBinding()) {
            // Indices are the opposite when right binding
            articleIndex = currentFolio.getArticles().size() - 1 - articleIndex;
        }

        // Only track article position info when the article is visible.
        if (articleIndex == currentFolio.getScrollPosition().getFocusIndex()) {
            // Update the article if necessary
            boolean isStackUpdated = _currentStackIndex != article.getIndex();
            if (isStackUpdated) {
                // The unmirrored index is passed and stored, matching the comparison above.
                updateArticleInformation(article.getIndex(), isHtmlArticle, content, article, currentFolio);
            }

            // Update the page information
            updatePageInformation(isStackUpdated, isHtmlArticle, currentFolio);
        }
    }

    /**
     * Update the article currently visible in the viewport.
     *
     * @param articleIndex The index of the article to apply to the trackerService
     * @param isHtmlArticle Whether this is an HTML article
     * @param content The IContent instance that holds the article information as required for tracking
     * @param articleObject The article as found in the folio passed to updateAnalyticsContentInformation
     * @param currentFolio The current folio as found in the article passed to updateAnalyticsContentInformation
     */
    private void updateArticleInformation(int articleIndex,
                                          boolean isHtmlArticle,
                                          IContent content,
                                          Article articleObject,
                                          Folio currentFolio) {
        if (_htmlView != null) {
            // Detach the currently set tracker
            _htmlView.detachAnalyticsContentTracker();
        }

        _trackerService.setArticleInformation(articleObject.getTitle(),
                articleObject.isAdvertisement(),
                articleIndex,
                _folioViewUtils.getCurrentArticleLayoutPolicy(articleObject));

        // Save the current article data
        _currentStackIndex = articleIndex;
        _currentArticle = articleObject;

        if (isHtmlArticle) {
            processHtmlArticle(content);
        } else {
            _htmlView = null;
            _currentArticleNumberOfPages = _folioViewUtils.getCurrentArticleNumberOfPages(_currentArticle);
        }

        // Get a reference to the current pages viewed bitset
        _pagesViewedForCurrentArticle = _currentArticle.getPagesViewed();

        if (_pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "[Get Pages Viewed] Pages viewed bitset is null!");
        }
    }

    /**
     * Sets the appropriate values after analyzing provided HTML content.
     *
     * @param content The IContent instance that holds the article information as required for tracking
     */
    private void processHtmlArticle(IContent content) {
        if (content instanceof HtmlAssetView) {
            _htmlView = (HtmlAssetView) content;
            int contentHeight = _htmlView.getContentHeight();
            _htmlViewHeight = _htmlView.getHeight();

            // Without a known content and view height the number of pages can't be computed,
            // so end of article isn't tracked
            if (contentHeight > 0 && _htmlViewHeight > 0) {
                // Rounds up so a partial last screen counts, e.g. 2500 px of content in a 1000 px
                // view gives 3 pages.
                _currentArticleNumberOfPages = (int) Math.ceil((double) contentHeight / _htmlViewHeight);
            } else {

                // Zero view height turns off markPageViewedForHtmlContent until a later height
                // update.
                _currentArticleNumberOfPages = Integer.MAX_VALUE;
                _htmlViewHeight = 0;
            }

            // Set the tracker, telling it whether the content height is still unknown
            _htmlView.setAnalyticsContentTracker(this, contentHeight > 0 ? false : true);
        } else {
            DpsLog.e(DpsLogCategory.ANALYTICS,
                    "Article %d expected to be an HTML article, but the content was not HtmlAssetView!",
                    _currentStackIndex);
            _htmlView = null;
        }
    }

    /**
     * Informs the analytics folio controller that the content height of the current HTML article has changed.
     *
     * This method should be invoked by the associated HtmlAssetView when a change occurs.
     *
     * @param newContentHeight The new height of the contained content.
     * @param viewHeight The current height of the viewport
     */
    public void htmlContentHeightUpdated(int newContentHeight, int viewHeight) {
        // Update the data that affects the number of pages
        _htmlViewHeight = viewHeight;
        // A view height of 0 gives Infinity or NaN; casting to int turns these into MAX_VALUE or
        // 0.
        _currentArticleNumberOfPages = (int) Math.ceil((double) newContentHeight / _htmlViewHeight);

        // In some cases track the end of article (meaning the newly reached end of article is also the
        // view port of page relevance). Ex: When content size increased from "fits the screen" to 1.2 screens
        markPageViewedForHtmlContent(_htmlView.getScrollY());
    }

    /**
     * Contextual stateless wrapper for the given y coordinate that allows setting the number of pages viewed.
     *
     * @param y The y coordinate in pixels
     */
    public void markPageViewedForHtmlContent(int y) {
        if (_htmlViewHeight != 0) {
            float pageRatio = (float) y / _htmlViewHeight;
            // Rounds to the nearest page, e.g. y=1400 in a 1000 px view gives ratio 1.4 and page
            // 1.
            int pageIndex = Math.round(pageRatio);

            // Only handle it if this is not out of range, else skip it
            if (pageIndex <= _currentArticleNumberOfPages - 1) {
                markPageViewed(pageIndex);

                // Since we round to nearest page, we need to track the last page if the current page number
                // is not the last page, but the bottom of the this page is the bottom of the smoothscroll article
                if (pageRatio > pageIndex && Math.ceil(pageRatio) == _currentArticleNumberOfPages - 1) {
                    markPageViewed(_currentArticleNumberOfPages - 1);
                }
            }
        }
    }

    /**
     * Update the page viewed information.
     *
     * @param isStackUpdated Whether the focused article in the viewport has been updated
     * @param isHtmlArticle Whether this is an HTML article
     * @param currentFolio The current folio as found in the article passed to updateAnalyticsContentInformation
     */
    private void updatePageInformation(boolean isStackUpdated, boolean isHtmlArticle, Folio currentFolio) {
        int screenIndex = 0;
        boolean isCurrentArticleSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_currentArticle);
        // _currentArticle must already be set; this runs after updateArticleInformation on the
        // first visible update.
        ScrollPosition currentScrollPos = _currentArticle.getScrollPosition();

        if (!isCurrentArticleSmoothscrolling) {
            // The focused index is the screen index
            screenIndex = currentScrollPos.getFocusIndex();
            if (currentFolio.isRightBinding()) {
                screenIndex = AnalyticsEventHelper.adjustScreenIndexForRightBinding(
                        screenIndex, _currentArticle, _folioViewUtils.articleIsPortrait(_currentArticle));
            }
        }

        // Notify the trackerService of page viewed whenever the scroll position has changed
        if (isStackUpdated || _currentScreenIndex != screenIndex) {
            _trackerService.trackFolioContentView(screenIndex);
            _currentScreenIndex = screenIndex;
        }

        // Update the state of the pages viewed set
        if (!isHtmlArticle) {
            // Determine which page to mark as viewed
            if (!isCurrentArticleSmoothscrolling) {
                markPageViewed(screenIndex);  // Same as currentScrollPos.getFocusIndex() when isRightBinding is false
            } else {
                markPageViewed(currentScrollPos.getFocusIndex());
            }

            // For smooth scrolling, reaching the last index marks the final page so the end of the
            // article can be detected.
            if (isCurrentArticleSmoothscrolling &&
                    currentScrollPos.getLastIndex() == _currentArticleNumberOfPages - 1) {
                markPageViewed(_currentArticleNumberOfPages - 1);
            }
        } else {
            if (_htmlView != null) {
                markPageViewedForHtmlContent(_htmlView.getScrollY());
            }
        }
    }

    /**
     * Updates the state of the current article's PagesViewed property.
     *
     * If the page with the provided index has not been marked as viewed yet, it is marked, the containing
     * article is notified of the change and the end of article view event is dispatched if all pages have
     * been viewed.
     *
     * @param pageIndex The 0 based index of the page.
     */
    private void markPageViewed(int pageIndex) {
        // A null bitset is only logged; nothing is marked and no end-of-article event is
        // dispatched.
        if (_pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Pages viewed bitset is null!");
        } else if (!_pagesViewedForCurrentArticle.get(pageIndex)) {
            _pagesViewedForCurrentArticle.set(pageIndex);
            _currentArticle.pagesViewedWasModified();
            trackEndOfArticleIfNecessary();
        }
    }

    private void trackEndOfArticleIfNecessary() {
        if (_pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "[End of Article] Pages viewed bitset is null!");
        } else if (_pagesViewedForCurrentArticle.nextClearBit(0) >= _currentArticleNumberOfPages) {
            _trackerService.trackFolioEndOfArticleReached();
        }
    }

    /**
     * Informs the analytics folio controller that the folio view is exited.
     */
    public void notifyOfRemovingFolio() {
        // During a configuration change the position is kept, so the recreated activity continues
        // with the same article state.
        if (!_trackerService.isFolioActivityRecreatedDueToChangingConfiguration()) {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Clearing current article information as folio view is exited.");
            clearCurrentPosition();
        }
    }
}
