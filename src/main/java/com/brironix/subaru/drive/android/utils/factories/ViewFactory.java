/*
 * Builds the folio views: the 2D scroll view and the drawer layout come from XML layouts through
 * the context's LayoutInflater, while ArticleView is constructed directly. Each call returns a new
 * view with no parent.
 */
package com.brironix.subaru.drive.android.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.folioview.toc.TocListView;
import com.brironix.subaru.drive.android.folioview.view.ArticleView;
import com.brironix.subaru.drive.android.folioview.view.FolioDrawerLayout;
import com.brironix.subaru.drive.android.folioview.view.ScrollView2D;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The ViewFactory produces new View objects as needed.
 */
@Singleton
public class ViewFactory
{
	/**
	 * This class SHOULD only be created via dependency injection where needed.
	 */
	@Inject
	public ViewFactory(){}
	
	/**
	 * Creates a new scroll view from given container context
	 */
	public ScrollView2D createScrollView(Context context)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing null as the root inflates the view detached with no parent, so the caller must
		// add it to a container.
		return (ScrollView2D) inflater.inflate(R.layout.scrollview2d, null);
	}
	
	public ArticleView createArticleView(Context context)
	{
		ArticleView articleView = new ArticleView(context);
		return articleView;
	}
	
	public FolioDrawerLayout createFolioView(Context context)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FolioDrawerLayout folioView = (FolioDrawerLayout) inflater.inflate(R.layout.view_folioview_drawerlayout, null);
		TocListView drawerView = (TocListView) folioView.findViewById(R.id.folioview_tocdrawer);
		// Gives the TocListView found in the inflated layout a reference to its enclosing drawer
		// layout before the view is returned.
		drawerView.setDrawerLayout(folioView);
		return folioView;
	}
}
