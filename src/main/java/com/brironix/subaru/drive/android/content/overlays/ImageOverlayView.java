/*
 * Draws an image or PDF overlay asset inside its overlay bounds. With useAssetScaling set, sizing
 * and drawing are left to AssetView; otherwise the constructor derives overlay and asset
 * dimensions for the given orientation and configures the renderer with them, and onDraw places
 * the latest rendered bitmap in a rect computed by updateRects. For content the renderer cannot
 * scale, paintBackgroundColor fills the area around the placed overlay with the overlay's
 * background color. The rects and dimensions stay null in asset-scaling mode, so the other paths
 * must run only when that flag is false.
 */
package com.brironix.subaru.drive.android.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.brironix.subaru.drive.android.content.AbstractRenderer;
import com.brironix.subaru.drive.android.content.AssetView;
import com.brironix.subaru.drive.android.content.LoadPriority;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.Asset;
import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.foliomodel.ImageOverlay;
import com.brironix.subaru.drive.android.foliomodel.PdfAsset;
import com.brironix.subaru.drive.android.foliomodel.RasterAsset;
import com.brironix.subaru.drive.android.foliomodel.ScalingBehavior;
import com.brironix.subaru.drive.android.image.RefCountedPdfBitmap;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Orientation;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.PdfUtils;

public class ImageOverlayView extends AssetView implements IOverlayView {

	private final Article _article;
	private final ImageOverlay _overlay;

	/**
	 * Rects and paint are reused on every draw rather than allocated per frame.
	 */
	private final Background _background = new Background();

	private final Rect _screenRect;
	/**
	 * Starts as the full asset size and is replaced by the rendered bitmap's crop box once a
	 * non-empty one is known.
	 */
	private final Rect _cropBox;
	private final Rect _overlayRect;
	private final Dimension _overlayDimensions;
	private final Dimension _assetDimensions;

	private final boolean _useAssetScaling;

	private class Background {
		public final Rect above = new Rect();
		public final Rect bottom = new Rect();
		
		public final Rect left = new Rect();
		public final Rect right = new Rect();
		
		public final Paint paint = new Paint();
	}

