/*
 * Builds a pannable, zoomable overlay: a 2D scroll view wrapping a content view for the
 * orientation's asset, which is one AssetView for raster images or a crossfade between two PDF
 * renders. The constructor injects dependencies, picks the asset and initial viewport, derives
 * scale limits and an initial scroll position from overlay bounds, viewport and anchor point, and
 * then starts disabled. setOverlayEnabled switches between a hidden, locked, reset state and an
 * interactive one. A single tap on hidden content enables it, and a double tap or loss of focus
 * disables it again. Lifecycle events, layer type and memory estimates are forwarded to the
 * contained content view.
 */
package com.brironix.subaru.drive.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.content.AssetView;
import com.brironix.subaru.drive.android.content.CrossfadeView;
import com.brironix.subaru.drive.android.content.IContent;
import com.brironix.subaru.drive.android.content.LoadPriority;
import com.brironix.subaru.drive.android.content.RendererFactory;
import com.brironix.subaru.drive.android.content.delegates.ContentLifecycleDelegate;
import com.brironix.subaru.drive.android.content.delegates.IContentLifecycle;
import com.brironix.subaru.drive.android.foliomodel.Asset;
import com.brironix.subaru.drive.android.foliomodel.ImagePanOverlay;
import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.foliomodel.PdfAsset;
import com.brironix.subaru.drive.android.foliomodel.RasterAsset;
import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;
import com.brironix.subaru.drive.android.folioview.controller.WindowLocation;
import com.brironix.subaru.drive.android.folioview.view.ScrollView2D;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.factories.ViewFactory;

import javax.inject.Inject;

public class ImagePanOverlayView implements IOverlayView {
	
	private final Article			_article;
	private final ImagePanOverlay		_overlay;
	
	private final IContent					_contentView;
	private final ContentLifecycleDelegate	_lifecycleDelegate;

	private final ScrollView2D				_scrollView;
	
	private final boolean						_scalingEnabled;
	private final int							_initialScrollX;
	private final int							_initialScrollY;
	
	@Inject
	ViewFactory					_viewFactory;
	@Inject
	FolioViewUtils				_folioViewUtils;
	@Inject
	RendererFactory				_rendererFactory;
	
