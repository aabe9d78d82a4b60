/*
 * Maps each folio overlay model to the view that displays it, picking the concrete view class by
 * the overlay's runtime type and passing it the injected services it needs. The injected fields
 * are filled after construction, so any method here that uses them needs an injected instance.
 * Image overlays are built from up to three layered ImageOverlayView instances: a thumbnail, the
 * main content and, for PDFs, a viewport. These layers are wrapped in a CrossfadeOverlayView
 * whenever there is more than one. Hyperlink overlays are converted into equivalent button
 * overlays with a click binding, and multi-state overlays receive this factory so they can call
 * createStateView for each state. The class also supplies the RemoteViews and builder used for
 * audio notifications.
 */
package com.brironix.subaru.drive.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.analytics.overlays.OverlayTracker;
import com.brironix.subaru.drive.android.content.LoadPriority;
import com.brironix.subaru.drive.android.content.MediaPlaybackManager;
import com.brironix.subaru.drive.android.content.RendererFactory;
import com.brironix.subaru.drive.android.content.overlays.binding.OverlayBindingActionService;
import com.brironix.subaru.drive.android.content.overlays.web.WebOverlayView;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Asset;
import com.brironix.subaru.drive.android.foliomodel.AudioOverlay;
import com.brironix.subaru.drive.android.foliomodel.ButtonOverlay;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.HyperlinkOverlay;
import com.brironix.subaru.drive.android.foliomodel.ImageOverlay;
import com.brironix.subaru.drive.android.foliomodel.ImagePanOverlay;
import com.brironix.subaru.drive.android.foliomodel.ImageSequenceOverlay;
import com.brironix.subaru.drive.android.foliomodel.MultiStateOverlay;
import com.brironix.subaru.drive.android.foliomodel.OnEventOverlayBinding;
import com.brironix.subaru.drive.android.foliomodel.OpenLinkAction;
import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.foliomodel.PdfAsset;
import com.brironix.subaru.drive.android.foliomodel.RasterAsset;
import com.brironix.subaru.drive.android.foliomodel.ScrollableFrameOverlay;
import com.brironix.subaru.drive.android.foliomodel.VideoOverlay;
import com.brironix.subaru.drive.android.foliomodel.WebviewOverlay;
import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;
import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.folioview.model.VideoOverlayViewModel;
import com.brironix.subaru.drive.android.image.BitmapFactory;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.pdf.PdfManager;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.ActivityLifecycleService;
import com.brironix.subaru.drive.android.utils.BitmapUtils;
import com.brironix.subaru.drive.android.utils.MediaUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;
import com.brironix.subaru.drive.android.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance per object graph; all overlay views created through it use the same injected
 * services.
 */
@Singleton
public class OverlayFactory {

	/**
	 * Filled by the injection adapter after the no-argument constructor runs; each field is null
	 * on an instance that was created with new and never injected.
	 */
	@Inject RendererFactory _rendererFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject BitmapFactory _bitmapFactory;
	@Inject PdfManager _pdfManager;
	@Inject FolioViewModel _folioViewModel;
	@Inject ThreadUtils _threadUtils;
	@Inject SignalFactory _signalFactory;
	@Inject ActivityLifecycleService _activityLifecycleService;
	@Inject OverlayBindingActionService _bindingService;
	@Inject BackgroundExecutor _executor;
	@Inject BitmapUtils _bitmapUtils;
	@Inject MediaPlaybackManager _mediaManager;
	@Inject MediaUtils _mediaUtils;
	
	public OverlayFactory() {
	}

