package com.brironix.subaru.drive.android.folioview.toc;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;
import com.brironix.subaru.drive.android.folioview.controller.NavigationController;
import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.folioview.view.FolioDrawerLayout;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;

import javax.inject.Inject;

/**
 * A ListView control for displaying all the articles in a folio.
 */
public class TocListView extends ListView {

    /**
     * The adapter used to display the items in this ListView
     */
    private final TocListAdapter _adapter;

    /**
     * The application model
     */
    @Inject FolioViewModel _viewModel;

    /**
     * Controller for navigation
     */
    @Inject NavigationController _navController;

    /**
     * Folio view utility methods
     */
    @Inject FolioViewUtils _folioViewUtils;

    /**
     * Currently-opened folio in the UI
     */
    private Folio _folio = null;

    /**
     * The drawer holding this list, once one has been set.
     */
    private FolioDrawerLayout _drawerLayout = null;

    public TocListView(Context aContext, AttributeSet anAttributeSet) {
        super(aContext, anAttributeSet);

        // Injection must precede reading the view model below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _folio = _viewModel.getCurrentFolio();
        if (_folio == null) {
            // The ToC is built for one folio only; without a current folio there is nothing to
            // list.
            throw new IllegalStateException("Folio must be set before creating the ToC");
        }

        _adapter = new TocListAdapter(aContext, _folio.getArticles(), _folio.isRightBinding());
        setAdapter(_adapter);

        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentControl,
                                    View clickedView,
                                    int clickedIndex,
                                    long id) {
                // Safe to cast because every row comes from TocListAdapter, which only returns
                // TocListItemView.
                TocListItemView itemView = (TocListItemView)clickedView;
                Article article = itemView.getArticle();

                // Switch to the article selected
                _navController.setFolioPosition(article, NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION);

                // Close the drawer holding the list
                if (_drawerLayout != null) {
                    _drawerLayout.closeDrawers();
                }
            }
        });

        setContentDescription(getResources().getString(R.string.toc_list_view_content_description));

        // Set the choice mode. Only one item will ever be selected at a time.
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Make sure the currently-open article is highlighted
        updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
    }

    public void setDrawerLayout(FolioDrawerLayout drawerLayout) {

        _drawerLayout = drawerLayout;
        // Replaces any drawer listener set before; a null drawerLayout would throw here.
        _drawerLayout.setDrawerListener(new FolioDrawerLayout.DpsDrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {
                switch (newState) {
                    case DrawerLayout.STATE_DRAGGING: {
                        // Only when dragging a drawer that is not yet showing, so the highlight is
                        // set before the list comes into view.
                        if (!_drawerLayout.isDrawerVisible(Gravity.LEFT)) {
                            // Ensure we set the selected article when the user is starting to drag
                            // the drawer.
                            updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
                        }
                        break;
                    }
                    default: break;
                }
            }

            @Override
            public void onDrawerOpening(int gravity) {
                // Ensure we set the selected article BEFORE the drawer goes all
                // the way open
                updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
            }
        });
    }

    /**
     * Updates the highlight of this list based on the article that's currently
     * visible per the provided focus index.
     *
     * @param aFocusIndex the article index of the focus rect
     */
    private void updateSelectedArticle(int aFocusIndex) {

        Article[] articles = new Article[_folio.getArticles().size()];
        _folio.getArticles().toArray(articles);

        // Clamps the focus index to 0..length-1; for 5 articles an index of 9 becomes 4 and -2
        // becomes 0. An empty folio leaves -1 and fails on the array read.
        aFocusIndex = Math.max(0, Math.min(articles.length - 1, aFocusIndex));
        int articleIndex = aFocusIndex;
        int count = _adapter.getCount();
        Article article = articles[articleIndex];
        // Walks back to the nearest earlier article that is listed; stops at index 0 even if that
        // one is hidden or an advertisement.
        while ((article.isAdvertisement() || article.hideFromToc()) && (articleIndex > 0)) {
            articleIndex--;
            article = articles[articleIndex];
        }
        String articleId = article.getId();

        int i;
        for (i = 0; i < count; i++) {
            Article listArticle = (Article)_adapter.getItem(i);
            // Ids are compared by reference, not by equals, so a match relies on both sides
            // holding the same String object.
            if (listArticle.getId() == articleId) break;
        }

        // With no match the first row is checked instead.
        i = (i == count ? 0 : i);
        setItemChecked(i, true);
        setSelection(i);
    }

    public void onDestroy() {
        // Must be called before discarding the view, or the articles keep the adapter's handlers.
        _adapter.onDestroy();
    }
}
