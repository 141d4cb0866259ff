/*
 * Holds the decoded settings for one wallpaper surface and paints them: black first, then a
 * centred background bitmap, then a full-screen colour mask, then centred, wrapped text.
 * updateDimensions should come before updateData, since the background is scaled to the stored
 * size when the data arrives. updateData overwrites only the keys present, so missing keys keep
 * their earlier values. clearData recycles the bitmap and empties the map.
 */
package org.lanvevex.livewallpaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import java.io.File;
import java.util.HashMap;

public class LiveWallpaperEngineInstance {

    private int width;
    private int height;

    private Context context;
    private TextPaint paint;

    /**
     * Value types by key: background_source is a Bitmap, background_mask and text_color are colour
     * ints, text_value is a String, and text_size is a Float in pixels.
     */
    private HashMap<String, Object> data;

    public LiveWallpaperEngineInstance(Context context) {
        this.context = context;

        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        data = new HashMap<String, Object>();
    }

    public void updateDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void updateData(HashMap<String, String> values) {
        // The path is resolved inside the app's files directory. The result is null when the file
        // cannot be decoded, and draw then skips it.
        if(values.get("background_source") != null) data.put("background_source", LiveWallpaperEngineUtil.scaleImage(new File(context.getFilesDir(), values.get("background_source")), width, height));
        // Color.parseColor throws IllegalArgumentException on an unrecognised string, and
        // Float.valueOf below throws NumberFormatException, so a bad value stops the rest of the
        // update.
        if(values.get("background_mask") != null) data.put("background_mask", Color.parseColor(values.get("background_mask")));

        if(values.get("text_value") != null) data.put("text_value", values.get("text_value"));
        if(values.get("text_size") != null) data.put("text_size", TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Float.valueOf(values.get("text_size")), context.getResources().getDisplayMetrics()));
        if(values.get("text_color") != null) data.put("text_color", Color.parseColor(values.get("text_color")));
    }

    public void clearData() {
        // Recycled before the map is cleared, because afterwards no reference to it is left.
        if(data.get("background_source") != null) ((Bitmap)data.get("background_source")).recycle();
        data.clear();
    }

    public void draw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);

        // Centring with a negative offset crops an oversized bitmap equally on both sides. For
        // example, a 1440px-wide bitmap on a 1080px screen is drawn at x = -180.
        if(data.get("background_source") != null) canvas.drawBitmap(((Bitmap)data.get("background_source")), (width - ((Bitmap)data.get("background_source")).getWidth())/2, (height - ((Bitmap)data.get("background_source")).getHeight())/2, null);
        // drawColor blends over the bitmap, so the mask's alpha sets how much of the image shows.
        if(data.get("background_mask") != null) canvas.drawColor((int)data.get("background_mask"));

        // Text is drawn only when value, size and colour are all set.
        if(data.get("text_value") != null && data.get("text_size") != null && data.get("text_color") != null) {
            paint.setTextSize((float)data.get("text_size"));
            paint.setColor((int)data.get("text_color"));

            // Wraps at the full surface width with centred lines, normal spacing and font padding.
            StaticLayout layout = new StaticLayout((String)data.get("text_value"), paint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, true);

            canvas.save();

            // Shifts the block so its total height is centred vertically.
            canvas.translate(0, (height - layout.getHeight())/2);
            layout.draw(canvas);

            canvas.restore();
        }
    }
}
