/*
 * Wraps a crossfade view as an overlay view: content and orientation go to the superclass, and
 * getData and getArticle return the overlay and article given at construction.
 */
package com.brironix.subaru.drive.android.content.overlays;

import android.content.Context;

import com.brironix.subaru.drive.android.content.CrossfadeView;
import com.brironix.subaru.drive.android.content.IContent;
import com.brironix.subaru.drive.android.content.LoadPriority;
import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {

	private final Article _article;
	private final Overlay _overlay;

	/**
	 * The content pieces, content type and forceOrientation go unchanged to CrossfadeView; only
	 * the article and overlay are kept here.
	 */
	public CrossfadeOverlayView(Context context, LoadPriority.ContentType contentType, IContent popOutContent, IContent frontContent, IContent backContent,
			SignalFactory signalFactory, Article article, Overlay overlay, int forceOrientation) {
		super(context, contentType, popOutContent, frontContent, backContent, signalFactory, forceOrientation);
		_article = article;
		_overlay = overlay;
	}

	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Override
	public Article getArticle() {
		return _article;
	}

}
