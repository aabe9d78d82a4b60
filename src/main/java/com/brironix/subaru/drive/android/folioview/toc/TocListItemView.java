package com.brironix.subaru.drive.android.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.image.BitmapFactory;
import com.brironix.subaru.drive.android.image.RefCountedBitmap;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.PropertyChange;
import com.brironix.subaru.drive.android.signal.Signal;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.inject.Inject;

/**
 * View for an article in the table of contents list view. Uses
 * information from an article to populate the view.
 */
public class TocListItemView extends LinearLayout implements Checkable {

    /**
     * Runnable that will sync the TocListItemView with the article associated
     * with it. Made static so that it does not leak a reference to the view.
     */
    static class UpdateRunnable implements Runnable {
        /**
         * Held weakly so a posted update that runs after the view is gone does nothing.
         */
        final WeakReference<TocListItemView> _view;

        public UpdateRunnable(TocListItemView view) {
            _view = new WeakReference<TocListItemView>(view);
        }

        @Override
        public void run() {
            TocListItemView view = _view.get();
            if (view != null) {
                // Runs on the UI thread through post, since the article change may be dispatched
                // elsewhere.
                view.syncWithArticle();
            }
        }
    }

    /** The color for list items that are currently chosen */
    private static final int CHECKED_ITEM_COLOR =
            MainApplication.getApplication().getResources().getColor(R.color.TocCurrentPublicationColor);

    /** Helps with image loading */
    @Inject BitmapFactory _bitmapFactory;

    /** The article that backs this list item */
    private Article _article = null;

    /** The checked state of the view */
    private boolean _isChecked = false;

    /** Property changed signal handler */
    private final Signal.Handler<List<PropertyChange<Article>>> _propertyChangedHandler
            = new Signal.Handler<List<PropertyChange<Article>>>() {

        @Override
        public void onDispatch(List<PropertyChange<Article>> data) {
            // Queue-up a sync of this view
            post(new UpdateRunnable(TocListItemView.this));
        }
    };

    public TocListItemView(Context aContext, AttributeSet anAttributeSet) {
        super(aContext, anAttributeSet);
        ((MainApplication)aContext.getApplicationContext()).getApplicationGraph().inject(this);
    }

    /**
     * Sets this list item's article
     * @param anArticle the article that backs this view
     */
    public void setArticle(Article anArticle) {

        if (anArticle == null) {
            throw new IllegalArgumentException("Expected non-null article!");
        }

        if (_article != null) {
            // Detach from the previous article first, otherwise a reused row would still redraw on
            // the old article's changes.
            _article.getChangedSignal().remove(_propertyChangedHandler);
        }

        _article = anArticle;
        _article.getChangedSignal().add(_propertyChangedHandler);
        syncWithArticle();
    }

    /**
     * Returns the article associated with this view
     * @return the article associated with this view
     */
    public Article getArticle() {
        return _article;
    }

    /**
     * Syncs the list item view with the currently set article
     */
    private void syncWithArticle() {
        // Update things related to the article
        String kicker = "";
        // With no article, the row shows empty text and no image.
        String title = "";
        Bitmap tocThumbnail = null;

        if (_article != null) {
            Uri thumbnailUri = _article.getTocThumbnail();
            if (thumbnailUri != null) {
                // We need to load this thumbnail
                RefCountedBitmap rcbmp = _bitmapFactory.decodeFile(thumbnailUri.getPath());
                if (rcbmp != null) {
                    tocThumbnail = rcbmp.getBitmap();
                }
            }

            kicker = _article.getKicker();
            title = _article.getTitle();
        }

        ImageView imgView = (ImageView)findViewById(R.id.toc_list_item_thumbnail);
        imgView.setImageBitmap(tocThumbnail);

        TextView kickerTextView = (TextView)findViewById(R.id.toc_list_item_kicker);
        kickerTextView.setText(kicker);
        kickerTextView.setContentDescription(kicker);

        TextView titleTextView = (TextView)findViewById(R.id.toc_list_item_title);
        titleTextView.setText(title);
        titleTextView.setContentDescription(title);
    }

    @Override
    public void setChecked(boolean checked) {
        // The background colour is the only visible sign of the checked state.
        setBackgroundColor(checked ? CHECKED_ITEM_COLOR : Color.TRANSPARENT);
        _isChecked = checked;
    }

    @Override
    public boolean isChecked() {
        return _isChecked;
    }

    @Override
    public void toggle() {
        setChecked(!_isChecked);
    }
}
