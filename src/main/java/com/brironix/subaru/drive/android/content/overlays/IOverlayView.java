/*
 * Content view that shows one overlay, exposing the overlay model it displays and its article.
 */
package com.brironix.subaru.drive.android.content.overlays;

import com.brironix.subaru.drive.android.content.IContent;
import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.model.Article;

public interface IOverlayView extends IContent {

	public Overlay getData();
	public Article getArticle();

}
