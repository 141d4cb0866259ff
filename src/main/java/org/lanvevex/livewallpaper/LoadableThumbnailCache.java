package org.lanvevex.livewallpaper;

import android.content.Context;
import android.graphics.Bitmap;

import org.lanvevex.livewallpaper.util.LiveWallpaperEngineUtil;

import java.io.File;
import java.util.HashMap;

/**
 * Small bitmaps for the image grid, keyed by file path: each image is decoded once, at a quarter
 * of the screen width, and kept until destroy.
 */
public class LoadableThumbnailCache {
    /**
     * Null until initialize and again after destroy. initialize must run before getThumbnail.
     */
    private static HashMap<String, Bitmap> thumbnails;
    private static int thumbnailSize;

    public static void initialize(Context context) {
        thumbnails = new HashMap<String, Bitmap>();
        // A quarter of the screen width, square: 270 px on a 1080 px screen.
        thumbnailSize = context.getResources().getDisplayMetrics().widthPixels / 4;
    }

    /**
     * Null when the file cannot be read. A file written again under the same path, as a new pick
     * is, gets a new thumbnail.
     */
    public static Bitmap getThumbnail(String path) {
        File file = new File(path);
        // lastModified is 0 for a missing file, so such a path gets a key ending "@0".
        String key = path + "@" + file.lastModified();
        // containsKey is used, not a null check, so an unreadable file's null is cached too and
        // not decoded again. Entries under older timestamps stay until destroy.
        if(!thumbnails.containsKey(key)) {
            thumbnails.put(key, LiveWallpaperEngineUtil.scaleImage(file, thumbnailSize, thumbnailSize));
        }
        return thumbnails.get(key);
    }

    /**
     * Drops every thumbnail; views still showing one keep it until they are rebound.
     */
    public static void destroy() {
        if(thumbnails != null) thumbnails.clear();
        thumbnails = null;
    }
}