	public ImagePanOverlayView (final Context context, final Article article, final ImagePanOverlay overlay, final Orientation orientation, final SignalFactory signalFactory) {
		// signalFactory is not checked here and is passed through to the content and lifecycle
		// objects as given.
		if (context == null || article == null || overlay == null || orientation == null)
			throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
		
		// Injection must happen before _rendererFactory, _viewFactory and _folioViewUtils are used
		// below, otherwise they would still be null.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_article = article;
		_overlay = overlay;
		
		// Determine asset and associated viewport
		final Asset asset;
		Rect viewport;
		if (orientation == Orientation.LANDSCAPE) {
			asset = _overlay.landscapeAsset;
			// Without a configured viewport, the whole asset (0,0 to its width and height) is used
			// as the initial viewport.
			viewport = _overlay.landscapeInitialViewport != null ? _overlay.landscapeInitialViewport : new Rect(0, 0, asset.size.width, asset.size.height);
		} else if (orientation == Orientation.PORTRAIT) {
			asset = _overlay.portraitAsset;
			viewport = _overlay.portraitInitialViewport != null ? _overlay.portraitInitialViewport : new Rect(0, 0, asset.size.width, asset.size.height);
		} else {
			// Any orientation other than LANDSCAPE or PORTRAIT is rejected.
			throw new IllegalArgumentException("Unexpected orientation: " + orientation);
		}
				
		// Create contained content renderer
		if (asset instanceof RasterAsset) {
			_contentView = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);
		} else if (asset instanceof PdfAsset) {
			AssetView contentView1 = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);
			// The second view uses the PDF-specific renderer and OVERLAY_VIEWPORT priority, and
			// CrossfadeView combines the two with a duration argument of 200.
			AssetView contentView2 = new AssetView(context, asset, _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, true), LoadPriority.ContentType.OVERLAY_VIEWPORT, signalFactory);
			
			_contentView = new CrossfadeView(context, LoadPriority.ContentType.OVERLAY, null, contentView1, contentView2, signalFactory, 200);
		} else {
			throw new IllegalArgumentException("Unhandled asset type " + asset);
		}
				
		// Each distance event calls super and then forwards to the content's delegate. onFocus
		// does nothing extra, onUnfocus also disables and resets the overlay, and getReadyState
		// always reports FULL whatever the content's state.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory)
		{
			@Override
			public void onInView() {
				super.onInView();
				_contentView.getLifecycleDelegate().onInView();
			}
			
			@Override
			public void onNear(int distance, WindowLocation servicePointLocation) {
				super.onNear(distance, servicePointLocation);
				_contentView.getLifecycleDelegate().onNear(distance, servicePointLocation);
			}
			
			@Override
			public void onFar(int distance, WindowLocation servicePointLocation) {
				super.onFar(distance, servicePointLocation);
				_contentView.getLifecycleDelegate().onFar(distance, servicePointLocation);
			}
			
			@Override
			public void onOutside() {
				super.onOutside();
				_contentView.getLifecycleDelegate().onOutside();
			}
			
			@Override
			public void onExitFar() {
				super.onExitFar();
				_contentView.getLifecycleDelegate().onExitFar();
			}
			
			@Override
			public void onFocus() {
				super.onFocus();
			}
			
			@Override
			public void onUnfocus() {
				super.onUnfocus();
				setOverlayEnabled(false);
			}
			
			@Override
			public IContentLifecycle.ReadyState getReadyState() {
				return IContentLifecycle.ReadyState.FULL;
			}
		};
		
		// Create scroll view
		_scrollView = _viewFactory.createScrollView(context);
		_scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
		
		Rect overlayRect = _folioViewUtils.getCurrentOverlayBounds(_overlay, orientation);
		float overlayWidth = overlayRect.width();
		float overlayHeight = overlayRect.height();
		float overlayContentWidth = asset.size.width;
		float overlayContentHeight = asset.size.height;
		// The ratios are content size over overlay size; for example, a 2000x1000 asset in a
		// 500x500 overlay gives 4 and 2.
		float ratioWidth = overlayContentWidth / overlayWidth;
		float ratioHeight = overlayContentHeight / overlayHeight;
		
		_scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, overlayRect.width(), ratioWidth, overlayRect.height(), ratioHeight);
		
		// minScale is the larger of the two fit ratios, capped at 1, so at minimum zoom the
		// content covers the overlay on both axes. In the example, max(0.25, 0.5) gives 0.5. If
		// the asset is not larger than the overlay on both axes, the result is 1.
		float minScale = Math.min(Math.max(overlayWidth / overlayContentWidth, overlayHeight / overlayContentHeight), 1f);
		// maxScale is the scale that fits the viewport into the overlay, raised to at least
		// minScale and capped at 1. For example, a 1000x1000 viewport in a 500x500 overlay gives
		// max(0.5, 0.5), which is 0.5.
		float maxScale = Math.min(Math.max(Math.max(overlayWidth / viewport.width(), overlayHeight / viewport.height()), minScale), 1f);
		
		// Add to the main view
		final  RelativeLayout.LayoutParams 		contentViewlayoutParams = new RelativeLayout.LayoutParams(asset.size.width, asset.size.height);
		_scrollView.addView(_contentView.getView(), 0, contentViewlayoutParams);
		
		// Scaling is allowed only when the content exceeds the overlay on both axes, which is when
		// minScale is below 1.
		_scalingEnabled =  (minScale != 1f);
		_scrollView.setScalingEnabled(_scalingEnabled);
		_scrollView.setScalingLimits(minScale, 1f, maxScale, true);
		
		_scrollView.setDoubletapEnabled(false);
		
		// Center initial scroll on anchor point, taking scale and overlay into account.
		_initialScrollX = (int)((viewport.left + (overlayWidth * _overlay.anchorPoint.x * (maxScale - 1f))));
		_initialScrollY = (int)((viewport.top + (_overlay.anchorPoint.y  * overlayHeight * (maxScale - 1f))));
		
		_scrollView.setVerticalScrollBarEnabled(false);
		_scrollView.setHorizontalScrollBarEnabled(false);
		
		_scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(final MotionEvent event) {
				// The tap is consumed only when it reveals hidden content. Otherwise false is
				// returned so the tap is not claimed.
				boolean result = true;

				if (_scrollView.getContentView().getVisibility() == View.INVISIBLE) {
					setOverlayEnabled(true);
				}
				else {
					result = false;
				}

				return result;
			}

			@Override
			public boolean onDoubleTap(final MotionEvent event) {
				boolean result = false;

				// If the overlay is visible hide it.
				if (_scrollView.getContentView().getVisibility() == View.VISIBLE) {
					setOverlayEnabled(false);
					result = true;
				}

				return result;
			}
		});
			
		// The overlay starts hidden, locked and scrolled to the initial position until the first
		// single tap.
		setOverlayEnabled(false);
	}
	
	/**
	 * Enabling restores scaling only if _scalingEnabled was set in the constructor. Disabling
	 * hides the content, locks scrolling and scaling, resets the scale, and finishes any animation
	 * before jumping to the stored initial position.
	 */
	private void setOverlayEnabled(final boolean enabled) {
		if (enabled) {
			_scrollView.getContentView().setVisibility(View.VISIBLE);

			_scrollView.setScrollingEnabled(true);
			_scrollView.setScalingEnabled(_scalingEnabled);
		}
		else {
			_scrollView.getContentView().setVisibility(View.INVISIBLE);
			
			_scrollView.setScrollingEnabled(false);
			_scrollView.setScalingEnabled(false);
			_scrollView.setScaleToDefault();

			_scrollView.finishAnimation();
			_scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY);
		}
	}
	
	// *** IOverlayView interface
	
	@Override
	public View getView() {
		// The scroll view is the outer view, and the content view sits inside it.
		return _scrollView;
	}
	
	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}
	
	
	@Override
	public boolean setLayerType(final int layerType) {
		// Layer type and memory estimate come entirely from the contained content view, which may
		// be the crossfade wrapper for PDFs.
		return _contentView.setLayerType(layerType);
	}
	
	
	@Override
	public int getMemoryEstimate(final IContentLifecycle.LifecycleState state) {
		return _contentView.getMemoryEstimate(state);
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
