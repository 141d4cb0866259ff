package org.lanvevex.livewallpaper;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.lanvevex.livewallpaper.util.LiveWallpaperEngineInstance;

import java.util.HashMap;

/**
 * Shows the wallpaper as the values being edited would draw it. The values reach the engine only
 * once the view has a size, since the engine scales the image to it.
 */
public class LiveWallpaperPreview extends View {
    private LiveWallpaperEngineInstance engine;
    /**
     * Holds every value saved so far, even before the view has a size, so all of them can be
     * handed over once it has one.
     */
    private HashMap<String, String> values;

    public LiveWallpaperPreview(Context context) {
        super(context);
        init();
    }

    public LiveWallpaperPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init() {
        engine = new LiveWallpaperEngineInstance(getContext());
        values = new HashMap<String, String>();
    }

    public void saveData(String name, String value) {
        values.put(name, value);

        // Before layout the size is 0. The value is only kept then, and onSizeChanged hands it
        // over later.
        if(getWidth() > 0 && getHeight() > 0) {
            // Only the changed key goes to the engine, not the whole map.
            HashMap<String, String> update = new HashMap<String, String>();
            update.put(name, value);
            engine.updateData(update);
            invalidate();
        }
    }

    public String loadData(String name) {
        return values.get(name);
    }

    /**
     * False releases the engine's data, the decoded image among it; true hands every value back
     * and draws again.
     */
    public void setVisibility(boolean isVisible) {
        if(isVisible) {
            // A view with no size yet gets no data, but a redraw is still asked for.
            if(getWidth() > 0 && getHeight() > 0) engine.updateData(values);
            invalidate();
        }
        else {
            engine.clearData();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // Data prepared for the old size is released before the new size is set, then rebuilt from
        // every value.
        engine.clearData();
        engine.updateDimensions(width, height);
        // At a zero size the engine is left with no data.
        if(width > 0 && height > 0) engine.updateData(values);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        engine.draw(canvas);
    }
}
