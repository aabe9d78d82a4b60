// Stand-in for the Adobe Reader engine's page-ready callback (com.adobe.reader.IPdfDocumentAdviseSink).
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IPdfDocumentAdviseSink
{
	void onPageBitmapReady(int status, int pageNum, Bitmap pageBitmap, Rect cropBox);
}
