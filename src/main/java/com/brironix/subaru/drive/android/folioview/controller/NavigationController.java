package com.brironix.subaru.drive.android.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import com.brironix.subaru.drive.android.InAppBrowserActivity;
import com.brironix.subaru.drive.android.LibraryActivity;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.LayoutType;
import com.brironix.subaru.drive.android.foliomodel.Tile;
import com.brironix.subaru.drive.android.folioview.FolioActivity;
import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.ScrollPosition;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.collection.SignalingList;
import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;
import com.brironix.subaru.drive.android.utils.UriUtils;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This handles the navigation routing from a goto, navto, or tap link
 * 
 */
@Singleton
public class NavigationController {
    /**
     * All routing methods except handleUri and gotoLibrary call verifyInitialized, which throws
     * IllegalStateException until setCurrentFolio has stored a folio here.
     */
    private volatile Folio _folio = null;
    private volatile FolioBackStackManager _backStackManager = null;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    public NavigationController() {
    }

    public void setCurrentFolio( Folio folio ) {
        _folio = folio;
        // The back stack manager is rebuilt for every folio set, so saved reading positions belong
        // to the current folio and are replaced when the folio changes.
        _backStackManager = _controllerFactory.createBackStackManager(_folio);
    }

    /**
     * Sets the article's position to the first or last tile coordinate inside the article.
     * @param article the article to scroll
     * @param position ArticleBoundary.FIRST to scroll to the beginning of the article or ArticleBoundary.LAST to jump to end.
     * @param options The set of options to apply to this article position change.
     */
    public void setArticlePosition( Article article, ArticleBoundary position, ScrollPosition.ScrollPositionOptions options ) {
        verifyInitialized();
        if( position == null )
            throw new IllegalArgumentException("boundary argument should not be null.");
        if( article == null )
            throw new IllegalArgumentException("article argument should not be null.");

        List<Tile> stateTiles = _folioViewUtils.getCurrentArticleTiles(article);
        if( stateTiles == null ) {
            DpsLog.w( DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article %s.", article.getId() );
            return;
        }

        // For an article with no tiles, LAST gives index -1; getOffsetForTileIndex then returns -1
        // and the position is left unchanged.
        int tileIndex = (position == ArticleBoundary.FIRST) ? 0 : (stateTiles.size() - 1);

        int desiredTileOffset = getOffsetForTileIndex(article, tileIndex);

        // A negative offset means the tile index could not be resolved, so the article keeps its
        // current scroll position.
        if( desiredTileOffset >= 0 ) {
            ScrollPosition newPos = new ScrollPosition(desiredTileOffset, tileIndex, tileIndex, tileIndex);
            newPos.setOptions(options);
            article.setScrollPosition(newPos, this,true);
        }
    }

    /**
     * Sets the article's position to the first or last tile coordinate inside the article.
     * @param article the article to scroll
     * @param position ArticleBoundary.FIRST to scroll to the beginning of the article or ArticleBoundary.LAST to jump to end.
     */
    public void setArticlePosition( Article article, ArticleBoundary position ) {
        setArticlePosition(article, position, ScrollPosition.ScrollPositionOptions.NONE);
    }

    /**
     * Scroll to a specific page in an article. Non-integer positions are handled by linearly interpolating within a page.
     * @param articleIndex Article index in _folio to scroll
     * @param position offset in pages (float) to scroll to
     * @param isRightBinding whether the page position is counted from the right for horizontal articles
     */
    public void setArticlePosition(int articleIndex, double position, boolean isRightBinding ) {
        verifyInitialized();

        // Fractional positions are allowed: 2.25 means a quarter of the way into the third tile.
        if( position < 0) {
            DpsLog.w( DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article index %s.", position, articleIndex );
            return;
        }

        if( !isArticleIndexValid(articleIndex) ) {
            DpsLog.w( DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to invalid article index %s.", articleIndex );
            return;
        }

        Article article = _folio.getArticles().get( articleIndex );

        List<Tile> stateTiles = _folioViewUtils.getCurrentArticleTiles(article);
        if( stateTiles == null ) {
            DpsLog.w( DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article index %s.", articleIndex );
            return;
        }

        // The upper bound is exclusive, so with 5 tiles any position from 5.0 upward is rejected,
        // while 4.9 is accepted.
        if ( position >= stateTiles.size() ) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article index %s.", position, articleIndex);
            return;
        }

        // we are scrolling to a point in the article, so we need to "flip" the position scale
        if (isRightBinding && _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
            // The flip mirrors the whole-page part but keeps the fraction: with 5 tiles, 1.25
            // becomes 2.75.
            position = Math.max(0, stateTiles.size() - position - 1);
        }

        double page = Math.floor(position);
        double pageOffset = position - page;
        // The range checks above keep this cast between 0 and size - 1.
        Tile t = stateTiles.get((int)page);
        Rect tileRect = t.bounds;
        int offset;
        if (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
            // The offset interpolates inside the tile: a left of 2048, a width of 1024 and a
            // fraction of 0.25 give 2048 + 256 = 2304.
            offset = tileRect.left + (int)Math.round( pageOffset * tileRect.width());
        } else {
            offset = tileRect.top + (int)Math.round( pageOffset * tileRect.height());
        }

        // The focus, first and last indices are all the truncated page, so a fractional position
        // reports the page it starts in.
        ScrollPosition newPos = new ScrollPosition( offset, (int) position, (int) position, (int) position );
        newPos.setOptions(ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        article.setScrollPosition(newPos, this,true);
    }

    public void setFolioPosition(Article article) {
        setFolioPosition(article, SetFolioPositionOptions.NONE);
    }

    public void setFolioPosition(Article article, SetFolioPositionOptions options) {
        verifyInitialized();

        // Figure out what article index we are passed
        int articleIndex = getArticleIndexById(_folio, article.getId());
        setFolioPosition(articleIndex, options);
    }

    /**
     * @param articleIndex zero-based article index
     */
    public void setFolioPosition(int articleIndex, SetFolioPositionOptions options) {
        verifyInitialized();

        // Bail early if we're out of range
        if( articleIndex < 0 || articleIndex >= _folio.getArticles().size() )
            return;

        Article article = _folio.getArticles().get(articleIndex);

        // The article is reset before the folio moves, so it is already at its reading start when
        // it becomes visible; right-binding horizontal articles start at their last tile.
        if( options == SetFolioPositionOptions.RESET_ARTICLE_POSITION )
            setArticlePosition(article, isFlattenedAndRightBinding(article) ? ArticleBoundary.LAST : ArticleBoundary.FIRST, ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);

        Dimension dimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
        // The folio offset assumes every article is one folio width wide: article 3 in a 768-wide
        // folio sits at 2304.
        ScrollPosition sp = new ScrollPosition(dimensions.width * articleIndex, articleIndex, articleIndex, articleIndex);
        _folio.setScrollPosition(sp, this,true);
    }

    public void handleNavToUri( Uri uri ) {
        verifyInitialized();

        // see if this is a navto: URI
        if( !"navto".equalsIgnoreCase(uri.getScheme()) ) {
            DpsLog.w( DpsLogCategory.FOLIO_VIEW, "Not a navto: %s", uri );
            return;
        }

        // The authority is either an article id or the keyword "relative"; a URI with no authority
        // throws NullPointerException at the comparison below.
        String articleId = uri.getAuthority();
        int articleIndex = getArticleIndexById( _folio, articleId );
        List<String> qualifierSegments = uri.getPathSegments();
        String anchor = uri.getFragment();

        // "relative" without any path segment falls through to the else branch and is looked up as
        // an ordinary article id.
        if (articleId.equalsIgnoreCase("relative") && (qualifierSegments != null && !qualifierSegments.isEmpty())) {
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO ", uri);
            if (qualifierSegments.size() != 1) {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifierSeqments not equals 1", uri, qualifierSegments.size());
                return;
            }

            String qualifier = qualifierSegments.get(0);
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifier [%s]", uri, qualifier);

            // Get the current articleIndex.
            int currentFolioPos = _folio.getScrollPosition().getFocusIndex();
            // The relative qualifiers below are expressed in reading order and are mapped to
            // storage indices, which run in reverse in right-binding folios.
            int newArticleIndex = 0;      // index for the new view pager position

            if (qualifier.equalsIgnoreCase("first")) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_FIRST [%s]", uri, qualifier);

                if (_folio.isRightBinding()) {
                    newArticleIndex = _folio.getArticles().size() - 1;
                } else {
                    newArticleIndex = 0;
                }

                // Navigating to the article already in focus does nothing, including any fragment
                // in the URI.
                if (newArticleIndex != currentFolioPos) {
                    handleFragments(anchor, newArticleIndex);
                    setFolioPosition(newArticleIndex, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                }
            } else if (qualifier.equalsIgnoreCase("last")) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_LAST [%s]", uri, qualifier);

                if (_folio.isRightBinding()) {
                    newArticleIndex = 0;
                } else {
                    newArticleIndex = _folio.getArticles().size() - 1;
                }

                if (newArticleIndex != currentFolioPos) {
                    handleFragments(anchor, newArticleIndex);
                    setFolioPosition(newArticleIndex, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                }
            } else if (qualifier.equalsIgnoreCase("next")) { // Go the next folio page
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_NEXT [%s] currentFolioPos [%s]", uri, qualifier, _folio.getScrollPosition().getFocusIndex());

                if (_folio.isRightBinding()) {
                    newArticleIndex = currentFolioPos - 1;
                } else {
                    newArticleIndex = currentFolioPos + 1;
                }

                // At either end of the folio the move would fall outside the article list, so it
                // is dropped without a message.
                if (isArticleIndexValid(newArticleIndex) && newArticleIndex != currentFolioPos) {
                    handleFragments(anchor, newArticleIndex);
                    setFolioPosition(newArticleIndex, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                }
            } else if (qualifier.equalsIgnoreCase("previous")) { // Go the previous folio page.
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_PREVIOUS [%s]", uri, qualifier);

                if (_folio.isRightBinding()) {
                    newArticleIndex = currentFolioPos + 1;
                } else {
                    newArticleIndex = currentFolioPos - 1;
                }

                if (isArticleIndexValid(newArticleIndex) && newArticleIndex != currentFolioPos) {
                    handleFragments(anchor, newArticleIndex);
                    setFolioPosition(newArticleIndex, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                }
            } else if (isInteger(qualifier)) { // Go to the folio page number specified in the qualifier.
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO path to a number [%s]", uri, qualifier);
                if (_folio.isRightBinding()) {
                    // The page number counts in reading order; in a right-binding folio with 10
                    // articles, page 2 maps to index 10 - 2 - 1 = 7.
                    newArticleIndex = _folio.getArticles().size() - Integer.parseInt(qualifier) - 1;
                } else {
                    newArticleIndex = Integer.parseInt(qualifier);
                }

                if (isArticleIndexValid(newArticleIndex) && newArticleIndex != currentFolioPos) {
                    handleFragments(anchor, newArticleIndex);
                    setFolioPosition(newArticleIndex, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                }
            } else if (qualifier.equalsIgnoreCase("current")) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_CURRENT [%s]", uri, qualifier);

                // Convenience path to refresh the current page.

                int refreshPosition = _folio.getScrollPosition().getFocusIndex();
                newArticleIndex = refreshPosition;

                // allow partial page navigations for this option in order to allow partial page refresh
                handleFragments(anchor, newArticleIndex, true);
                // With a fragment, the article keeps the position the fragment just set instead of
                // being reset to its boundary.
                setFolioPosition(newArticleIndex, anchor == null ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
            } else if (qualifier.equalsIgnoreCase("reset")) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_RESET [%s]", uri, qualifier);

                // The reset reopens FolioActivity as well as moving every article back to its
                // start.
                this.resetToBeginningOfFolio();
            } else {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO unrecognized qualifier", uri, qualifier);
            }
        } else {
            handleFragments(anchor, articleIndex);
            // The fragment is applied first; only when there is no fragment does setFolioPosition
            // reset the article to its boundary, which would otherwise override the fragment.
            setFolioPosition(articleIndex, anchor == null ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
        }
    }

    public void handleUri(Uri uri, boolean preferInternal) {
        // extract the mime type
        String mimeType = UriUtils.getMimeType(uri);

        // An unknown MIME type is treated like HTML and opened in the in-app browser when internal
        // handling is preferred.
        if (preferInternal && (mimeType == null || mimeType.toLowerCase(Locale.ENGLISH).contains("html"))) {
            Activity a = MainApplication.getCurrentActivity();
            if( a != null ) {
                Intent intent = new Intent(a, InAppBrowserActivity.class);
                intent.putExtra("url", uri.toString());
                // REORDER_TO_FRONT brings an in-app browser that is already running to the front
                // instead of stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                a.startActivity(intent);
            } else {
                DpsLog.e( DpsLogCategory.ACTIVITY,"Cannot open HTTP uri because the currentActivity is null" );
            }
        } else {
            _externalIntentHandler.handleUri(uri);
        }
    }

    /**
     * Processes a goto URI and redirects the user to the library, lastview, or whatever other location is
     * dictated by the goto URI
     */
    public void handleGoToUri(Uri uri) {
        verifyInitialized();

        // see if this is a goto: URI
        if( !"goto".equalsIgnoreCase(uri.getScheme()) ) {
            DpsLog.w( DpsLogCategory.FOLIO_VIEW, "Not a goto: %s", uri );
        } else {
            String authority = uri.getAuthority();
            String targetPath = uri.getPath();

            // Authority and path are matched case-sensitively, unlike the scheme; any other goto
            // target is ignored without logging.
            boolean isLibraryTarget =
                authority.compareTo("ApplicationViewState") == 0 &&
                targetPath.compareTo("/library") == 0;

            boolean isLastviewTarget =
                authority.compareTo("FolioNavigation") == 0 &&
                targetPath.compareTo("/lastview") == 0;

            if (isLibraryTarget) {
                gotoLibrary();
            } else if (isLastviewTarget) {
                goToLastSavedPosition();
            }
        }
    }

    public void gotoLibrary() {
        Activity a = MainApplication.getCurrentActivity();
        if( a != null ) {
            Intent intent = new Intent(a, LibraryActivity.class);
            // CLEAR_TOP together with SINGLE_TOP returns to an existing library instance and
            // closes everything above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            a.startActivity(intent);
        } else {
            DpsLog.e( DpsLogCategory.ACTIVITY,"Cannot goto Library because the currentActivity is null" );
        }
    }

    public void goToLastSavedPosition() {
        verifyInitialized();
        this._backStackManager.goBackToLastSavedLocation();
    }

    public boolean canGoToPreviousReadingPosition() {
        verifyInitialized();
        return this._backStackManager.canGoToPreviousReadingPosition();
    }

    public Signal<Void> getNewPositionSavedSignal() {
        verifyInitialized();
        return this._backStackManager.getNewPositionSavedSignal();
    }

    public Signal<Void> getNavigatedBackSignal() {
        verifyInitialized();
        return this._backStackManager.getNavigatedBackSignal();
    }

    private void handleFragments( String anchor, int articleIndex ) {
        handleFragments( anchor, articleIndex, false );
    }

    /**
     * Handle anchor text for HTML, pages in an article, or position (first or last) page of an article
     * @param anchor The fragment portion of a URI. For HTML articles this is the name of the anchor to locate. Otherwise it can be
     *               a page number, a position such as "first" or "last", or "next" or "previous".
     * @param articleIndex Article number in the current folio.
     * @param allowPartialPageNavigation Determines whether navigational fragments allow partial page navigations -- this option is currently enabled
     *                                   on current article refreshes in order to perform a partial refresh of the scroll position.
     */
    private void handleFragments( String anchor, int articleIndex, final boolean allowPartialPageNavigation ) {
        if( anchor != null ) {
            if( !isArticleIndexValid(articleIndex) ) {
                DpsLog.w( DpsLogCategory.FOLIO_VIEW, "Ignoring request to handle fragment %s page of unknown article index %s.", anchor, articleIndex );
                return;
            }
            Article article = _folio.getArticles().get( articleIndex );

            if( _folioViewUtils.isCurrentArticleHTML(article) )
                article.setNamedAnchor( anchor );
            else {
                ArticleBoundary position = parseBoundary(anchor);
                if( position != null ) {
                    // reverse boundary position for right-binding folios
                    if( this.isFlattenedAndRightBinding(article)) {
                        // In a flattened right-binding article the tiles are stored in reverse, so
                        // "first" in reading order is the last tile.
                        position =  position == ArticleBoundary.FIRST ? ArticleBoundary.LAST : ArticleBoundary.FIRST;
                    }

                    setArticlePosition(article, position, ScrollPosition.ScrollPositionOptions.NONE);
                } else if( allowPartialPageNavigation && anchor.equalsIgnoreCase("next") ) {
                    int currentFocusedPageNumber = this.getCurrentFocusedPageNumber(article);
                    int newPageNumber = currentFocusedPageNumber + 1;
                    // The upper bound is inclusive, so a page equal to the page count gets through
                    // here and is then rejected by the tile-count check in setArticlePosition.
                    if( newPageNumber >= 0 && newPageNumber <= _folioViewUtils.getCurrentArticleNumberOfPages(article) )
                        setArticlePosition(articleIndex, newPageNumber, _folio.isRightBinding() );
                } else if( allowPartialPageNavigation && anchor.equalsIgnoreCase("previous") ) {
                    int currentFocusedPageNumber = this.getCurrentFocusedPageNumber(article);
                    int newPageNumber = currentFocusedPageNumber - 1;
                    if( newPageNumber >= 0 && newPageNumber <= _folioViewUtils.getCurrentArticleNumberOfPages(article) )
                        setArticlePosition(articleIndex, newPageNumber, _folio.isRightBinding() );
                } else {
                    // Any other fragment is read as a page number and may be fractional, such as
                    // "3.5".
                    try {
                        double pagePosition = Double.parseDouble(anchor);
                        setArticlePosition(articleIndex, pagePosition, _folio.isRightBinding() );
                    } catch( NumberFormatException ex ) {
                        DpsLog.w( DpsLogCategory.FOLIO_VIEW, "Unable to parse navto fragment." );
                    }
                }
            }
        }
    }

    private int getOffsetForTileIndex( Article article, int index ) {
        List<Tile> stateTiles = _folioViewUtils.getCurrentArticleTiles( article );
        if( stateTiles != null && index >= 0 && index < stateTiles.size() ) {
            if (_folioViewUtils.getCurrentArticleLayoutPolicy( article ) == LayoutType.HORIZONTAL) {
                return stateTiles.get(index).bounds.left;
            } else {
                return stateTiles.get(index).bounds.top;
            }
        }

        return -1;
    }

    private int getArticleIndexById(Folio folio, String articleId) {
        SignalingList<Article> articles = folio.getArticles();
        for (int i =0; i < articles.size(); i++) {
            Article a = articles.get(i);
            // Ids are matched case-insensitively and the first match wins if ids are duplicated.
            if (a.getId().equalsIgnoreCase(articleId)) {
                return i;
            }
        }

        return -1;
    }

    private void verifyInitialized() {
        if( _folio == null )
            throw new IllegalStateException("Attempted to use NavigationController before setting the folio!");
    }

    private static ArticleBoundary parseBoundary( String str ) {
        if( str.equalsIgnoreCase("first") )
            return ArticleBoundary.FIRST;
        if( str.equalsIgnoreCase("last") )
            return ArticleBoundary.LAST;

        return null;
    }

    private boolean isInteger( String s ) {
        boolean result = true;
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            result = false;
        }
        return result;
    }

    private boolean isArticleIndexValid(int articleIndex) {
        return (_folio != null) && (articleIndex >= 0) && (articleIndex < _folio.getArticles().size());
    }

    private void resetToBeginningOfFolio() {
        // The beginning in reading order is the last article index in a right-binding folio.
        if( _folio.isRightBinding() ) {
            setFolioPosition(_folio.getArticles().size() - 1, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
        } else {
            setFolioPosition(0, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
        }

        for( Article article : _folio.getArticles() ) {
            setArticlePosition(article, isFlattenedAndRightBinding(article) ? ArticleBoundary.LAST : ArticleBoundary.FIRST, ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        }
        reopenFolioActivity();
    }

    private void reopenFolioActivity() {
        Activity a = MainApplication.getCurrentActivity();
        if( a != null ) {
            Intent intent = new Intent(a, FolioActivity.class);
            // CLEAR_TOP closes the activities above an existing FolioActivity, and the reset extra
            // is read by that activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("folioId", _folio.getId());
            intent.putExtra("isResetActivity", true);
            a.startActivity(intent);
        } else {
            DpsLog.e( DpsLogCategory.ACTIVITY,"Cannot reopen Folio activity because the currentActivity is null" );
        }
    }

    private int getCurrentFocusedPageNumber( Article article ) {
        ScrollPosition sp = article.getScrollPosition();

        // if this is a flattened right-binding, we need to invert the position
        if( isFlattenedAndRightBinding(article)) {
            // Flips the storage index into reading order: with 6 pages, focus index 1 is page 4.
            return _folioViewUtils.getCurrentArticleNumberOfPages(article) - sp.getFocusIndex() - 1;
        }

        // otherwise the reported focus index is right
        return sp.getFocusIndex();
    }

    /**
     * @param article Article to verify is flattened and is right-binding
     * @return true if this article is displayed in a horizontal layout AND it is the portion of
     * a folio that has right-binding
     */
    private boolean isFlattenedAndRightBinding( Article article ) {
        return _folio.isRightBinding() && _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL;
    }

    // Represents the ends of an article (typically the FWL or PL boundary tiles).
    public enum ArticleBoundary {
        FIRST, LAST
    }

    // Whether moving the folio to an article also resets that article's scroll position.
    public enum SetFolioPositionOptions {
        NONE, RESET_ARTICLE_POSITION
    }
}
