/*
 * Builds the bindings the application's object graph needs beyond @Inject constructors, all
 * derived from the one MainApplication passed to the constructor. The same application object is
 * handed out as Context, Application and MainApplication, and the Resources and
 * ConnectivityManager are read from it. Two interfaces are bound to concrete singletons the graph
 * builds itself: AuthenticationProvider to EntitlementService and DownloadManager to
 * StackDownloadManager. A single-thread scheduler and the process-wide image loader are cached for
 * the graph's life, while the object graph and AnimatorSetFactory are produced again on every
 * injection. Because the module is marked incomplete and a library, its bindings may depend on
 * types provided elsewhere and need not all be used.
 */
package com.brironix.subaru.drive.android;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.brironix.subaru.drive.android.analytics.overlays.OverlayStartTracker;
import com.brironix.subaru.drive.android.analytics.overlays.OverlayTracker;
import com.brironix.subaru.drive.android.analytics.overlays.VideoOverlayTracker;
import com.brironix.subaru.drive.android.auth.AuthenticationFragment;
import com.brironix.subaru.drive.android.auth.AuthenticationProvider;
import com.brironix.subaru.drive.android.content.AssetView;
import com.brironix.subaru.drive.android.content.CrossfadeView;
import com.brironix.subaru.drive.android.content.HtmlAssetView;
import com.brironix.subaru.drive.android.content.MediaPlaybackManager;
import com.brironix.subaru.drive.android.content.MemoryManager;
import com.brironix.subaru.drive.android.content.overlays.AnimatorSetFactory;
import com.brironix.subaru.drive.android.content.overlays.BackgroundAudioService;
import com.brironix.subaru.drive.android.content.overlays.CrossfadeOverlayView;
import com.brironix.subaru.drive.android.content.overlays.CustomVideoControls;
import com.brironix.subaru.drive.android.content.overlays.CustomVideoView;
import com.brironix.subaru.drive.android.content.overlays.FullscreenCustomVideoControls;
import com.brironix.subaru.drive.android.content.overlays.FullscreenVideoActivity;
import com.brironix.subaru.drive.android.content.overlays.ImageOverlayView;
import com.brironix.subaru.drive.android.content.overlays.ImagePanOverlayView;
import com.brironix.subaru.drive.android.content.overlays.ImageSequenceOverlayView;
import com.brironix.subaru.drive.android.content.overlays.ScrollableFrameOverlayView;
import com.brironix.subaru.drive.android.content.overlays.SlideshowAnimator;
import com.brironix.subaru.drive.android.content.overlays.VideoOverlayView;
import com.brironix.subaru.drive.android.content.overlays.binding.OverlayActionTasks;
import com.brironix.subaru.drive.android.content.overlays.binding.OverlayBindingActionService;
import com.brironix.subaru.drive.android.content.overlays.web.WebOverlayView;
import com.brironix.subaru.drive.android.entitlement.EntitlementService;
import com.brironix.subaru.drive.android.folioview.FolioActivity;
import com.brironix.subaru.drive.android.folioview.controller.ArticleContentViewController;
import com.brironix.subaru.drive.android.folioview.controller.ArticleViewController;
import com.brironix.subaru.drive.android.folioview.controller.FolioViewController;
import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;
import com.brironix.subaru.drive.android.folioview.model.VideoOverlayViewModel;
import com.brironix.subaru.drive.android.folioview.toc.TocListAdapter;
import com.brironix.subaru.drive.android.folioview.toc.TocListItemView;
import com.brironix.subaru.drive.android.folioview.toc.TocListView;
import com.brironix.subaru.drive.android.folioview.view.ArticleInfoView;
import com.brironix.subaru.drive.android.image.BitmapFactory;
import com.brironix.subaru.drive.android.jsapi.JsApiMediator;
import com.brironix.subaru.drive.android.jsapi.LibraryApiMediator;
import com.brironix.subaru.drive.android.jsapi.ReadingApiMediator;
import com.brironix.subaru.drive.android.library.CoverGridView;
import com.brironix.subaru.drive.android.library.CoverView;
import com.brironix.subaru.drive.android.library.EntitlementBannerView;
import com.brironix.subaru.drive.android.library.HtmlLibraryView;
import com.brironix.subaru.drive.android.library.model.LibraryViewModel;
import com.brironix.subaru.drive.android.library.operation.ArticleParse;
import com.brironix.subaru.drive.android.library.operation.BaseFolioDownload;
import com.brironix.subaru.drive.android.library.operation.BaseSectionDownload;
import com.brironix.subaru.drive.android.library.operation.DownloadManager;
import com.brironix.subaru.drive.android.library.operation.FolioArchive;
import com.brironix.subaru.drive.android.library.operation.FolioDownload;
import com.brironix.subaru.drive.android.library.operation.FolioParse;
import com.brironix.subaru.drive.android.library.operation.FolioPurchase;
import com.brironix.subaru.drive.android.library.operation.FolioUpdate;
import com.brironix.subaru.drive.android.library.operation.GetFolioInfo;
import com.brironix.subaru.drive.android.library.operation.LibraryUpdate;
import com.brironix.subaru.drive.android.library.operation.LoadPreview;
import com.brironix.subaru.drive.android.library.operation.PartDownload;
import com.brironix.subaru.drive.android.library.operation.RegisterReceipt;
import com.brironix.subaru.drive.android.library.operation.SectionDownload;
import com.brironix.subaru.drive.android.library.operation.SectionUpdate;
import com.brironix.subaru.drive.android.library.operation.SignIn;
import com.brironix.subaru.drive.android.library.operation.SignOut;
import com.brironix.subaru.drive.android.library.operation.StackDownloadManager;
import com.brironix.subaru.drive.android.library.operation.Subscribe;
import com.brironix.subaru.drive.android.library.operation.ViewFolio;
import com.brironix.subaru.drive.android.library.settings.SettingsFragment;
import com.brironix.subaru.drive.android.library.settings.StorageSelectorFragment;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.OtherFolioPart;
import com.brironix.subaru.drive.android.model.Section;
import com.brironix.subaru.drive.android.model.Subscription;
import com.brironix.subaru.drive.android.pdf.MuPdfLibrary;
import com.brironix.subaru.drive.android.pdf.PdfManager;
import com.brironix.subaru.drive.android.persistence.UpgradeHelper;
import com.brironix.subaru.drive.android.placeholder.SdcardBrowserActivity;
import com.brironix.subaru.drive.android.signal.collection.SignalingArrayList;
import com.brironix.subaru.drive.android.signal.collection.SignalingHashMap;
import com.brironix.subaru.drive.android.utils.ExternalIntentHandler;
import com.brironix.subaru.drive.android.utils.StorageLocation;
import com.brironix.subaru.drive.android.webview.DpsWebViewClient;
import com.brironix.subaru.drive.android.webview.DpsWebViewGestureListener;
import com.brironix.subaru.drive.android.webview.DpsWebViewJavascriptInterface;
import com.brironix.subaru.drive.android.webview.InAppBrowserFragment;
import com.brironix.subaru.drive.android.webview.JavascriptEventToViewerGesture;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