	public IOverlayView contentForOverlay(Context context, Article article, Overlay overlay, IOverlayDataStore dataStore, Orientation orientation) {
		
		// The instanceof checks are tried in this order and the first match wins, so if one
		// overlay model class extends another, the subclass check must come earlier. An overlay of
		// any type not listed here produces a null view. Video overlays take their view model from
		// _folioViewModel instead of the raw overlay.
		IOverlayView view = 
				overlay instanceof ImageOverlay ? contentForImageOverlay(context, article, (ImageOverlay)overlay, orientation) 
				: overlay instanceof HyperlinkOverlay ? contentForHyperlinkOverlay(context, article, (HyperlinkOverlay)overlay, dataStore, orientation)
				: overlay instanceof MultiStateOverlay ? contentForContainerOverlay(context, article, (MultiStateOverlay)overlay, dataStore, orientation)
				: overlay instanceof ButtonOverlay ? contentForButtonOverlay(context, article, (ButtonOverlay)overlay, dataStore, orientation)
				: overlay instanceof WebviewOverlay ? new WebOverlayView(context, article, (WebviewOverlay)overlay, dataStore, _activityLifecycleService, _signalFactory)
				: overlay instanceof VideoOverlay ? new VideoOverlayView(context, article, (VideoOverlayViewModel)_folioViewModel.getOverlay(overlay, article), orientation, _bindingService, _activityLifecycleService, _signalFactory)
				: overlay instanceof ScrollableFrameOverlay ? new ScrollableFrameOverlayView(context, article, (ScrollableFrameOverlay)overlay, orientation, _signalFactory)
				: overlay instanceof ImageSequenceOverlay ? new ImageSequenceOverlayView(article, (ImageSequenceOverlay)overlay, context, orientation, _bitmapUtils, _activityLifecycleService)
				: overlay instanceof ImagePanOverlay ? new ImagePanOverlayView(context, article, (ImagePanOverlay)overlay, orientation, _signalFactory)
				: overlay instanceof AudioOverlay ? new AudioOverlayView(context, article, (AudioOverlay)overlay, orientation, _bindingService, _executor, _activityLifecycleService, _threadUtils, _mediaUtils, _mediaManager, _bitmapFactory, _bitmapUtils, _signalFactory)
				: null;
		return view;
	}

	private IOverlayView contentForImageOverlay(Context context, Article article, ImageOverlay overlay, Orientation orientation) {
		// Any orientation other than PORTRAIT uses the landscape asset and thumbnail.
		Asset asset = orientation == Orientation.PORTRAIT ? overlay.portraitAsset : overlay.landscapeAsset;
		Asset thumbnailAsset = orientation == Orientation.PORTRAIT ? overlay.portraitPdfThumbnail : overlay.landscapePdfThumbnail;
		
		IOverlayView view;
		
		// A missing asset for the current orientation yields a null view and a logged warning, and
		// nothing else is built.
		if (asset == null) {
			view = null;
			DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", orientation);
		} else {
			// PDF assets cannot be pinch-zoomed; every other asset type can. This flag decides
			// which renderers are used and whether a viewport layer is added.
			boolean canPinchZoom = !(asset instanceof PdfAsset);
			// The thumbnail layer exists only when a thumbnail asset is present. For a zoomable
			// (non-PDF) asset it is rendered with the main asset's renderer; for a PDF it is
			// rendered with the thumbnail's own renderer.
			ImageOverlayView thumbnailView = 
					thumbnailAsset != null?  		
			        		new ImageOverlayView(
			        				context, 
			        				article, 
			        				overlay, 
			        				thumbnailAsset, 
			        				orientation, 
			        				canPinchZoom ? _rendererFactory.rendererForAsset(article, asset)
			        							 : _rendererFactory.rendererForAsset(article, thumbnailAsset), 
		        					LoadPriority.ContentType.OVERLAY_BACKGROUND, 
		        					_signalFactory, 
		        					canPinchZoom)
        					: null;
        					
			// The main layer is always built. PDFs use rendererForPdfAsset with (true, false), and
			// the viewport layer below uses (true, true).
			ImageOverlayView view_L = 
					new ImageOverlayView(
							context, 
							article, 
							overlay, 
							asset, 
							orientation, 
							canPinchZoom ? 
								_rendererFactory.rendererForAsset(article, asset) 
								: _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, false), 
							LoadPriority.ContentType.OVERLAY, 
							_signalFactory, 
							canPinchZoom);
			
			ImageOverlayView viewport_L = null;
        					
			// Only PDF assets get a viewport layer, loaded at OVERLAY_VIEWPORT priority.
			if (!canPinchZoom) {
				viewport_L =  
						new ImageOverlayView(
								context, 
								article, 
								overlay, 
								asset, 
								orientation, 
								_rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, true), 
								LoadPriority.ContentType.OVERLAY_VIEWPORT, 
								_signalFactory, 
								canPinchZoom);
			}
			
			 // Example: a raster asset with no thumbnail has neither extra layer, so view_L is
			 // returned directly. Any PDF asset always has a viewport, so it is always wrapped in
			 // a crossfade view.
			 view = 
					viewport_L != null || thumbnailView != null ? new CrossfadeOverlayView(context, LoadPriority.ContentType.OVERLAY, thumbnailView, view_L, viewport_L, _signalFactory, article, overlay, -1)
					: view_L; 
			
