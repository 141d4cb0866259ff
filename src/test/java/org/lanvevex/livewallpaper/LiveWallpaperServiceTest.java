/*
 * Drives the wallpaper engine under Robolectric with native graphics against a proxy surface, so
 * each frame it draws lands in a 90 by 160 bitmap that the tests read pixel by pixel. One test
 * stores a setting before the engine exists and checks the first frame. It then changes that
 * setting through the preference manager, expects a redraw, and checks that destroying the engine
 * releases its hold on the manager. The other test checks that, with nothing stored, the first
 * frame is the default asset picture darkened.
 */
package org.lanvevex.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanvevex.livewallpaper.content.LiveWallpaperPreferenceManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperServiceTest {
    private final Bitmap frame = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
    /**
     * Counts posted frames; JUnit builds a new instance for each test, so it starts at zero every
     * time.
     */
    private int posted;

    /** A surface whose canvas draws into frame. */
    private SurfaceHolder surface() {
        // Only lockCanvas and unlockCanvasAndPost do anything. Every other call gets null, which
        // fits void and object results, but a method with a primitive result would throw on the
        // null.
        return (SurfaceHolder)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if(method.getName().equals("lockCanvas")) return new Canvas(frame);
                        if(method.getName().equals("unlockCanvasAndPost")) posted++;
                        return null;
                    }
                });
    }

    @After
    public void release() {
        // The manager's state is reached through static calls and so outlives a test, which is why
        // it is reset after each one.
        LiveWallpaperPreferenceManager.recyclePreferences();
    }

    @Test
    public void theEngineDrawsTheStoredSettingsAndFollowsAConfirmedChange() {
        SharedPreferences stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("wallpaper_settings", 0);
        // Written with commit before the engine is created, so the very first frame must already
        // show red.
        stored.edit().putString("background_mask", "#FFFF0000").commit();
        WallpaperService.Engine engine = Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
        SurfaceHolder surface = surface();

        engine.onCreate(surface);
        engine.onSurfaceChanged(surface, 0, frame.getWidth(), frame.getHeight());
        assertEquals(1, posted);
        assertEquals(Color.RED, frame.getPixel(1, 1));

        // The checks follow straight after apply, so the change must reach the engine and be
        // redrawn before apply returns.
        LiveWallpaperPreferenceManager.getPreferences().edit().putString("background_mask", "#FF0000FF").apply();
        assertEquals(2, posted);
        assertEquals(Color.BLUE, frame.getPixel(1, 1));

        engine.onDestroy();
        assertTrue(LiveWallpaperPreferenceManager.isPreferenceManagerHasNoReference());
    }

    @Test
    public void withNothingStoredTheFirstFrameShowsTheDefaultPictureUnderTheShade() throws Exception {
        WallpaperService.Engine engine = Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
        SurfaceHolder surface = surface();
        engine.onCreate(surface);
        engine.onSurfaceChanged(surface, 0, frame.getWidth(), frame.getHeight());

        int picture = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets()
                .open("wallpaper_default.jpg")).getPixel(1, 1);
        int pixel = frame.getPixel(1, 1);
        // Each channel is expected to be the picture's channel scaled by 119/255, within 4 for
        // rounding; for example, a red of 200 gives 200*119/255 = 93 in integer arithmetic.
        assertEquals(Color.red(picture) * 119 / 255, Color.red(pixel), 4);
        assertEquals(Color.green(picture) * 119 / 255, Color.green(pixel), 4);
        assertEquals(Color.blue(picture) * 119 / 255, Color.blue(pixel), 4);
    }
}
