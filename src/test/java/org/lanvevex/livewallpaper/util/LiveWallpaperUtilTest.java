/*
 * Tests two groups of image helpers against real files in the app's cache and files directories.
 * One group stores, renames, checks and removes named images; the other decodes a file into a
 * bitmap that covers a target size. Source images are solid red PNGs made at whatever size each
 * case needs.
 */
package org.lanvevex.livewallpaper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private File image(int width, int height) throws Exception {
        // Named by its size, so each size gets its own cache file and a repeated size overwrites
        // it.
        File file = new File(context.getCacheDir(), width + "x" + height + ".png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    @Test
    public void imagesAreSavedRenamedAndRemovedInAppStorage() throws Exception {
        LiveWallpaperImageUtil.saveImageFromFile(context, "picked", image(40, 30).getAbsolutePath());
        assertTrue(LiveWallpaperImageUtil.checkImage(context, "picked"));
        Bitmap saved = BitmapFactory.decodeFile(LiveWallpaperImageUtil.getImagePath(context, "picked"));
        assertEquals(40, saved.getWidth());
        assertEquals(30, saved.getHeight());

        LiveWallpaperImageUtil.renameImage(context, "picked", "kept");
        assertFalse(LiveWallpaperImageUtil.checkImage(context, "picked"));
        assertEquals(40, BitmapFactory.decodeFile(LiveWallpaperImageUtil.getImagePath(context, "kept")).getWidth());

        LiveWallpaperImageUtil.removeImage(context, "kept");
        assertFalse(LiveWallpaperImageUtil.checkImage(context, "kept"));

        // A source path that does not exist stores nothing under the name.
        LiveWallpaperImageUtil.saveImageFromFile(context, "missing", new File(context.getCacheDir(), "none").getAbsolutePath());
        assertFalse(LiveWallpaperImageUtil.checkImage(context, "missing"));

        // checkImage reports an empty file placed straight into the files directory, so named
        // images are looked up there by bare name. Renaming this undecodable file is expected to
        // leave it where it is.
        new FileOutputStream(new File(context.getFilesDir(), "broken")).close();
        LiveWallpaperImageUtil.renameImage(context, "broken", "kept");
        assertTrue(LiveWallpaperImageUtil.checkImage(context, "broken"));
    }

    @Test
    public void scaleImageCoversTheTargetAndKeepsTheRatio() throws Exception {
        // The scale is the larger of the two target ratios, so the image covers the target:
        // 400x300 into 100x200 takes 200/300, giving about 267x200.
        Bitmap portrait = LiveWallpaperEngineUtil.scaleImage(image(400, 300), 100, 200);
        assertTrue(portrait.getWidth() >= 100);
        assertEquals(200, portrait.getHeight());
        assertEquals(400f / 300, (float)portrait.getWidth() / portrait.getHeight(), 0.01f);

        // Here 200/300 beats 100/400, giving 200x267.
        Bitmap landscape = LiveWallpaperEngineUtil.scaleImage(image(300, 400), 200, 100);
        assertEquals(200, landscape.getWidth());
        assertTrue(landscape.getHeight() >= 100);

        // 1600x1200 into 100x100 scales by 1/12, giving 133.3 by 100, which is checked as 133.
        Bitmap sampled = LiveWallpaperEngineUtil.scaleImage(image(1600, 1200), 100, 100);
        assertEquals(133, sampled.getWidth());
        assertEquals(100, sampled.getHeight());

        // A missing file yields null rather than an exception.
        assertNull(LiveWallpaperEngineUtil.scaleImage(new File(context.getCacheDir(), "none"), 100, 100));
    }
}
