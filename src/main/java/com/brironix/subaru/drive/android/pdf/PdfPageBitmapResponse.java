/*
 * Result record for a page render: status and page number start at -1 until set, and the
 * ref-counted bitmap and crop box stay null until filled.
 */
package com.brironix.subaru.drive.android.pdf;

import android.graphics.Rect;

import com.brironix.subaru.drive.android.image.RefCountedPdfBitmap;

public class PdfPageBitmapResponse
{
    public int                          status      = -1;
    public int                          pageNum     = -1;
    public RefCountedPdfBitmap          refPdfBitmap= null;
    public Rect                         cropBox     = null;
    
    public PdfPageBitmapResponse()
        {}
}