	public ImageOverlayView(final Context context, final Article article, final ImageOverlay overlay,
		final Asset asset, Orientation orientation, final AbstractRenderer renderer,
		final LoadPriority.ContentType contentType, final SignalFactory signalFactory, boolean useAssetScaling) {
		super(context, asset, renderer, contentType, signalFactory);

		if (article == null) {
			throw new IllegalArgumentException("Article is null");
		}
		
		if (overlay == null) {
			throw new IllegalArgumentException("Overlay is null");
		}

		_article = article;
		_overlay = overlay;

		_useAssetScaling = useAssetScaling;
		if (_useAssetScaling) {
			_screenRect = null;
			_cropBox = null;
			_overlayRect = null;
			_overlayDimensions = null;
			_assetDimensions = null;
		} else {
			_screenRect = new Rect();
			_cropBox = new Rect();
			_overlayRect = new Rect();

			if (orientation == Orientation.PORTRAIT) {
				_screenRect.set(0, 0, _overlay.portraitBounds.width(), _overlay.portraitBounds.height());
				_overlayDimensions = new Dimension(_overlay.portraitBounds.width(), _overlay.portraitBounds.height());
			} else {
				_screenRect.set(0, 0, _overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
				_overlayDimensions = new Dimension(_overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
			}

			if (_asset instanceof RasterAsset) {
				// A raster asset takes its size from the overlay's asset for this orientation
				// rather than from _asset; a missing size rejects construction.
				Asset pdfAsset = orientation == Orientation.PORTRAIT ? overlay.portraitAsset : overlay.landscapeAsset;
				if (pdfAsset.size == null) {
					throw new IllegalArgumentException("pdfAsset size is null");
				}
				_cropBox.set(0, 0, pdfAsset.size.width, pdfAsset.size.height);
				_assetDimensions = new Dimension(pdfAsset.size.width, pdfAsset.size.height);
			} else {
				_cropBox.set(0, 0, _asset.size.width, _asset.size.height);
				_assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
			}

			// This is the maximum amount that the content can be scaled by.
			if (_overlay.scalingBehavior != ScalingBehavior.NONE) {
				// E.g. overlay 1024x768 and asset 512x512 give min(2.0, 1.5) = 1.5.
				_scalingFactorAdjuster = Math.min(((float) _overlayDimensions.width / _assetDimensions.width),
					((float) _overlayDimensions.height / _assetDimensions.height));
			}

			_renderer.setScalingBehavior(_overlay.scalingBehavior);
			_renderer.setContentDeclaredSize(_assetDimensions);
			_renderer.setWindowSize(_overlayDimensions);
			_renderer.setHorizontalJustification(_overlay.horizontalJustification);
			_renderer.setVerticalJustification(_overlay.verticalJustification);
		}

	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (_useAssetScaling) {
			super.onSizeChanged(w, h, oldw, oldh);
		} else {
			// The measured view size replaces the bounds-based window size set in the constructor.
			_screenRect.set(0, 0, w, h);
			_renderer.setWindowSize(new Dimension(w, h));

			DpsLog.v(DpsLogCategory.PDF,
				"ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)",
				true, _screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (_useAssetScaling) {
			super.onDraw(canvas);
		} else {
			// A newly posted bitmap replaces the drawn one, which is released first because
			// bitmaps are reference counted.
			if (_postedBitmap != null) {
				if (_canvasBitmap != null) {
					_canvasBitmap.release();
					_canvasBitmap = null;
				}

				_canvasBitmap = _postedBitmap;
				_postedBitmap = null;
			}

			// The PDF is zoomable (i.e ie a 'normal' PDF)
			if (_renderer.isViewportScalable()) {

				// The bitmap is drawn only with a non-empty viewport and when it was rendered at
				// the current scaling factor, which differs from the anchor factor; otherwise the
				// view is cleared to transparent.
				if (_canvasBitmap != null && _canvasBitmap.getViewport() != null
					&& !_canvasBitmap.getViewport().isEmpty()
					&& (_scalingFactor != _anchorScalingFactor && _canvasBitmap.getScalingFactor() == _scalingFactor)) {

					updateRects(_canvasBitmap.getViewport());
					canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);

				} else {
					canvas.drawColor(0);
				}

			} else { // The PDF is draw to fit (i.e a 'fitted' PDF)
				// Until a bitmap arrives, the current viewport is used for placement.
				updateRects((_canvasBitmap == null ? _currentViewport : _canvasBitmap.getViewport()));
				paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);

				if (_canvasBitmap == null || _canvasBitmap.getBitmap() == null) {
					// With no bitmap yet, only the bitmap rect is filled with the PDF background
					// color as a placeholder.
					canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
					canvas.drawColor(_overlay.pdfBackgroundColor);
				} else {
					canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
				}
			}
		}
	}

	private void paintBackgroundColor(Canvas canvas, Rect targetRect, int color) {
		// Top and bottom bands span the full width; left and right cover only the target's height,
		// so corners are not painted twice. E.g. canvas 800x600 and target (100,50,700,550) give
		// bands of 800x50, 800x50, 100x500 and 100x500; empty bands are skipped.
		_background.above.set(0, 0, canvas.getWidth(), targetRect.top);
		_background.bottom.set(0, targetRect.bottom, canvas.getWidth(), canvas.getHeight());

		_background.left.set(0, targetRect.top, targetRect.left, targetRect.bottom);
		_background.right.set(targetRect.right, targetRect.top, canvas.getWidth(), targetRect.bottom);

		_background.paint.setColor(color);
		if (!_background.above.isEmpty()) {
			canvas.drawRect(_background.above, _background.paint);
		}

		if (!_background.left.isEmpty()) {
			canvas.drawRect(_background.left, _background.paint);
		}

		if (!_background.right.isEmpty()) {
			canvas.drawRect(_background.right, _background.paint);
		}

		if (!_background.bottom.isEmpty()) {
			canvas.drawRect(_background.bottom, _background.paint);
		}
	}

	private void updateRects(final Rect viewport) {

		Rect cropBox = null;
		// Only a PDF bitmap that has a bitmap carries a crop box; otherwise the crop box kept from
		// earlier calls is used.
		if (_canvasBitmap instanceof RefCountedPdfBitmap && _canvasBitmap.getBitmap() != null) {
			cropBox = ((RefCountedPdfBitmap) _canvasBitmap).getCropBox();
		}

		if (cropBox != null && !cropBox.isEmpty()) {
			_cropBox.set(cropBox);
		}

		_overlayRect.set(PdfUtils.calculateOverlayRect(new Dimension(_screenRect.width(), _screenRect.height()),
			new Dimension(_cropBox.width(), _cropBox.height()), _overlay.scalingBehavior,
			_scalingFactor, _overlay.verticalJustification, _overlay.horizontalJustification));

		// Default bitmap offset to the calculated overlay rect
		int left = _overlayRect.left;
		int top = _overlayRect.top;

		// Make sure we don't shift the bitmap to the left or above the viewport
		if (viewport != null && !viewport.isEmpty()) {
			// The bitmap may start further right or lower than the overlay rect, never above or
			// left of the viewport.
			left = Math.max(left, viewport.left);
			top = Math.max(top, viewport.top);
		}

		// For a scalable PDF, the bitmap rect takes the size of the rendered bitmap
		if (_asset instanceof PdfAsset && _renderer.isViewportScalable() && _canvasBitmap != null
			&& _canvasBitmap.getBitmap() != null) {
			_canvasBitmapRect.set(left, top, left + _canvasBitmap.getBitmap().getWidth(), top
				+ _canvasBitmap.getBitmap().getHeight());
		} else {
			// Otherwise the bitmap is stretched to the overlay rect's size.
			_canvasBitmapRect.set(left, top, left + _overlayRect.width(), top + _overlayRect.height());
		}

		int threshold = 3;
		// For same-size isomorphic content whose crop box is within 2 px of the asset size, edges
		// within 2 px of the screen edges snap to them; e.g. left 2 becomes 0 and right 1022 on a
		// 1024-wide screen becomes 1024, removing rounding slivers.
		if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC && _overlayDimensions.equals(_assetDimensions)
			&& Math.abs(_assetDimensions.width - _cropBox.width()) < threshold
			&& Math.abs(_assetDimensions.height - _cropBox.height()) < threshold) {
			_canvasBitmapRect.left = (Math.abs(_canvasBitmapRect.left - _screenRect.left) < threshold) ? _screenRect.left
				: _canvasBitmapRect.left;
			_canvasBitmapRect.top = (Math.abs(_canvasBitmapRect.top - _screenRect.top) < threshold) ? _screenRect.top
				: _canvasBitmapRect.top;
			_canvasBitmapRect.right = (Math.abs(_canvasBitmapRect.right - _screenRect.right) < threshold) ? _screenRect.right
				: _canvasBitmapRect.right;
			_canvasBitmapRect.bottom = (Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < threshold) ? _screenRect.bottom
				: _canvasBitmapRect.bottom;
			// Snap _overlayRect to the corrected _canvasBitmapRect
			_overlayRect.set(_canvasBitmapRect);
		}
	}

	/**
	 * Gets the data of this view.
	 * 
	 * @return the data displayed in this view
	 */
	@Override
	public ImageOverlay getData() {
		return _overlay;
	}

	@Override
	public Article getArticle() {
		return _article;
	}

}
