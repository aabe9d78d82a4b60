/*
 * Checks BitmapPool's reuse rule: a bitmap goes back to the pool only after every reference to it,
 * including one held by a PDF page over the same pixels, is released. A free bitmap is handed out
 * again only for a request of the same width and height, and it comes back cleared.
 */
package com.brironix.subaru.drive.android.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brironix.subaru.drive.android.foliomodel.Dimension;
import com.brironix.subaru.drive.android.utils.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapPoolTest {

	@Test
	public void pooledBitmapIsReusedOnlyAfterItsLastRelease() {
		BitmapPool pool = new BitmapPool(new BitmapUtils());
		Dimension size = new Dimension(40, 30);
		RefCountedBitmap first = pool.getBitmap(size, Bitmap.Config.ARGB_8888, false);
		Bitmap pixels = first.getBitmap();
		// Marking a pixel lets the end check that reuse clears it to transparent.
		pixels.setPixel(0, 0, Color.RED);
		// A PDF page over the same pixels holds its own reference.
		RefCountedPdfBitmap page = first.toPdf();
		first.release();
		// The page still holds a reference, so the same size must get a new bitmap.
		assertNotSame(pixels, pool.getBitmap(size, Bitmap.Config.ARGB_8888, false).getBitmap());

		page.release();
		// Now free, it is still not handed out for 30x40, which has the same pixel count but
		// another shape.
		assertNotSame(pixels, pool.getBitmap(new Dimension(30, 40), Bitmap.Config.ARGB_8888, false).getBitmap());
		// The 40x30 request gets back the very same Bitmap object.
		Bitmap reused = pool.getBitmap(size, Bitmap.Config.ARGB_8888, false).getBitmap();
		assertSame(pixels, reused);
		assertEquals(Color.TRANSPARENT, reused.getPixel(0, 0));
	}
}
