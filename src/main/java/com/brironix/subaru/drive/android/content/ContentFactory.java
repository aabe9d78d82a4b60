/*
 * Turns a tile of an article into a displayable IContent, choosing the view by the runtime type of
 * the tile's content. Raster and PDF content become a CrossfadeView that layers an optional
 * thumbnail background under a foreground, with an extra viewport layer for PDFs. HTML content
 * becomes an HtmlAssetView. Renderers come from the injected RendererFactory, and the injected
 * SignalFactory is passed to every view built here.
 */
package com.brironix.subaru.drive.android.content;

import android.content.Context;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.HtmlAsset;
import com.brironix.subaru.drive.android.foliomodel.PdfAsset;
import com.brironix.subaru.drive.android.foliomodel.RasterAsset;
import com.brironix.subaru.drive.android.foliomodel.Tile;
import com.brironix.subaru.drive.android.folioview.controller.FolioViewUtils;
import com.brironix.subaru.drive.android.folioview.model.FolioViewModel;
import com.brironix.subaru.drive.android.image.BitmapFactory;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.pdf.PdfManager;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.ActivityLifecycleService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory {

    /**
     * All fields are set by field injection after the no-argument constructor runs, so none of
     * them can be used from inside the constructor.
     */
    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject BitmapFactory _bitmapFactory;
    @Inject FolioViewModel _folioViewModel;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject PdfManager _pdfManager;
    @Inject RendererFactory _rendererFactory;
    @Inject SignalFactory _signalFactory;

    @Inject
    public ContentFactory() { }

    /**
     * Returns null when the tile is null or its content is none of RasterAsset, PdfAsset or
     * HtmlAsset, so callers must handle a null result.
     */
    public IContent contentForTile(Article article, Tile tile, Context context) {
        IContent content = null;

        if (tile != null) {
            RasterAsset thumbnail = null;
            // A browse thumbnail of any other type, or none at all, is treated as no thumbnail,
            // and raster and PDF content then get no background layer.
            if (tile.browseThumbnail instanceof RasterAsset) thumbnail = (RasterAsset)tile.browseThumbnail;

            if (tile.content instanceof RasterAsset) {
                content = contentForRasterAsset(article, (RasterAsset)tile.content, thumbnail, context);
            } else if (tile.content instanceof PdfAsset) {
                content = contentForPdfAsset(article, (PdfAsset)tile.content, thumbnail, context);
            } else if (tile.content instanceof HtmlAsset) {
                content = contentForHtmlAsset(article, (HtmlAsset)tile.content, thumbnail, context);
            }
        }

        return content;
    }

    private CrossfadeView contentForRasterAsset(Article article, RasterAsset asset, RasterAsset browseThumbnail, Context context) {
        AssetView backgroundView = browseThumbnail == null ? null : new AssetView(context, browseThumbnail, _rendererFactory.rendererForAsset(article, browseThumbnail), LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);
        // The foreground is always built; the viewport slot passed to CrossfadeView is null
        // because a raster tile has only these two layers.
        AssetView foregroundView = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);
        return new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, backgroundView, foregroundView, null, _signalFactory, -1);
    }

    private CrossfadeView contentForPdfAsset(Article article, PdfAsset asset, RasterAsset browseThumbnail, Context context) {
        // As in the raster path, the background layer is optional; a PDF tile without a raster
        // thumbnail gets a null background.
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", asset.uri.toString(), browseThumbnail == null ? null : browseThumbnail.uri);

        AssetView backgroundView = browseThumbnail == null ? null : new AssetView(context, browseThumbnail, _rendererFactory.rendererForAsset(article, browseThumbnail), LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);
        // The same PDF asset backs both the foreground and the viewport layer; they differ only in
        // the last flag given to rendererForPdfAsset and in their load priority, TILE_FOREGROUND
        // versus TILE_VIEWPORT.
        AssetView foregroundView = new AssetView(context, asset, _rendererFactory.rendererForPdfAsset(article, asset, false, false), LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);
        AssetView viewportView = new AssetView(context, asset, _rendererFactory.rendererForPdfAsset(article, asset, false, true), LoadPriority.ContentType.TILE_VIEWPORT, _signalFactory);
        return new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, backgroundView, foregroundView, viewportView, _signalFactory, -1);
    }

    private IContent contentForHtmlAsset(Article article, HtmlAsset asset, RasterAsset browseThumbnail, Context context) {
        DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");
        // The browse thumbnail is unused here. The named anchor and trust flag are read from the
        // article when the view is built, and only this view also receives the activity lifecycle
        // service.
        return new HtmlAssetView(context, asset, LoadPriority.ContentType.TILE_FOREGROUND, article.getAndResetNamedAnchor(), article.isTrustedContent(), _signalFactory, _activityLifecycleService);
    }
}