	        // The description goes on whichever view is returned, the crossfade wrapper or the
	        // single layer.
	        if (overlay.contentDescriptionForAutomation != null) {
	        	view.getView().setContentDescription(overlay.contentDescriptionForAutomation);
	        }
		}
		
		return view;
	}
	
	

	private ButtonOverlayView contentForHyperlinkOverlay(Context context, 
														 Article article, 
														 HyperlinkOverlay overlay, 
														 IOverlayDataStore dataStore, 
														 Orientation orientation) {
        // Only the current orientation's bounds are checked. If they are null the method returns
        // null, even when the other orientation has bounds.
        Rect bounds = orientation==Orientation.PORTRAIT?overlay.portraitBounds:overlay.landscapeBounds;
        ButtonOverlayView view = null;

        if (bounds != null) {
        	       	
        	// The hyperlink is rebuilt as a ButtonOverlay with the same id, bounds and
        	// description, plus a CLICK binding that opens the link, so it can be shown by the
        	// button view.
        	ButtonOverlay buttonOverlay = new ButtonOverlay(overlay.id);
        	buttonOverlay.portraitBounds = overlay.portraitBounds;
        	buttonOverlay.landscapeBounds = overlay.landscapeBounds;
        	buttonOverlay.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;
        	OnEventOverlayBinding eventOverlayBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
        	eventOverlayBinding.action = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation, overlay.openInApplication);
        	buttonOverlay.bindings.add(eventOverlayBinding);

        	//create asset objects for up/down buttons based on the old uri's
        	if (overlay.upStateAssetUri != null) {
        		// Both orientations share one RasterAsset sized from the current orientation's
        		// bounds; for example, bounds 100 wide and 40 high give Dimension(100, 40) for
        		// portrait and landscape alike.
        		buttonOverlay.portraitNormalAsset = buttonOverlay.landscapeNormalAsset = new RasterAsset(overlay.upStateAssetUri, new Dimension(bounds.width(), bounds.height()));
        	}

        	if (overlay.downStateAssetUri != null) {
        		buttonOverlay.portraitDownAsset = buttonOverlay.landscapeDownAsset = new RasterAsset(overlay.downStateAssetUri, new Dimension(bounds.width(), bounds.height()));
        	}

        	
    		view = contentForButtonOverlay(context, article, buttonOverlay, dataStore, orientation);
        	// Own tracking is switched off on the button view built for a hyperlink overlay.
        	view.getTracker().setOwnTrackingEnabled(false);
        } 
        
        return view;
	}
	
	private ButtonOverlayView contentForButtonOverlay(Context context, Article article, ButtonOverlay overlay, IOverlayDataStore dataStore, Orientation orientation) {
		return new ButtonOverlayView(article, overlay, dataStore, context, orientation, _bindingService, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
	}

	private MultiStateOverlayView contentForContainerOverlay(Context context, 
			Article article, 
			MultiStateOverlay overlay, 
			IOverlayDataStore dataStore, 
			Orientation orientation) {	
		
		
		// Passing this lets the multi-state view call createStateView for each of its states; each
		// call builds a new slideshow task factory.
		return new MultiStateOverlayView(
				article, 
				overlay,
				dataStore,
				context,
				orientation,
				this,
				_activityLifecycleService, 
				new MultiStateOverlayView.PlaySlideshowTaskFactory(),
				_signalFactory,
				_threadUtils,
				_bindingService);
	}
	
	/**
	 * Package-private callback used by views that receive this factory. It passes the factory on
	 * again, so a state can build nested overlays with the same services.
	 */
	StateView createStateView(Context context, Article article, MultiStateOverlay.State state, IOverlayDataStore dataStore, Orientation orientation, OverlayTracker tracker) {
		        
        return new StateView(context, article, state, dataStore, orientation, this, _folioViewUtils, _threadUtils, tracker, _signalFactory);

	}
	
	RemoteViews getViewForAudioNotification() {
		// The package name is taken from the application context rather than from a caller's
		// context; each call inflates a new RemoteViews.
		return new RemoteViews(MainApplication.getAppContext().getPackageName(), R.layout.audio_notification_layout);
	}

	NotificationCompat.Builder getBuilderForAudioNotification(Context context) {
		// A new builder is returned on each call, so callers do not share notification settings.
		return new NotificationCompat.Builder(context);
	}
	
}
