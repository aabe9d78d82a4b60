package com.brironix.subaru.drive.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapUtils {

	@Inject public BitmapUtils() { }
	
	/**
	 * Create a set of {@link BitmapFactory} options that reuse an existing bitmap's resources.
	 */
	public BitmapFactory.Options createOptionsToRecycle(Bitmap inBitmap, int inSampleSize) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// inBitmap must be mutable and big enough for the decoded image, otherwise decoding can
		// fail.
		options.inBitmap = inBitmap;
		options.inSampleSize = inSampleSize;
		options.inMutable = true;
		return options;
	}
	
	/**
	 * Estimates the amount of memory used to store a bitmap of this size.
	 * Uses the default bitmap configuration.
	 */
	public int getEstimatedBitmapSizeInBytes(int width, int height) {
		return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Estimates the amount of memory used to store a bitmap of this size.
	 */
	public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config) {
		// Plain int multiplication, so very large sizes overflow; for example 1024 x 768 x 4 =
		// 3,145,728 bytes.
		return width * height * getBytesPerPixel(config);
	}

	/**
	 * Gets the number of bytes used per pixel for the given bitmap configuration.
	 */
	public int getBytesPerPixel(Bitmap.Config config) {
		// Calculate the pixel byte size from the config
		int bytesPerPixel = 4;
		switch (config) {
			case ALPHA_8: 
				bytesPerPixel = 1;
				break;
			case RGB_565:
				bytesPerPixel = 2;
				break;
			case ARGB_4444:
				// On KitKat and later ARGB_4444 keeps the default of 4 bytes per pixel.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					// Counted as two bytes per pixel only before KitKat
					bytesPerPixel = 2;
				}
				break;
			case ARGB_8888:
				bytesPerPixel = 4;
				break;
			default:
				// Configs not listed above, for example ones added in later platform versions,
				// throw instead of being estimated.
				throw new IllegalArgumentException("Unsupported config: " + config);
		}
		
		return bytesPerPixel;
	}
	
}