/**
 * The application's Dagger module: every object the graph injects, the classes whose statics it
 * injects (in this order: the signaling collections first, because other field initialisers build
 * them), and the bindings that no @Inject constructor makes.
 */
@Module(
	injects = {
		LibraryActivity.class, NativeLibraryFragment.class, HtmlLibraryFragment.class,
		AuthenticationFragment.class, SdcardBrowserActivity.class,
		CoverGridView.class, CoverView.class, EntitlementBannerView.class, HtmlLibraryView.class,
		LibraryViewModel.class, SettingsFragment.class, StorageSelectorFragment.class,
		StackDownloadManager.class, LibraryUpdate.class, GetFolioInfo.class, SignIn.class, SignOut.class,
		Subscribe.class, FolioDownload.class, FolioUpdate.class, FolioPurchase.class, RegisterReceipt.class,
		FolioArchive.class, LoadPreview.class, ViewFolio.class, SectionDownload.class, SectionUpdate.class,
		PartDownload.class, FolioParse.class, ArticleParse.class,
		Folio.class, Article.class, OtherFolioPart.class, Section.class, Subscription.class,
		UpgradeHelper.class, BitmapFactory.class,
		AssetView.class, CrossfadeView.class, HtmlAssetView.class, MemoryManager.class, MediaPlaybackManager.class,
		ImageOverlayView.class, CrossfadeOverlayView.class, FullscreenVideoActivity.class, SlideshowAnimator.class,
		CustomVideoView.class, ImagePanOverlayView.class, CustomVideoControls.class,
		FullscreenCustomVideoControls.class, VideoOverlayView.class, BackgroundAudioService.class,
		ScrollableFrameOverlayView.class, ImageSequenceOverlayView.class,
		WebOverlayView.class, OverlayBindingActionService.class, OverlayActionTasks.ParallelActionTask.class,
		OverlayActionTasks.OpenLinkActionTask.class, VideoOverlayViewModel.class,
		TocListItemView.class, TocListAdapter.class, TocListView.class, ArticleInfoView.class,
		FolioViewController.class, ArticleViewController.class, ArticleContentViewController.class,
		FolioActivity.class, PdfManager.class,
		JsApiMediator.class, LibraryApiMediator.class, ReadingApiMediator.class,
		ExternalIntentHandler.class, StorageLocation.class,
		InAppBrowserFragment.class, DpsWebViewJavascriptInterface.class, DpsWebViewGestureListener.class,
		DpsWebViewClient.class, JavascriptEventToViewerGesture.class,
		OverlayTracker.class, OverlayStartTracker.class, VideoOverlayTracker.class
	},
	staticInjections = {
		SignalingArrayList.class, SignalingHashMap.class,
		FolioViewUtils.class, BitmapFactory.class,
		BaseFolioDownload.class, BaseSectionDownload.class, FolioArchive.class, OtherFolioPart.class,
		Folio.class, Article.class, Section.class, Subscription.class,
		MuPdfLibrary.class
	},
	complete = false,
	library = true
)
public class ApplicationModule
{
	// The application every provider reads from; it is set once and lives as long as the module.
	private final MainApplication _application;

