/*
 * Each engine Android asks for gets its own LiveWallpaperEngineInstance and surface holder, and
 * registers itself with the shared static LiveWallpaperPreferenceManager so that saved settings
 * reach it through onPreferenceUpdated. On a surface change, on becoming visible and on each
 * settings update it reads five values from the preferences into the instance and draws one frame;
 * an engine destroyed while no other reference remains recycles the manager.
 */
package org.lanvevex.livewallpaper;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.lanvevex.livewallpaper.content.LiveWallpaperPreferenceManager;
import org.lanvevex.livewallpaper.util.LiveWallpaperEngineInstance;
import org.lanvevex.livewallpaper.util.LiveWallpaperImageUtil;

import java.util.HashMap;

/**
 * The live wallpaper Android starts: each engine draws the stored settings through a
 * LiveWallpaperEngineInstance and draws again when they change.
 */
public class LiveWallpaperService extends WallpaperService {
    /**
     * The name this service registers under; addReference returns the idRef that onDestroy hands
     * back.
     */
    private static final String ID = "LWS";

    @Override
    public Engine onCreateEngine() {
        return new LiveWallpaperEngine();
    }

    class LiveWallpaperEngine extends Engine
            implements LiveWallpaperPreferenceManager.LiveWallpaperPreferenceUpdateListener {
        private LiveWallpaperEngineInstance instance;
        private SurfaceHolder holder;
        private String idRef;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            holder = surfaceHolder;
            instance = new LiveWallpaperEngineInstance(LiveWallpaperService.this);

            // The wallpaper can be set before the settings screen ever ran, so the bundled default
            // is copied from assets here too, as the screen's onCreate does.
            if(!LiveWallpaperImageUtil.checkImage(LiveWallpaperService.this, "wallpaper_default")) {
                LiveWallpaperImageUtil.saveImageFromAssets(LiveWallpaperService.this,
                        "wallpaper_default", "wallpaper_default.jpg");
            }

            // The manager is static and shared with the settings screen, so it is set up only when
            // no holder exists yet, and joined otherwise.
            if(LiveWallpaperPreferenceManager.isPreferenceManagerHasNoReference()) {
                LiveWallpaperPreferenceManager.initializePreferences(getApplicationContext());
            }
            idRef = LiveWallpaperPreferenceManager.addReference(ID, this);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

            // Dimensions go in before the values, the order the preview also keeps, so the values
            // are applied at the new surface size.
            instance.updateDimensions(width, height);
            loadData();
            drawFrame();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Hiding does nothing; the instance keeps its data until the next redraw or onDestroy.
            if(visible) {
                loadData();
                drawFrame();
            }
        }

        @Override
        public void onPreferenceUpdated() {
            loadData();
            drawFrame();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // This engine's reference is removed first, so the check below sees only the others
            // and recycles the manager when this was the last.
            LiveWallpaperPreferenceManager.removeReference(idRef);
            if(LiveWallpaperPreferenceManager.isPreferenceManagerHasNoReference()) {
                LiveWallpaperPreferenceManager.recyclePreferences();
            }

            instance.clearData();
        }

        // The same keys and fallbacks as the settings screen's onResume.
        private void loadData() {
            SharedPreferences preferences = LiveWallpaperPreferenceManager.getPreferences();
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("background_source", preferences.getString("background_source", "wallpaper_default"));
            values.put("background_mask", preferences.getString("background_mask", "#88000000"));
            values.put("text_value", preferences.getString("text_value", "Hello World!"));
            values.put("text_size", preferences.getString("text_size", "25"));
            values.put("text_color", preferences.getString("text_color", "#ffffff"));
            instance.updateData(values);
        }

        private void drawFrame() {
            // lockCanvas returns null when the surface cannot be drawn on, in which case this
            // frame is skipped.
            Canvas canvas = holder.lockCanvas();
            if(canvas != null) {
                try {
                    instance.draw(canvas);
                } finally {
                    // Posting in finally hands the canvas back even if drawing throws.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
}
