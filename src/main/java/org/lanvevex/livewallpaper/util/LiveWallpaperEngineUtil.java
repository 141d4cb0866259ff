/*
 * Decodes an image file at a reduced sample size near the target, then scales it so it covers the
 * whole target while keeping its aspect ratio. The first decode reads only the dimensions. It
 * returns null when the dimensions cannot be read or the full decode fails.
 */
package org.lanvevex.livewallpaper.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class LiveWallpaperEngineUtil {

	public static Bitmap scaleImage(File imagePath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(imagePath.getAbsolutePath(), options);

		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;

		// Unreadable headers leave the out dimensions negative.
		if ((imageWidth < 0) || (imageHeight < 0)) {
			return null;
		}

		int scale = 1;

		// Largest power-of-two sample size that still keeps the image at least as big as the target
		if ((imageWidth * imageHeight) > (width * height)) {
			final int halfHeight = imageHeight / 2;
			final int halfWidth = imageWidth / 2;

			// For a 4000x3000 image and a 1000x700 target, half sizes are 2000x1500. The scale
			// then goes 1→2 (1500≥700, 2000≥1000), 2→4 (750≥700, 1000≥1000), then stops at 375,
			// giving about 1000x750.
			while ((halfHeight / scale >= height) && (halfWidth / scale >= width)) {
				scale *= 2;
			}
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		// Prevents density-based rescaling, so the size depends only on inSampleSize.
		options.inScaled = false;
		Bitmap wallpaperBitmap = BitmapFactory.decodeFile(imagePath.getAbsolutePath(), options);

		if (wallpaperBitmap != null) {
			float imageRatio = (float) wallpaperBitmap.getWidth() / wallpaperBitmap.getHeight();

			// Cover fit: the side that would fall short is set to the target and the other follows
			// the ratio. For a 1080x1920 portrait target and a 1.5 ratio, 1920 × 1.5 = 2880 ≥
			// 1080, so the result is 2880x1920, and the centred draw crops it.
			if (height >= width) {
				if ((height * imageRatio) >= width) {
					wallpaperBitmap = Bitmap.createScaledBitmap(wallpaperBitmap, (int) (height * imageRatio), height, true);
				} else {
					wallpaperBitmap = Bitmap.createScaledBitmap(wallpaperBitmap, width, (int) (width / imageRatio), true);
				}
			} else {
				if ((width / imageRatio) >= height) {
					wallpaperBitmap = Bitmap.createScaledBitmap(wallpaperBitmap, width, (int) (width / imageRatio), true);
				} else {
					wallpaperBitmap = Bitmap.createScaledBitmap(wallpaperBitmap, (int) (height * imageRatio), height, true);
				}
			}
		}

		return wallpaperBitmap;
	}
}