	// The graph cannot build the application itself, so it is passed in here and the first three
	// providers return exactly this instance.
	public ApplicationModule(MainApplication application)
	{
		_application = application;
	}

	// Context, Application and MainApplication all resolve to the same object, so code asking for
	// any of them shares one instance.
	@Provides @Singleton
	Context provideContext()
	{
		return _application;
	}

	@Provides @Singleton
	Application provideApplication()
	{
		return _application;
	}

	@Provides @Singleton
	MainApplication provideMainApplication()
	{
		return _application;
	}

	// Cached on first request: every later injection gets the Resources object that getResources
	// returned that first time.
	@Provides @Singleton
	Resources provideResources()
	{
		return _application.getResources();
	}

	// Looked up by Context.CONNECTIVITY_SERVICE and cast; the result is cached like the other
	// singletons.
	@Provides @Singleton
	ConnectivityManager provideConnectivityManager()
	{
		return (ConnectivityManager) _application.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	// Unscoped, so each injection asks the application for its graph again rather than keeping a
	// copy in this module.
	@Provides
	ObjectGraph provideObjectGraph()
	{
		return _application.getApplicationGraph();
	}

	// Binds the interface to the graph's EntitlementService. With @Singleton, every
	// AuthenticationProvider injection receives the instance returned on the first request.
	@Provides @Singleton
	AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService)
	{
		return entitlementService;
	}

	/**
	 * One download stack for the whole app: covers, downloads and archives share its queue.
	 */
	@Provides @Singleton
	DownloadManager provideDownloadManager(StackDownloadManager downloadManager)
	{
		return downloadManager;
	}

	// One thread serves every scheduled task, so tasks run one at a time and a long task delays
	// those due after it.
	@Provides @Singleton
	ScheduledExecutorService provideScheduledExecutorService()
	{
		return Executors.newSingleThreadScheduledExecutor();
	}

	// ImageLoader.getInstance returns the library's process-wide loader, so this provider only
	// decides whether to configure it.
	@Provides @Singleton
	ImageLoader provideImageLoader()
	{
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The isInited check leaves a loader that was configured before this provider ran exactly
		// as it is.
		if (!imageLoader.isInited())
		{
			// LoadPreview reads the image that loadImageSync leaves in the disc cache
			imageLoader.init(new ImageLoaderConfiguration.Builder(_application).defaultDisplayImageOptions(
				new DisplayImageOptions.Builder().cacheOnDisc(true).build()).build());
		}
		// Any loader configured by this provider caches on disc by default, so every display call
		// that takes the default options writes its image there.
		return imageLoader;
	}

	// Not scoped: each injection gets a new factory, so no animator state is shared between users.
	@Provides
	AnimatorSetFactory provideAnimatorSetFactory()
	{
		return new AnimatorSetFactory();
	}
}
