/*
 * Singleton that builds the folio view's controllers. The article, article content and folio
 * controllers take only the caller's arguments. The back-stack manager and the HUD controller also
 * receive the services injected into this factory. Those services are set by field injection after
 * the constructor runs, so the factory must come from the injector for those two methods to pass
 * non-null services.
 */
package com.brironix.subaru.drive.android.folioview.controller;

import android.app.Activity;
import android.content.Context;

import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory responsible for creating view controllers.
 * 
 */
@Singleton
public class ViewControllerFactory {
	@Inject SignalFactory _signalFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject SettingsService _settingsService;

	@Inject
	public ViewControllerFactory() {
	}

	public ArticleViewController createArticleController(
			Article article,
			int folioIndex,
			Context context,
			int pageIndex,
			boolean isFirstBlackFrameTransition,
			float pageToFolioRatio,
			Dimension windowDimension) {
		// Passes the arguments in the same order as this method's parameters.
		return new ArticleViewController(
				article, 
				folioIndex,
				context,
				pageIndex,
				isFirstBlackFrameTransition,
				pageToFolioRatio,
				windowDimension);
	}

	public ArticleContentViewController createArticleContentController(
			Article article,
			Context context,
			int folioIndex,
			boolean isFirstBlackFrameTransition,
			float pageToFolioRatio,
			Dimension windowDimension) {
		// Unlike createArticleController, this takes context before folioIndex and has no
		// pageIndex, so mind the order when changing either signature.
		return new ArticleContentViewController(
				article,
				context, 
				folioIndex,
				isFirstBlackFrameTransition,
				pageToFolioRatio,
				windowDimension);
	}

	public FolioViewController createFolioController(Folio folio, Context context) {
		return new FolioViewController(folio, context);
	}

	public FolioBackStackManager createBackStackManager(Folio folio) {
		// Each manager gets the factory's single shared signal factory and view utilities.
		return new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);
	}

	public HudViewController createHudViewController(Activity activity, 
			Folio folio) {
		HudViewController hudViewController = new HudViewController(activity, 
				_settingsService);
		// Initialised with the folio before it is returned, so callers receive a controller
		// already bound to it.
		hudViewController.initWithFolio(folio);
		return hudViewController;
	}
}
