package com.brironix.subaru.drive.android.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view of one article in the folio strip; holds the article's content or its info view.
 */
public class ArticleView extends FrameLayout {

	/**
	 * There is only a Context constructor, so this view cannot be inflated from XML and is built
	 * in code.
	 */
	public ArticleView(Context context) {
		super(context);
	}
}
