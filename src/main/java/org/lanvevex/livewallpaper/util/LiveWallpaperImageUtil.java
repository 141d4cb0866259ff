/*
 * Copies images into the app's private files directory by decoding them and re-encoding them as
 * JPEG at quality 75, from assets or from a file path. It also checks existence, builds absolute
 * paths, renames and deletes. One static bitmapCache holds the decoded image between decode and
 * compress and is recycled afterwards.
 */
package org.lanvevex.livewallpaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LiveWallpaperImageUtil {

	/**
	 * Static, so it is shared by every call rather than held per call.
	 */
	private static Bitmap bitmapCache;
	
	public static boolean checkImage(Context context, String imageLocation) {
		return new File(context.getFilesDir(), imageLocation).exists();
	}
	
	public static String getImagePath(Context context, String imageLocation) {
		return new File(context.getFilesDir(), imageLocation).getAbsolutePath();
	}
	
	public static void saveImageFromAssets(Context context, String targetLocation, String assetsLocation) {
		try {
			// The saved flag is ignored. The finally block recycles the cache again in case an
			// exception skipped the clear inside.
			saveImageFromStream(context, targetLocation, context.getAssets().open(assetsLocation));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			clearBitmapCache();
		}
	}
	
	public static boolean saveImageFromFile(Context context, String targetLocation, String sourceLocation) {
		try {
			// A missing source throws FileNotFoundException, an IOException, so the result is
			// false.
			return saveImageFromStream(context, targetLocation, new FileInputStream(new File(sourceLocation)));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/** Returns whether the image was decoded and written to the target. */
	private static boolean saveImageFromStream(Context context, String targetLocation, InputStream sourceStream) {
		boolean saved = false;
		try {
			if(sourceStream != null) {
				// decodeStream returns null for data it cannot decode. The target is then still
				// opened, leaving an empty file, and saved stays false.
				bitmapCache = BitmapFactory.decodeStream(sourceStream);
				sourceStream.close();
			}
			
			// MODE_PRIVATE replaces any existing file of that name. openFileOutput accepts only a
			// plain name, not a path with separators.
			OutputStream outputStream = context.openFileOutput(targetLocation, Context.MODE_PRIVATE);
			if(bitmapCache != null) {
				saved = bitmapCache.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
			}
			outputStream.close();
			
			clearBitmapCache();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return saved;
	}
	
	private static void clearBitmapCache() {
		if(bitmapCache != null) {
			bitmapCache.recycle();
			bitmapCache = null;
		}
	}
	
	public static void renameImage(Context context, String originalLocation, String newLocation) {
		// Renaming re-encodes through JPEG rather than moving the file, so quality may drop each
		// time. The original is removed only when the copy was written.
		if(saveImageFromFile(context, newLocation, new File(context.getFilesDir(), originalLocation).getAbsolutePath())) {
			// The new file is written and checked before the old one is deleted, so a failed copy
			// leaves the original in place.
			removeImage(context, originalLocation);
		}
	}
	
	public static void removeImage(Context context, String imageLocation) {
		context.deleteFile(imageLocation);
	}
}
