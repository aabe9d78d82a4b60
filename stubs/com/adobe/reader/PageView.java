// Stand-in for the Adobe Reader engine's page view (com.adobe.reader.PageView): opens the document and draws the asked page area on the viewer's worker thread through the MuPDFCore stand-in (a plain page), then calls the document back.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.mupdf.MuPDFCore;
import com.brironix.subaru.drive.android.pdf.PdfPageBitmapRequest;
import com.brironix.subaru.drive.android.pdf.TetraPdfDocument;

import java.util.concurrent.atomic.AtomicInteger;

public class PageView
{
	private static final int STATUS_OK = 0;
	private static final int STATUS_FAILED = 1;
	private static final int STATUS_OUT_OF_MEMORY = 7;

	private final TetraPdfDocument _document;
	// Bumped by cancel and close: work posted before that calls nobody back.
	private final AtomicInteger _generation = new AtomicInteger();
	// Used on the worker thread only.
	private MuPDFCore _core = null;

	public PageView(TetraPdfDocument document)
	{
		_document = document;
	}

	public void openDocument(final PdfPageBitmapRequest request)
	{
		final int generation = _generation.get();
		_document.postToWorkerThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (_core == null) {
					try {
						_core = new MuPDFCore(null, request.filePath);
					} catch (Exception e) {
						report(generation, request.pageNum, STATUS_FAILED, null, null);
						return;
					}
				}
				_document.onOpened();
				render(generation, request);
			}
		});
	}

	public void getPageBitmap(final PdfPageBitmapRequest request)
	{
		final int generation = _generation.get();
		_document.postToWorkerThread(new Runnable()
		{
			@Override
			public void run()
			{
				render(generation, request);
			}
		});
	}

	public void cancelGetPageBitmap()
	{
		_generation.incrementAndGet();
	}

	public void closeDocument()
	{
		_generation.incrementAndGet();
		_document.postToWorkerThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (_core != null) {
					_core.onDestroy();
					_core = null;
				}
			}
		});
	}

	private void render(int generation, PdfPageBitmapRequest request)
	{
		if (_core == null) {
			report(generation, request.pageNum, STATUS_FAILED, null, null);
			return;
		}
		Rect src = request.srcRect;
		int pageW = (int) Math.round(request.declaredSize.width * request.zoomLevel);
		int pageH = (int) Math.round(request.declaredSize.height * request.zoomLevel);
		Bitmap bitmap = null;
		int status;
		try {
			bitmap = Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.ARGB_8888);
			_core.drawPage(bitmap, request.pageNum, pageW, pageH, src.left, src.top, src.width(), src.height(),
					request.isOverlay);
			status = STATUS_OK;
		} catch (OutOfMemoryError e) {
			bitmap = null;
			status = STATUS_OUT_OF_MEMORY;
		} catch (RuntimeException e) {
			bitmap = null;
			status = STATUS_FAILED;
		}
		report(generation, request.pageNum, status, bitmap,
				new Rect(0, 0, request.declaredSize.width, request.declaredSize.height));
	}

	private void report(int generation, int pageNum, int status, Bitmap bitmap, Rect cropBox)
	{
		if (generation == _generation.get()) {
			_document.onPageBitmapReady(pageNum, status, bitmap, cropBox);
		}
	}
}
