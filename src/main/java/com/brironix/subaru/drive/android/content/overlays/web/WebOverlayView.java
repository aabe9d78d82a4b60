/*
 * A web view that shows one web overlay of an article. The constructor copies display options from
 * the WebviewOverlay model into inherited fields, creates a lifecycle delegate through the
 * injected factory and sets up an OverlayTracker for analytics. Scroll requests are dropped while
 * the gesture detector reports a pinch. setScalingFactor rescales the view and its layout size
 * when the surrounding content zooms, and unloadContent stops tracking after the parent has
 * unloaded.
 */
package com.brironix.subaru.drive.android.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import com.brironix.subaru.drive.android.analytics.overlays.ITrackableOverlay;
import com.brironix.subaru.drive.android.analytics.overlays.OverlayTracker;
import com.brironix.subaru.drive.android.content.IScalableContent;
import com.brironix.subaru.drive.android.content.delegates.ContentLifecycleDelegateFactory;
import com.brironix.subaru.drive.android.content.overlays.IOverlayDataStore;
import com.brironix.subaru.drive.android.content.overlays.IOverlayView;
import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.foliomodel.WebviewOverlay;
import com.brironix.subaru.drive.android.foliomodel.parser.OverlayType;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.ActivityLifecycleService;
import com.brironix.subaru.drive.android.webview.DpsAbstractWebView;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements ITrackableOverlay, IScalableContent, IOverlayView
{
	@Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

	private final OverlayTracker _tracker;
	private final WebviewOverlay _overlay;
	private final Article _article;
	/**
	 * Layout size captured the first time scaling is applied; a value below 1 means it has not
	 * been captured yet.
	 */
	private int _origHeight;
	private int _origWidth;

	/**
	 * Ratio of the latest new scale to the previous one. It starts at 0, so the first
	 * setScalingFactor call counts as a change unless that ratio is also 0.
	 */
	private float _localScalingFactor;


	public WebOverlayView(final Context context,
						  final Article article,
						  final WebviewOverlay overlay,
						  final IOverlayDataStore overlayDataStore,
						  final ActivityLifecycleService activityLifecycleService,
						  final SignalFactory signalFactory)
	{
		super(context, overlay.id, activityLifecycleService);

		_tracker = new OverlayTracker(overlay, article, OverlayType.WEBVIEW);
		_overlay = overlay;
		_article = article;
		_uri = _overlay.uri;
		_scaleContentToFit = _overlay.scaleContentToFit;
		_useTransparentBackground = _overlay.useTransparentBackground;
		_userInteractionEnabled = _overlay.userInteractionEnabled;

		if(_overlay.contentDescriptionForAutomation != null)
		{
			setContentDescription(_overlay.contentDescriptionForAutomation);
		}

		_lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay,
																							   _backgroundExecutor, activityLifecycleService, signalFactory);
		_lifecycleDelegate.addVisibilityBlocker(this);
		// The reading API is enabled only when the overlay is marked as trusted content.
		setReadingApiEnabled(_overlay.isTrustedContent);

		// The pivot sits at the top-left corner, so the setScaleX/Y calls in setScalingFactor grow
		// the view right and down from its layout origin rather than around its center.
		setPivotX(0);
		setPivotY(0);
	}


	public WebviewOverlay getFolioOverlay() { return _overlay; }


	@Override
	public OverlayTracker getTracker() { return _tracker; }


	@Override
	public void unloadContent()
	{
		super.unloadContent();

		// Runs after the parent has unloaded, so a stop is recorded on every unload.
		_tracker.trackStop();
	}


	@Override
	public Overlay getData()
	{
		return _overlay;
	}


	@Override
	public Article getArticle()
	{
		return _article;
	}


	@Override
	public void scrollBy(final int x, final int y)
	{
		// While a pinch is in progress, scroll requests are dropped so the content does not move
		// under the fingers.
		if(!_centralGestureDetector.isScaling())
		{
			super.scrollBy(x, y);
		}
	}


	@Override
	public void scrollTo(final int x, final int y)
	{
		// Same pinch guard as scrollBy, applied to absolute scroll requests.
		if(!_centralGestureDetector.isScaling())
		{
			super.scrollTo(x, y);
		}
	}


	// - IScalableContent interface -------------------------------------------------------------------------------------------------------------

	@Override
	public void setViewportWhenScaled(final Rect viewport, final boolean smoothUpdate) { }


	@Override
	public void setScalingFactor(final float previousScale, final float newScale, final Rect viewport, final boolean invalidate)
	{
		super.setScalingFactor(previousScale, newScale, viewport, invalidate);

		// This is a ratio, not an absolute scale: previous 1.0 and new 2.0 give 2.0. The view is
		// only changed when the ratio differs from the last one.
		final float localScalePrevious = _localScalingFactor;
		_localScalingFactor = newScale / previousScale;

		if(Float.compare(_localScalingFactor, localScalePrevious) != 0)
		{
			setScaleX(_localScalingFactor);
			setScaleY(_localScalingFactor);

		    // Layout params are null before the view is added to a parent; in that case only the
		    // view's scale changes.
		    if(getLayoutParams() != null)
		    {
			    // The first positive size is kept as the base, so each zoom divides the original
			    // size rather than the previous result.
			    if(_origHeight < 1) { _origHeight = getLayoutParams().height; }
			    if(_origWidth < 1) { _origWidth = getLayoutParams().width; }

			    // Example: a base height of 600 and a ratio of 2.0 give a 300 px layout drawn at
			    // 2x scale, so it still covers 600 px on screen.
			    getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
			    getLayoutParams().width = Math.round(_origWidth / _localScalingFactor);
		    }
		}
	}
}
