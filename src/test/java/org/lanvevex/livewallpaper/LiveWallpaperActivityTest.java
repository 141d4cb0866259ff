/*
 * Drives the settings activity under Robolectric the way a user would: a list item is opened, its
 * control is read from input_wrapper by the tag childInput, and input_confirm, input_cancel or
 * back closes it, after which the preview's values, the SharedPreferences file wallpaper_settings
 * and the files in filesDir are checked. Gallery answers MediaStore queries with known photos, and
 * each helper that clicks also idles the main looper so posted work finishes before asserting.
 * Because the preference manager is static, it is recycled after every test.
 */
package org.lanvevex.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanvevex.livewallpaper.content.LiveWallpaperPreferenceManager;
import org.lanvevex.livewallpaper.util.AdvancedSeekBar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Native graphics mode makes bitmaps hold real pixels, which the JPEG decoding and the preview
 * pixel checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperActivityTest {

    /** The gallery as MediaStore gives it: the paths in the order they were added. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so each test sets it before the activity queries, and a value left from an
         * earlier test stays until reassigned.
         */
        static List<String> paths = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and sort order: every path comes back, one DATA column per
         * row, in list order.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for(String path : paths) cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private ActivityController<LiveWallpaperActivity> controller;
    private LiveWallpaperActivity activity;

    @After
    public void release() {
        // The preference manager is static and outlives the activity, so recycling it here keeps
        // one test's preferences from reaching the next.
        LiveWallpaperPreferenceManager.recyclePreferences();
    }

    private void start() {
        // setup runs the activity through create, start, resume and becoming visible, so the lists
        // are laid out when a test begins.
        controller = Robolectric.buildActivity(LiveWallpaperActivity.class).setup();
        activity = controller.get();
    }

    private static void idle() {
        // Runs what was posted to the main looper within the next half second, such as delayed
        // work after a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Takes the child view at that index, which matches the adapter position only while the list
     * is not scrolled.
     */
    private void openItem(int position) {
        ((RecyclerView)activity.findViewById(R.id.input_list)).getChildAt(position).performClick();
        idle();
    }

    private View control() {
        // Null when no control is open, which the cancel, back and permission tests assert.
        return ((ViewGroup)activity.findViewById(R.id.input_wrapper)).findViewWithTag("childInput");
    }

    private SharedPreferences stored() {
        // Mode 0 is MODE_PRIVATE; this is the file the screen's confirm button writes to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("wallpaper_settings", 0);
    }

    private int previewPixel() {
        LiveWallpaperPreview preview = (LiveWallpaperPreview)activity.findViewById(R.id.container_content);
        // Draws the preview into a bitmap of its own size and reads pixel (2, 2), so the colour
        // checks look at the top-left corner.
        Bitmap frame = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(frame));
        return frame.getPixel(2, 2);
    }

    private static String photo(String name, int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A 40 by 30 image of one colour saved as JPEG at quality 90; compression can shift the
        // colour a little, which is why the checks use ranges such as red above 100 rather than
        // exact values.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getAbsolutePath();
    }

    /** Opens the image grid with storage permission granted; the gallery holds a red photo. */
    private RecyclerView openImageGrid() throws Exception {
        // With the grid listing the gallery newest first, the red photo lands at position 5 and
        // the blue one at 6, after three headers, the current image and the default.
        Gallery.paths = Arrays.asList(photo("old.jpg", Color.BLUE), photo("new.jpg", Color.RED));
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // Granted before the item opens, so the activity goes straight to the grid instead of
        // asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openItem(0);
        return (RecyclerView)control();
    }

    private void pickRedPhoto() throws Exception {
        openImageGrid().findViewHolderForAdapterPosition(5).itemView.performClick();
        tap(R.id.input_confirm);
    }

    private void slide(AdvancedSeekBar bar, float fraction) {
        // Presses at x = 1, drags to the given fraction of the width and lifts there, all at a
        // third of the bar's height; fraction 1 drives the bar to its right end and 0 to its left.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, bar.getHeight() / 3f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, bar.getWidth() * fraction, bar.getHeight() / 3f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() * fraction, bar.getHeight() / 3f, 0));
    }

    private static int startColor(AdvancedSeekBar bar) throws Exception {
        // startColor is private, so it is read by reflection to check the colour the green bar
        // starts from after red moved.
        Field field = AdvancedSeekBar.class.getDeclaredField("startColor");
        field.setAccessible(true);
        return field.getInt(bar);
    }

    @Test
    public void startsWithTheFiveItemsAndTheirFallbacks() {
        start();

        RecyclerView list = (RecyclerView)activity.findViewById(R.id.input_list);
        assertEquals(5, list.getAdapter().getItemCount());
        // The bundled default image is copied into filesDir on first start, and these are the
        // fallbacks used when nothing is stored.
        assertTrue(new File(activity.getFilesDir(), "wallpaper_default").length() > 0);
        assertEquals("wallpaper_default", activity.preview.loadData("background_source"));
        assertEquals("#88000000", activity.preview.loadData("background_mask"));
        assertEquals("Hello World!", activity.preview.loadData("text_value"));
        assertEquals("25", activity.preview.loadData("text_size"));
        assertEquals("#ffffff", activity.preview.loadData("text_color"));
    }

    @Test
    public void aPickedPhotoIsCopiedAndPreviewed() throws Exception {
        start();
        String defaultPath = new File(activity.getFilesDir(), "wallpaper_default").getAbsolutePath();

        RecyclerView grid = openImageGrid();
        LiveWallpaperImageAdapter images = (LiveWallpaperImageAdapter)grid.getAdapter();
        // Before any pick, both Currently Set and Default Wallpapers show the copied default; then
        // come the gallery photos, newest first.
        assertEquals(Arrays.asList("#Currently Set", defaultPath, "#Default Wallpapers", defaultPath,
                "#My Photos", Gallery.paths.get(1), Gallery.paths.get(0)),
                Arrays.asList(images.getItem(0), images.getItem(1), images.getItem(2), images.getItem(3),
                        images.getItem(4), images.getItem(5), images.getItem(6)));
        // A non-null drawable shows the thumbnail was decoded from the JPEG file.
        assertNotNull(((ImageView)grid.findViewHolderForAdapterPosition(5).itemView).getDrawable());

        grid.findViewHolderForAdapterPosition(5).itemView.performClick();
        tap(R.id.input_confirm);

        // Confirming the grid copies the pick into background_source_temp and points the preview
        // at it; nothing is stored yet.
        assertTrue(new File(activity.getFilesDir(), "background_source_temp").exists());
        assertEquals("background_source_temp", activity.preview.loadData("background_source"));
        int pixel = previewPixel();
        assertTrue(Color.red(pixel) > 100 && Color.green(pixel) < 30 && Color.blue(pixel) < 30);
    }

    @Test
    public void colourSlidersStartAtTheValueAndGiveArgb() throws Exception {
        start();
        openItem(1);
        ViewGroup sliders = (ViewGroup)control();
        AdvancedSeekBar red = (AdvancedSeekBar)sliders.findViewWithTag("inputColorRed");
        AdvancedSeekBar green = (AdvancedSeekBar)sliders.findViewWithTag("inputColorGreen");
        AdvancedSeekBar alpha = (AdvancedSeekBar)sliders.findViewWithTag("inputColorAlpha");
        // 136 is 0x88, the alpha of the fallback #88000000, whose red part is 0.
        assertEquals(136, alpha.getCurrentValue());
        assertEquals(0, red.getCurrentValue());

        slide(red, 1f);
        // With red at 255, the green bar starts from rgb(255, 0, 0), the current colour with green
        // at 0.
        assertEquals(Color.rgb(255, 0, 0), startColor(green));
        tap(R.id.input_confirm);
        // Alpha stays 0x88 while red becomes FF, giving #88FF0000.
        assertEquals("#88FF0000", activity.preview.loadData("background_mask"));

        openItem(4);
        sliders = (ViewGroup)control();
        // The text colour has no alpha slider; its value still comes back with alpha FF, so blue
        // at 0 from #ffffff gives #FFFFFF00.
        assertNull(sliders.findViewWithTag("inputColorAlpha"));
        assertEquals(255, ((AdvancedSeekBar)sliders.findViewWithTag("inputColorBlue")).getCurrentValue());
        slide((AdvancedSeekBar)sliders.findViewWithTag("inputColorBlue"), 0f);
        tap(R.id.input_confirm);
        assertEquals("#FFFFFF00", activity.preview.loadData("text_color"));
    }

    @Test
    public void typedTextReachesThePreview() {
        start();
        openItem(3);
        EditText size = (EditText)control().findViewWithTag("inputText");
        assertEquals("25", size.getText().toString());
        // The size field accepts decimal numbers only.
        assertEquals(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL,
                size.getInputType());
        tap(R.id.input_cancel);

        openItem(2);
        EditText text = (EditText)control().findViewWithTag("inputText");
        assertEquals("Hello World!", text.getText().toString());
        text.setText("Good morning");
        tap(R.id.input_confirm);
        assertEquals("Good morning", activity.preview.loadData("text_value"));
    }

    @Test
    public void cancelAndBackLeaveThePreviewAsItWas() {
        start();
        openItem(2);
        ((EditText)control().findViewWithTag("inputText")).setText("dropped");
        tap(R.id.input_cancel);
        // Cancel removes the control and drops the typed text.
        assertNull(control());
        assertEquals("Hello World!", activity.preview.loadData("text_value"));

        openItem(2);
        ((EditText)control().findViewWithTag("inputText")).setText("dropped");
        // The first back only closes the open control; a second back with nothing open finishes
        // the activity.
        activity.onBackPressed();
        idle();
        assertNull(control());
        assertFalse(activity.isFinishing());
        assertEquals("Hello World!", activity.preview.loadData("text_value"));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedPermissionLinksToTheAppSettings() {
        start();
        openItem(0);
        // Without the permission, opening the image item asks for it instead of showing the grid.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(control());
        ViewGroup messages = (ViewGroup)activity.findViewById(R.id.container_messages);
        assertEquals(View.VISIBLE, messages.getVisibility());
        TextView message = (TextView)messages.getChildAt(0);
        Spanned text = (Spanned)message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The refusal message carries exactly one link, which opens this app's details page in the
        // system settings.
        assertEquals(1, links.length);

        links[0].onClick(message);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:org.lanvevex.livewallpaper"), settings.getData());
    }

    @Test
    public void aRefusalWhileTheLastMessageSlidesAwayShowsTheMessageAgain() {
        start();
        openItem(0);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(0, storage, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.input_list);

        // Opening another item and backing out makes the earlier message slide away; the second
        // refusal comes while it does, and exactly one message must remain.
        list.getChildAt(1).performClick();
        activity.onBackPressed();
        list.getChildAt(0).performClick();
        activity.onRequestPermissionsResult(0, storage, new int[]{PackageManager.PERMISSION_DENIED});
        idle();

        ViewGroup messages = (ViewGroup)activity.findViewById(R.id.container_messages);
        assertEquals(View.VISIBLE, messages.getVisibility());
        assertEquals(1, messages.getChildCount());
        assertTrue(messages.getChildAt(0) instanceof TextView);
    }

    @Test
    public void aGrantedPermissionOpensTheImageGrid() {
        start();
        openItem(0);
        // The grid appears only after a granted result arrives.
        assertNull(control());

        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(control() instanceof RecyclerView);
    }

    @Test
    public void confirmStoresEveryValueAndKeepsThePickedImage() throws Exception {
        start();
        pickRedPhoto();
        openItem(2);
        ((EditText)control().findViewWithTag("inputText")).setText("Saved");
        tap(R.id.input_confirm);

        // The screen's confirm button stores every value and finishes the activity.
        tap(R.id.button_confirm);

        // The pick is kept as background_source_active, while the temp file is gone.
        assertEquals("background_source_active", stored().getString("background_source", null));
        assertEquals("Saved", stored().getString("text_value", null));
        // Items never edited are stored too, with their fallback values.
        assertEquals("#88000000", stored().getString("background_mask", null));
        assertEquals("25", stored().getString("text_size", null));
        assertEquals("#ffffff", stored().getString("text_color", null));
        assertTrue(new File(activity.getFilesDir(), "background_source_active").length() > 0);
        assertFalse(new File(activity.getFilesDir(), "background_source_temp").exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmingThePendingPickAgainKeepsIt() throws Exception {
        start();
        pickRedPhoto();
        openItem(0);
        // Confirming the grid again without a tap keeps the pending pick: the temp file still has
        // content and the preview is still red.
        tap(R.id.input_confirm);

        assertTrue(new File(activity.getFilesDir(), "background_source_temp").length() > 0);
        int pixel = previewPixel();
        assertTrue(Color.red(pixel) > 100 && Color.green(pixel) < 30 && Color.blue(pixel) < 30);
    }

    @Test
    public void keepingTheActiveImageCopiesNothingAndConfirmingTheDefaultRemovesIt() throws Exception {
        File active = new File(RuntimeEnvironment.getApplication().getFilesDir(), "background_source_active");
        // An empty active file and a stored value pointing at it make the activity start with an
        // earlier saved pick.
        new FileOutputStream(active).close();
        stored().edit().putString("background_source", "background_source_active").commit();
        start();

        openImageGrid();
        tap(R.id.input_confirm);
        // Confirming the grid with nothing tapped keeps the active image and copies nothing.
        assertEquals("background_source_active", activity.preview.loadData("background_source"));
        assertFalse(new File(activity.getFilesDir(), "background_source_temp").exists());

        openItem(0);
        ((RecyclerView)control()).findViewHolderForAdapterPosition(3).itemView.performClick();
        tap(R.id.input_confirm);
        tap(R.id.button_confirm);

        assertEquals("wallpaper_default", stored().getString("background_source", null));
        // Saving the default deletes the active copy but leaves the bundled default file in place.
        assertFalse(active.exists());
        assertTrue(new File(activity.getFilesDir(), "wallpaper_default").exists());
    }

    @Test
    public void leavingWithTheDefaultPickedKeepsTheBundledDefault() throws Exception {
        new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "background_source_active")).close();
        stored().edit().putString("background_source", "background_source_active").commit();
        start();
        openImageGrid().findViewHolderForAdapterPosition(3).itemView.performClick();
        tap(R.id.input_confirm);

        // Pausing and resuming with the default picked must not remove or empty the bundled
        // default file.
        controller.pause().resume();

        assertTrue(new File(activity.getFilesDir(), "wallpaper_default").length() > 0);
    }

    @Test
    public void resetDropsThePickAndReloadsTheStoredValues() throws Exception {
        stored().edit().putString("text_value", "Stored").commit();
        start();
        pickRedPhoto();
        openItem(2);
        ((EditText)control().findViewWithTag("inputText")).setText("Unsaved");
        tap(R.id.input_confirm);

        // Reset deletes the pending pick and reloads stored values, so text_value returns to
        // Stored and the background to its fallback.
        tap(R.id.button_reset);

        assertFalse(new File(activity.getFilesDir(), "background_source_temp").exists());
        assertEquals("wallpaper_default", activity.preview.loadData("background_source"));
        assertEquals("Stored", activity.preview.loadData("text_value"));
    }

    @Test
    public void leavingDeletesAnUnconfirmedPickAndReleasesThePreferences() throws Exception {
        start();
        pickRedPhoto();

        // Pausing without confirming deletes the temp pick and releases the activity's preference
        // reference, leaving the manager with no preferences.
        controller.pause();

        assertFalse(new File(activity.getFilesDir(), "background_source_temp").exists());
        assertTrue(LiveWallpaperPreferenceManager.isPreferenceManagerHasNoReference());
        assertNull(LiveWallpaperPreferenceManager.getPreferences());
    }
}
