/*
 * Resolves a folio's or an article's current orientation and uses it to choose between portrait
 * and landscape variants of dimensions, tiles, page counts, layout policy, smooth scrolling and
 * overlay bounds. Every article-level method goes through getArticleOrientation, which uses the
 * orientation of the article's folio, so an article never picks a variant independently of its
 * folio. Only folios that support both orientations consult the device, through the statically
 * injected DeviceUtils.
 */
package com.brironix.subaru.drive.android.folioview.controller;

import android.graphics.Rect;

import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.HtmlAsset;
import com.brironix.subaru.drive.android.foliomodel.LayoutType;
import com.brironix.subaru.drive.android.foliomodel.Overlay;
import com.brironix.subaru.drive.android.foliomodel.SupportedOrientations;
import com.brironix.subaru.drive.android.foliomodel.TargetDimension;
import com.brironix.subaru.drive.android.foliomodel.Tile;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.utils.DeviceUtils;

import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewUtils {

    @Inject
    static DeviceUtils _deviceUtils;

    @Inject
    public FolioViewUtils(){}

    public Orientation getCurrentFolioOrientation(Folio folio) {
        // LANDSCAPE_ONLY forces landscape, BOTH follows the device, and any other value falls back
        // to portrait.
        Orientation folioOrientation = Orientation.PORTRAIT;
        if (folio.getSupportedOrientations() == SupportedOrientations.BOTH) {
            Orientation deviceOrientation = _deviceUtils.getCurrentOrientation();
            folioOrientation = deviceOrientation;
        } else if (folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY) {
            folioOrientation = Orientation.LANDSCAPE;
        }

        return folioOrientation;
    }

    public Rect getCurrentOverlayBounds(Overlay overlay, Orientation orientation) {

        return orientation == Orientation.PORTRAIT ? overlay.portraitBounds : overlay.landscapeBounds;
    }

    public Rect getCurrentOverlayBounds(Overlay overlay, Article article) {
        return getCurrentOverlayBounds(overlay, getArticleOrientation(article));
    }

    public Orientation getArticleOrientation(Article article) {
        return getCurrentFolioOrientation(article.getFolio());
    }

    public boolean articleIsPortrait(Article article) {
        return getArticleOrientation(article) == Orientation.PORTRAIT;
    }

    public Dimension getCurrentFolioDimensions(Folio folio) {
        Dimension dimension;
        TargetDimension tempDimension = folio.getTargetDimensions();
        Orientation deviceOrientation = getCurrentFolioOrientation(folio);
        if (deviceOrientation == Orientation.PORTRAIT) {
            // The narrow side comes first in portrait and second otherwise, so a 768 by 1024
            // target gives (768, 1024) in portrait and (1024, 768) in landscape.
            dimension = new Dimension(tempDimension.narrowDimension, tempDimension.wideDimension);
        } else {
            dimension = new Dimension(tempDimension.wideDimension, tempDimension.narrowDimension);
        }

        return dimension;
    }

    public List<Tile> getCurrentArticleTiles(Article article) {
        List<Tile> tiles = articleIsPortrait(article) ? article.getPortraitTiles() : article.getLandscapeTiles();
        return tiles;
    }

    public int getCurrentArticleNumberOfPages(Article article) {
        int currentArticlePages = -1;
        if (articleIsPortrait(article)) {
            currentArticlePages = article.getPortraitPages();
            // -1 in the article means no explicit page count, so the tile count is used instead.
            // For example, 12 portrait tiles give 12 pages, and with a null tile list the result
            // stays -1.
            if (currentArticlePages == -1) {
                List<Tile> portraitTiles = article.getPortraitTiles();
                if (portraitTiles != null) {
                    currentArticlePages = portraitTiles.size();
                }
            }
        } else {
            currentArticlePages = article.getLandscapePages();
            if (currentArticlePages == -1) {
                List<Tile> landscapeTiles = article.getLandscapeTiles();
                if (landscapeTiles != null) {
                    currentArticlePages = landscapeTiles.size();
                }
            }
        }
        return currentArticlePages;
    }

    public LayoutType getCurrentArticleLayoutPolicy(Article article) {
        boolean articleIsPortrait = articleIsPortrait(article);
        // The policy comes from whichever orientation the article's folio is in now, so it can
        // change when the device rotates.
        LayoutType layoutType = articleIsPortrait ? article.getPortraitLayoutPolicy() : article.getLandscapeLayoutPolicy();
        return layoutType;
    }

    public boolean isCurrentArticleSmoothscrolling(Article article) {
        return articleIsPortrait(article) ? article.isPortraitSmoothscrolling() : article.isLandscapeSmoothscrolling();
    }

    public Dimension getCurrentArticleDimensions(Article article) {
        TargetDimension tempDimension = article.getTargetDimensions();
        Dimension dimension;
        if(articleIsPortrait(article)) {
            dimension = new Dimension(tempDimension.narrowDimension, tempDimension.wideDimension);
        }
        else
        {
            dimension = new Dimension(tempDimension.wideDimension, tempDimension.narrowDimension);
        }
        return dimension;
    }

    public boolean isCurrentArticleHTML(Article article) {
        List<Tile> currentTileManifest = getCurrentArticleTiles(article);
        Boolean isHTML = false;
        if (currentTileManifest != null) {
            // Stops at the first tile whose content is an HtmlAsset. A null tile list, or one with
            // no HTML tiles, gives false.
            for (Tile tile : currentTileManifest) {
                if (tile.content instanceof HtmlAsset) {
                    isHTML = true;
                    break;
                }
            }
        }
        return isHTML;
    }
}
