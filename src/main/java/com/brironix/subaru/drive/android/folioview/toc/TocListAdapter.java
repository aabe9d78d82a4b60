package com.brironix.subaru.drive.android.folioview.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.PropertyChange;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.collection.SignalingList;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * A simple adapter used for providing views of articles for displaying on a ListView.
 */
public class TocListAdapter extends BaseAdapter {

    /**
     * Property names whose change alters what a list row shows or whether it is listed; any other
     * article property change is ignored by the adapter.
     */
    private static final String[] DATA_SET_CHANGE_PROPERTIES = {
            "title",
            "kicker",
            "tocThumbnail",
            "hideFromToc"
    };

    /** The articles backing our data set */
    private final SignalingList<Article> _articles;

    /** The filtered set of articles we are displaying */
    private final List<Article> _filteredArticles = new ArrayList<Article>();

    /** Used for inflating the views that we provide to the list view */
    private final LayoutInflater _layoutInflater;

    /** Whether or not this folio is right binding */
    private final boolean _isRightBinding;

    /** Thread utilities */
    @Inject ThreadUtils _threadUtils;

    /** Runnable used for updating the articles list */
    private final Runnable _updateArticlesRunnable = new Runnable() {

        @Override
        public void run() {
            updateFilteredArticles();
            notifyDataSetChanged();
        }
    };

    /** Signal handler for when the article list changes */
    private final Signal.Handler<List<Article>> _articleListChangeHandler = new Signal.Handler<List<Article>>() {
        @Override
        public void onDispatch(List<Article> articles) {

            // Add, remove and reorder all lead to the same full rebuild, posted to the UI thread
            // so the filtered list is only changed where the ListView reads it.
            _threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
        }
    };

    /** Handles changes to articles */
    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {

        @Override
        public void onDispatch(List<PropertyChange<Article>> changes) {

            // If the changes include any of the title/kicker/toc thumbnail/hide-from-toc
            // properties then mark the data-set as changed. We only have to worry about these
            // changes since these are properties that we pull off of the article
            // when constructing the view.
            for (PropertyChange<Article> change : changes) {
                String changedProperty = change.getPropertyName();
                for (String property : DATA_SET_CHANGE_PROPERTIES) {
                    if (property.equals(changedProperty)) {
                        // One matching property is enough to rebuild the whole list, so the
                        // handler returns after the first post rather than posting once per
                        // change.
                        _threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
                        return;
                    }
                }
            }
        }
    };

    /**
     * Constructs a new list adapter
     * @param anAppContext the application's context
     * @param theArticles the articles backing the adapter
     * @param isRightBinding whether or not the publication is right-binding
     */
    public TocListAdapter(Context anAppContext, SignalingList<Article> theArticles, boolean isRightBinding) {

        if (anAppContext == null) {
            throw new IllegalArgumentException("Expected a non-null context.");
        }

        if (theArticles == null) {
            throw new IllegalArgumentException("Expected a non-null list of articles.");
        }

        // Injection must come before signals are attached, since the handlers use _threadUtils as
        // soon as a change is dispatched.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _articles = theArticles;
        _layoutInflater = (LayoutInflater)anAppContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _isRightBinding = isRightBinding;

        // The same handler serves add, remove and reorder; onDestroy must remove it from all three
        // signals or the list keeps this adapter alive.
        _articles.getAddSignal().add(_articleListChangeHandler);
        _articles.getRemoveSignal().add(_articleListChangeHandler);
        _articles.getReorderSignal().add(_articleListChangeHandler);

        // We also want to handle changes to articles. This will need
        // to be done for all of the individual articles managed by the list
        updateFilteredArticles();
    }

    /**
     * Unregisters any attached signal handlers. Should be called before discarding
     * the adapter.
     */
    public void onDestroy() {

        _articles.getAddSignal().remove(_articleListChangeHandler);
        _articles.getRemoveSignal().remove(_articleListChangeHandler);
        _articles.getReorderSignal().remove(_articleListChangeHandler);

        // Copying to an array first means handler removal walks a fixed snapshot of the list.
        Article[] articles = new Article[_articles.size()];
        _articles.toArray(articles);

        for (Article article : articles) {
            article.getChangedSignal().remove(_articleChangeHandler);
        }
    }

    @Override
    public int getCount() {
        return _filteredArticles.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions outside 0..count-1 are rejected; with an empty list every position throws.
        if ((position < 0) || (position > (_filteredArticles.size() - 1))) {
            throw new IllegalArgumentException("Requested item that doesn't exist!");
        }

        return _filteredArticles.get(position);
    }

    @Override
    public long getItemId(int position) {
        if ((position < 0) || (position > (_filteredArticles.size() - 1))) {
            throw new IllegalArgumentException("Requested id for item that doesn't exist!");
        }

        // The id is just the position, so it changes whenever the list is rebuilt or reversed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TocListItemView view = null;
        if (convertView != null) {
            // Rows are reused by the ListView; setArticle below detaches the old article's handler
            // before attaching the new one.
            view = (TocListItemView)convertView;
        } else {
            view = (TocListItemView)_layoutInflater.inflate(R.layout.toc_list_item,
                                                            parent,
                                                            false);
        }

        // Set the article that backs the view
        view.setArticle(_filteredArticles.get(position));

        return view;
    }

    /**
     * Updates the filtered articles based on gathering up all the articles that
     * should be shown in our list.
     */
    private void updateFilteredArticles() {

        // A full rebuild each time; add on a handler already registered is called again for every
        // article on each rebuild.
        _filteredArticles.clear();
        Article[] articles = new Article[_articles.size()];
        _articles.toArray(articles);

        for (Article article : articles) {
            // For each article, check to see if it has the hide
            // from toc property. If it does not, add it to the list.
            // For any article we add, we also need to start listening
            // for changes to the article.
            article.getChangedSignal().add(_articleChangeHandler);

            // Hidden articles still get the change handler, only not a place in the list.
            if (article.hideFromToc() == false) {
                _filteredArticles.add(article);
            }
        }

        if (_isRightBinding) {
            // For right binding the list order is reversed, so adapter position 0 is the last
            // unhidden article of the folio.
            Collections.reverse(_filteredArticles);
        }
    }
}
