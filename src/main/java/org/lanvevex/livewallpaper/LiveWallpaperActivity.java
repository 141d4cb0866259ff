/*
 * Screen that edits a set of wallpaper settings read from a JSON asset, listed in a horizontal
 * strip, with a slide-in panel for editing one setting while a preview shows the pending values.
 * The item being edited is kept as the tag of inputWrapper, so setupInputControlData must run
 * before showInputControls, storeInputData or the permission callback, all of which read that tag.
 * Edits only reach the preview. The confirm button copies preview values into shared preferences
 * and turns pending "_temp" image copies into "_active" ones, while reset and onResume reload the
 * stored values. onResume takes a reference on the preference manager and onPause releases it.
 */
package org.lanvevex.livewallpaper;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lanvevex.livewallpaper.content.LiveWallpaperPreferenceManager;
import org.lanvevex.livewallpaper.util.AdvancedSeekBar;
import org.lanvevex.livewallpaper.util.LiveWallpaperImageUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveWallpaperActivity extends AppCompatActivity {
    /**
     * Key this activity registers under with LiveWallpaperPreferenceManager in onResume; the
     * handle that call returns is kept in idRef.
     */
    private static final String ID = "LWA";
    /**
     * Request code passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult; this screen asks for one permission per request.
     */
    private static final int PERMISSION_CODE = 0;

    LiveWallpaperPreview preview;
    /**
     * Shows at most one info message at a time; its tag holds the text of the message on show,
     * which setInfoMessage compares against to skip repeats.
     */
    LinearLayout messagesContainer;
    /**
     * Holds the edit control of the open item; its tag is the open LiveWallpaperPreferenceItem, or
     * null when nothing is being edited, which is exactly what isInputControlHasData tests.
     */
    FrameLayout inputWrapper;
    RecyclerView inputList;

    /**
     * Main toolbar with confirm and reset, visible together with inputList while no item is open;
     * the panel animations swap it with toolbarInput and back.
     */
    RelativeLayout toolbarRoot;
    ImageButton confirmSettings;
    ImageButton resetSettings;

    RelativeLayout toolbarInput;
    TextView inputTitle;
    ImageButton inputConfirm;
    ImageButton inputCancel;

    ProgressBar loadingProgress;

    /**
     * Handle returned by addReference; null means this activity holds no reference, which onResume
     * checks before registering and onPause restores after releasing.
     */
    String idRef = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_wallpaper);

        // Header and footer get padding below so their content clears the status and navigation
        // bars once the window draws underneath them.
        FrameLayout header = (FrameLayout)findViewById(R.id.container_header);
        FrameLayout footer = (FrameLayout)findViewById(R.id.container_footer);

        // From KitKat on, the layout extends behind the system bars, so the bar heights are read
        // from the platform dimens and applied as padding.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, the layout flags let content draw under both bars, and each
                // bar is given black with an alpha of 1 out of 255.
                w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                w.setStatusBarColor(Color.argb(1,0,0,0));
                w.setNavigationBarColor(Color.argb(1, 0, 0, 0));
            }
            else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                // KitKat has no bar colour setters, so the translucent flags are used to let
                // content show through instead.
                w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }

            int statusBarID = getResources().getIdentifier("status_bar_height",
                    "dimen", "android");
            int navBarID = getResources().getIdentifier("navigation_bar_height",
                    "dimen", "android");

            int statusBarHeight = getResources().getDimensionPixelSize(statusBarID);
            int navBarHeight = getResources().getDimensionPixelSize(navBarID);

            // The real size includes the navigation bar area and getSize reports only the usable
            // area, so a taller real height means a navigation bar takes space, for example 1920
            // against 1794 pixels; equal heights leave the footer unpadded.
            Point realScreenSize = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(realScreenSize);

            Point usableScreenSize = new Point();
            getWindowManager().getDefaultDisplay().getSize(usableScreenSize);

            boolean deviceHasNavBar = realScreenSize.y > usableScreenSize.y;

            header.setPadding(0, statusBarHeight, 0, 0);

            if(deviceHasNavBar) {
                footer.setPadding(0, 0, 0, navBarHeight);
            }
        }

        // The ad SDK is initialised with the app id from resources before the banner below loads
        // its request.
        MobileAds.initialize(this,
                getString(R.string.app_unit_id));

        AdView adView = (AdView)findViewById(R.id.adView_settings);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Holds the editable settings in the order of the JSON asset; it is final because the
        // click handlers and the adapter below keep using it after onCreate returns.
        final List<LiveWallpaperPreferenceItem> prefList = new ArrayList<>();

        // Reads the whole asset into one string; lines are joined without separators, which JSON
        // parsing does not need.
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(getAssets().open("pref/pref_details.json")));

            StringBuilder jsonBuilder = new StringBuilder();

            String line = "";
            while((line = reader.readLine()) != null) {
                jsonBuilder.append(line);
            }

            reader.close();

            JSONObject jsonObject = new JSONObject(jsonBuilder.toString());

            JSONArray prefArray = jsonObject.getJSONArray("pref");

            // Each entry must have all seven string fields, since getString throws JSONException
            // on a missing one. That ends the loop, so prefList keeps only the entries parsed
            // before it; an IOException leaves the list empty. In both cases the screen still
            // opens.
            for(int i = 0; i < prefArray.length(); i++) {
                JSONObject prefObject = prefArray.getJSONObject(i);

                prefList.add(new LiveWallpaperPreferenceItem(
                        prefObject.getString("name"),
                        prefObject.getString("valueDefault"),
                        prefObject.getString("label"),
                        prefObject.getString("iconUnicode"),
                        prefObject.getString("type"),
                        prefObject.getString("filter"),
                        prefObject.getString("requiredPermission")
                ));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The bundled default wallpaper is copied from assets into an image named
        // wallpaper_default only when it is not there yet, so it can be listed and loaded by name
        // through LiveWallpaperImageUtil.
        if(!LiveWallpaperImageUtil.checkImage(this, "wallpaper_default")) {
            LiveWallpaperImageUtil.saveImageFromAssets(this,
                    "wallpaper_default", "wallpaper_default.jpg");
        }

        loadingProgress = (ProgressBar)findViewById(R.id.progress_loading);

        preview = (LiveWallpaperPreview)findViewById(R.id.container_content);

        toolbarRoot = (RelativeLayout)findViewById(R.id.toolbar_root);
        confirmSettings = (ImageButton)findViewById(R.id.button_confirm);
        resetSettings = (ImageButton)findViewById(R.id.button_reset);

        toolbarInput = (RelativeLayout)findViewById(R.id.toolbar_input);
        inputTitle = (TextView)findViewById(R.id.input_title);
        inputConfirm = (ImageButton)findViewById(R.id.input_confirm);
        inputCancel = (ImageButton)findViewById(R.id.input_cancel);

        // Confirm commits the preview to shared preferences and leaves the screen, settling image
        // files first. Example for an item named background_source stored as
        // background_source_active, with a new pick pending as background_source_temp: the old
        // background_source_active file is deleted because it differs from the new value and is
        // not the default, then the temp file is renamed to background_source_active and the
        // preview updated, so the editor stores background_source_active.
        confirmSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = LiveWallpaperPreferenceManager.getPreferences()
                        .edit();

                for(LiveWallpaperPreferenceItem item : prefList) {
                    if(item.getType().equals("image")) {
                        String prevValue = LiveWallpaperPreferenceManager.getPreferences()
                                .getString(item.getName(), item.getDefaultValue());
                        String newValue = preview.loadData(item.getName());

                        // The item's default image is kept because it is its fallback. Removing
                        // the previous file before the rename matters when that previous value is
                        // the same _active name the rename is about to reuse.
                        if(!prevValue.equals(newValue) && !prevValue.equals(item.getDefaultValue())) {
                            LiveWallpaperImageUtil.removeImage(LiveWallpaperActivity.this, prevValue);
                        }

                        String tempValue = item.getName() + "_temp";
                        String activeValue = item.getName() + "_active";

                        // Only a pending pick is renamed; a new value equal to the default or
                        // already _active is stored unchanged.
                        if(newValue.equals(tempValue)) {
                            LiveWallpaperImageUtil.renameImage(LiveWallpaperActivity.this,
                                    tempValue, activeValue);
                            preview.saveData(item.getName(), activeValue);
                        }
                    }

                    // Every item, image or not, is written with the preview's current value, read
                    // after the image step above may have changed it.
                    editor.putString(item.getName(), preview.loadData(item.getName()));
                }

                editor.apply();

                // Calls the superclass directly so the screen closes even with an input panel
                // open; the override below would only close the panel.
                LiveWallpaperActivity.super.onBackPressed();
            }
        });

        // Reset drops pending edits without leaving the screen: each pending _temp file is
        // deleted, and every preview value is reloaded from the stored preferences, or from the
        // item's JSON default when nothing is stored.
        resetSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(LiveWallpaperPreferenceItem item : prefList) {
                    if(item.getType().equals("image")) {
                        String tempValue = item.getName() + "_temp";
                        if(LiveWallpaperImageUtil.checkImage(LiveWallpaperActivity.this, tempValue)) {
                            LiveWallpaperImageUtil.removeImage(LiveWallpaperActivity.this, tempValue);
                        }
                    }

                    preview.saveData(item.getName(),
                            LiveWallpaperPreferenceManager.getPreferences()
                                    .getString(item.getName(), item.getDefaultValue()));
                }
            }
        });

        // Panel confirm stores the control's value into the preview only while an item is open,
        // then closes the panel through the onBackPressed override.
        inputConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isInputControlHasData()) {
                    storeInputData();
                }
                onBackPressed();
            }
        });
        // Cancel closes the panel without storing, so the preview keeps whatever value it had
        // before the panel opened.
        inputCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        messagesContainer = (LinearLayout)findViewById(R.id.container_messages);

        inputWrapper = (FrameLayout)findViewById(R.id.input_wrapper);
        inputList = (RecyclerView)findViewById(R.id.input_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        inputList.setLayoutManager(layoutManager);

        final LiveWallpaperPreferenceAdapter adapter =
                new LiveWallpaperPreferenceAdapter(this, prefList);
        // The clicked item is tagged first because both showInputControls and
        // onRequestPermissionsResult read it from the tag. When the permission is missing, the
        // panel is opened later by the permission callback instead of here.
        adapter.setOnItemClickListener(new LiveWallpaperPreferenceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(LiveWallpaperPreferenceItem item) {
                setupInputControlData(item);
                if(checkPermissions(item.getPermission())) {
                    clearCurrentMessage();
                    showInputControls();
                }
                else {
                    requestPermissions(item.getPermission());
                }
            }
        });

        inputList.setAdapter(adapter);
    }

    private void storeInputData() {
        // Reads the open item from the tag; its only caller checks isInputControlHasData first,
        // because getType would fail on a null tag. Each branch finds the control built by
        // showInputControls through the tags set on it, and an unknown type leaves value null so
        // nothing is saved.
        LiveWallpaperPreferenceItem data = (LiveWallpaperPreferenceItem)inputWrapper.getTag();
        String value = null;

        switch(data.getType()) {
            case "image": {
                String tempValue = data.getName() + "_temp";
                String activeValue = data.getName() + "_active";

                // The selected position indexes the list built by obtainImageList, so getItem
                // returns the path of the chosen entry.
                LiveWallpaperImageAdapter imageAdapter = (LiveWallpaperImageAdapter) ((RecyclerView)inputWrapper
                        .findViewWithTag("childInput")).getAdapter();
                String imagePath = imageAdapter.getItem(imageAdapter.getSelected());

                // Picking the image that is already active, or the pending "_temp" pick, leaves the
                // value null, so the preview is not touched. Any other pick first drops an earlier
                // pending pick, so each item has at most one "_temp" image at a time. Picking the
                // bundled default stores the default key itself rather than a copy of the file.
                // Any other path is copied to "<name>_temp", which confirm later renames to
                // "<name>_active".
                if (!imagePath.equals(LiveWallpaperImageUtil.getImagePath(this, activeValue))
                        && !imagePath.equals(LiveWallpaperImageUtil.getImagePath(this, tempValue))) {
                    if (LiveWallpaperImageUtil.checkImage(this, tempValue)) {
                        LiveWallpaperImageUtil.removeImage(this, tempValue);
                    }

                    if (imagePath.equals(LiveWallpaperImageUtil.getImagePath(this, data.getDefaultValue()))) {
                        value = data.getDefaultValue();
                    } else {
                        LiveWallpaperImageUtil.saveImageFromFile(this, tempValue, imagePath);
                        value = tempValue;
                    }
                }

                break;
            }
            case "color": {
                // The alpha bar exists only when the item's filter contains withAlpha, so whether
                // it is found decides the output format below.
                AdvancedSeekBar colorRed = (AdvancedSeekBar)inputWrapper.findViewWithTag("inputColorRed");
                AdvancedSeekBar colorGreen = (AdvancedSeekBar)inputWrapper.findViewWithTag("inputColorGreen");
                AdvancedSeekBar colorBlue = (AdvancedSeekBar)inputWrapper.findViewWithTag("inputColorBlue");
                AdvancedSeekBar colorAlpha = (AdvancedSeekBar)inputWrapper.findViewWithTag("inputColorAlpha");

                if(colorAlpha != null) {
                    // Example: alpha 136 with red, green and blue at 0 gives the int 0x88000000
                    // and the string #88000000.
                    value = String.format("#%08X", Color.argb(
                            colorAlpha.getCurrentValue(),
                            colorRed.getCurrentValue(),
                            colorGreen.getCurrentValue(),
                            colorBlue.getCurrentValue()
                    ));
                }
                else {
                    // Color.rgb sets alpha to 255, so the int is negative and %06X prints all
                    // eight hex digits: red 255, green 0, blue 0 gives #FFFF0000, which
                    // Color.parseColor reads back as opaque red.
                    value = String.format("#%06X", Color.rgb(
                            colorRed.getCurrentValue(),
                            colorGreen.getCurrentValue(),
                            colorBlue.getCurrentValue()
                    ));
                }

                break;
            }
            case "text": {
                // The text is stored exactly as typed, including an empty string, with no parsing
                // for the float filter.
                value = ((EditText)inputWrapper.findViewWithTag("inputText"))
                        .getText().toString();
                break;
            }
        }

        // A null value, from re-picking the active or pending image or from an unknown type,
        // leaves the preview untouched.
        if(value != null) {
            preview.saveData(data.getName(), value);
        }
    }

    @Override
    public void onBackPressed() {
        // With no open item, back leaves the screen. With one open, it only closes the panel, and
        // the tag is dropped after hideInputControls has found the control by its own tag.
        if(!isInputControlHasData()) {
            super.onBackPressed();
        }
        else {
            hideInputControls();
            clearInputControlData();
        }
    }

    private void setupInputControlData(LiveWallpaperPreferenceItem data) {
        inputWrapper.setTag(data);
    }

    private void clearInputControlData() {
        inputWrapper.setTag(null);
    }

    private boolean isInputControlHasData() {
        return inputWrapper.getTag() != null;
    }

    /**
     * Builds the control for the open item from the preview's current value, then swaps the panels
     * with two 200 ms fades run one after the other. First the list and main toolbar fade out and
     * are hidden, then the input toolbar appears and the control is added and faded in.
     */
    private void showInputControls() {
        if(!isInputControlHasData()) {
            return;
        }

        final LiveWallpaperPreferenceItem data = (LiveWallpaperPreferenceItem)inputWrapper.getTag();
        final View childInput;

        // The control starts from the preview value, so a pending edit reappears when the same
        // item is reopened.
        String value = preview.loadData(data.getName());

        switch(data.getType()) {
            case "image": {
                childInput = obtainImageListView(data.getFilter(), value);
                break;
            }
            case "color": {
                childInput = obtainColorSliderView(data.getFilter(), value);
                break;
            }
            case "text": {
                childInput = obtainEditTextView(data.getFilter(), value);
                break;
            }
            // An unknown type builds no control, so nothing animates, but the item stays tagged
            // until back is pressed.
            default:
                childInput = null;
        }

        if(childInput != null) {
            childInput.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            // This tag is how storeInputData and hideInputControls find the control later.
            childInput.setTag("childInput");

            // Adding the control changes the wrapper's height, and the next layout pass reports
            // the old and new top. The wrapper's top is animated from the old to the new value
            // over 200 ms so the panel slides instead of jumping. The listener removes itself
            // first so later layouts are not animated again.
            inputWrapper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    inputWrapper.removeOnLayoutChangeListener(this);

                    ValueAnimator slideAnimator = ValueAnimator.ofInt(oldTop, top);
                    slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int topCurrent = Integer.valueOf(animation.getAnimatedValue().toString());
                            inputWrapper.setTop(topCurrent);
                        }
                    });
                    slideAnimator.setDuration(200);
                    slideAnimator.setInterpolator(new DecelerateInterpolator(2));
                    slideAnimator.start();
                }
            });

            ValueAnimator fadeOutAnimator = ValueAnimator.ofFloat(1, 0);
            ValueAnimator fadeInAnimator = ValueAnimator.ofFloat(0, 1);
            fadeOutAnimator.setDuration(200);
            fadeInAnimator.setDuration(200);
            fadeOutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The list and main toolbar are set GONE only when the fade-out ends, so they
                    // stay on screen while fading.
                    toolbarRoot.setVisibility(View.GONE);
                    inputList.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alphaCurrent = Float.valueOf(animation.getAnimatedValue().toString());

                    toolbarRoot.setAlpha(alphaCurrent);
                    inputList.setAlpha(alphaCurrent);
                }
            });
            fadeInAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The control is added when the fade-in starts, after the old views are gone,
                    // and that addition triggers the layout change handled above.
                    toolbarInput.setVisibility(View.VISIBLE);
                    inputWrapper.addView(childInput);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            fadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alphaCurrent = Float.valueOf(animation.getAnimatedValue().toString());

                    toolbarInput.setAlpha(alphaCurrent);
                    childInput.setAlpha(alphaCurrent);
                }
            });

            AnimatorSet animatorSet = new AnimatorSet();
            // playSequentially makes the fade-in wait for the fade-out, about 400 ms in all; the
            // title is set as soon as the set starts.
            animatorSet.playSequentially(fadeOutAnimator, fadeInAnimator);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    inputTitle.setText(data.getLabel());
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorSet.start();
        }
    }

    /**
     * Mirrors showInputControls: the input toolbar and control fade out and the control is
     * removed, then the list and main toolbar fade back in. When no control was added, for example
     * after an unknown type, it does nothing.
     */
    private void hideInputControls() {
        final View childInput = inputWrapper.findViewWithTag("childInput");

        if(childInput != null) {
            // Removing the control shrinks the wrapper, and this one-shot listener slides its top
            // to the new position the same way as when opening.
            inputWrapper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    inputWrapper.removeOnLayoutChangeListener(this);

                    ValueAnimator slideAnimator = ValueAnimator.ofInt(oldTop, top);
                    slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int topCurrent = Integer.valueOf(animation.getAnimatedValue().toString());
                            inputWrapper.setTop(topCurrent);
                        }
                    });
                    slideAnimator.setDuration(200);
                    slideAnimator.setInterpolator(new DecelerateInterpolator(2));
                    slideAnimator.start();
                }
            });

            ValueAnimator fadeOutAnimator = ValueAnimator.ofFloat(1, 0);
            ValueAnimator fadeInAnimator = ValueAnimator.ofFloat(0, 1);
            fadeOutAnimator.setDuration(200);
            fadeInAnimator.setDuration(200);
            fadeOutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    toolbarInput.setVisibility(View.GONE);
                    // Removing the control at the end of the fade-out is what triggers the layout
                    // change handled above.
                    inputWrapper.removeView(childInput);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alphaCurrent = Float.valueOf(animation.getAnimatedValue().toString());

                    toolbarInput.setAlpha(alphaCurrent);
                    childInput.setAlpha(alphaCurrent);
                }
            });
            fadeInAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    toolbarRoot.setVisibility(View.VISIBLE);
                    inputList.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            fadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alphaCurrent = Float.valueOf(animation.getAnimatedValue().toString());

                    toolbarRoot.setAlpha(alphaCurrent);
                    inputList.setAlpha(alphaCurrent);
                }
            });

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playSequentially(fadeOutAnimator, fadeInAnimator);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The title is cleared only after both fades have finished, so it stays
                    // readable while the panel fades out.
                    inputTitle.setText(null);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorSet.start();
        }
    }

    /**
     * Shows value as an HTML info message in messagesContainer. Because the container's tag holds
     * the text on show, a repeat call with the same text does nothing; for example, a second
     * denial of the same permission adds no second message. A different text replaces the current
     * message with a crossfade, and a message going into an empty container slides down from
     * above.
     */
    private void setInfoMessage(String value, View.OnClickListener callback) {
        if(messagesContainer.getTag() == null || !messagesContainer.getTag().toString().equals(value)) {
            messagesContainer.setVisibility(View.VISIBLE);
            messagesContainer.setTag(value);

            final View message = obtainInfoMessageView(value, callback);
            // 10 dp converted to pixels for the current density, for example 20 px at density 2.0.
            int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    getResources().getDisplayMetrics());
            message.setPadding(padding, padding, padding, padding);
            message.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            message.setBackgroundColor(ContextCompat.getColor(this, R.color.colorTint));

            // With a message already on show, the old one fades out over 200 ms and the container
            // is emptied, then the new one is added as a 200 ms fade-in starts.
            if(messagesContainer.getChildCount() > 0) {
                final View oldMessage = messagesContainer.getChildAt(0);
                ValueAnimator fadeOutAnimator = ValueAnimator.ofFloat(1, 0);
                ValueAnimator fadeInAnimator = ValueAnimator.ofFloat(0, 1);
                fadeOutAnimator.setDuration(200);
                fadeInAnimator.setDuration(200);

                fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alphaCurrent = Float.valueOf(animation.getAnimatedValue().toString());
                        oldMessage.setAlpha(alphaCurrent);
                    }
                });

                fadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alphaCurrent = Float.valueOf(animation.getAnimatedValue().toString());
                        message.setAlpha(alphaCurrent);
                    }
                });

                fadeOutAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        messagesContainer.removeAllViews();
                        messagesContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                fadeInAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        messagesContainer.addView(message);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playSequentially(fadeOutAnimator, fadeInAnimator);
                animatorSet.start();
            }
            else {
                // The new message's height is known only after layout, so a one-shot global layout
                // listener starts it one height above its laid-out position and slides it down
                // over 200 ms. removeOnGlobalLayoutListener exists from Jelly Bean on, and older
                // versions use the deprecated name.
                message.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final View firstChild = messagesContainer.getChildAt(0);
                        ValueAnimator slideAnimator = ValueAnimator.ofFloat(firstChild.getY() - firstChild.getHeight(),
                                firstChild.getY());
                        slideAnimator.setDuration(200);
                        slideAnimator.setInterpolator(new DecelerateInterpolator());
                        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float yCurrent = Float.valueOf(animation.getAnimatedValue().toString());

                                firstChild.setY(yCurrent);
                            }
                        });
                        slideAnimator.start();

                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            message.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        else {
                            message.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });

                messagesContainer.addView(message);
            }
        }
    }

    /**
     * Hides the message on show. The tag is cleared first so the same text can be shown again
     * later. The message slides up by its own height over 200 ms, and only then is the container
     * emptied and hidden. With no message, only the tag is cleared.
     */
    private void clearCurrentMessage() {
        messagesContainer.setTag(null);

        final View animatedView = messagesContainer.getChildAt(0);

        if(animatedView != null) {
            ValueAnimator slideAnimator = ValueAnimator.ofFloat(animatedView.getY(),
                    animatedView.getY() - animatedView.getHeight());
            slideAnimator.setDuration(200);
            slideAnimator.setInterpolator(new AccelerateInterpolator());
            slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float yCurrent = Float.valueOf(animation.getAnimatedValue().toString());
                    animatedView.setY(yCurrent);
                }
            });
            slideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    messagesContainer.removeAllViews();
                    messagesContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            slideAnimator.start();
        }
    }

    /**
     * Maps the permission name from the JSON to a platform check: none needs no permission, and
     * any name not listed here counts as not granted.
     */
    private boolean checkPermissions(String permission) {
        switch(permission) {
            case "read_external_storage": {
                return isPermissionsGranted(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            case "none": {
                return true;
            }
        }

        return false;
    }

    /**
     * Only read_external_storage leads to a request; for any other name nothing is asked, so no
     * callback follows and the panel stays closed.
     */
    private void requestPermissions(String permission) {
        String requestedPermission = null;
        switch(permission) {
            case "read_external_storage": {
                requestedPermission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
                break;
            }
        }

        if(requestedPermission != null) {
            ActivityCompat.requestPermissions(this, new String[]{
                    requestedPermission,
            }, PERMISSION_CODE);
        }
    }

    /**
     * READ_EXTERNAL_STORAGE dates from Jelly Bean, so older versions keep the initial granted
     * result and skip the check.
     */
    private boolean isPermissionsGranted(String permission) {
        int result = PackageManager.PERMISSION_GRANTED;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            result = ContextCompat.checkSelfPermission(this, permission);
        }

        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Continues the item click after the permission dialog. Only the first result is checked,
     * since each request asks for exactly one permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch(requestCode) {
            case PERMISSION_CODE: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant, the panel opens for the still-tagged item, and the list is hidden
                    // at once instead of waiting for the fade-out.
                    if(isInputControlHasData()) {
                        showInputControls();
                        inputList.setVisibility(View.GONE);
                    }
                }
                else {
                    // On denial the item is untagged and a message is shown. Tapping its
                    // underlined part hides the message and opens this app's details page in
                    // system settings, where the permission can be granted.
                    if(isInputControlHasData()) {
                        clearInputControlData();
                        setInfoMessage(getResources().getString(R.string.permission_denied), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clearCurrentMessage();

                                Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(settingsIntent);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds a four-column grid of the entries from obtainImageList, where image cells take one
     * column and header rows the full width. Position 1 is preselected because, after the reversal
     * in obtainImageList, index 0 is the #Currently Set label and index 1 is the current image.
     */
    private View obtainImageListView(String filter, String value) {
        List<String> imageStack = obtainImageList(filter, value);

        if(imageStack.size() > 0) {
            RecyclerView imageList = new RecyclerView(this);
            final GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
            final LiveWallpaperImageAdapter adapter = new LiveWallpaperImageAdapter(this, imageStack);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // items take one column, headers the whole row
                    switch (adapter.getItemViewType(position)) {
                        case LiveWallpaperImageAdapter.TYPE_IMAGE:
                            return 1;
                        case LiveWallpaperImageAdapter.TYPE_HEADER:
                            return 4;
                        default:
                            return -1;
                    }
                }
            });
            adapter.setSelected(1);

            imageList.setAdapter(adapter);
            imageList.setLayoutManager(layoutManager);

            return imageList;
        }

        return obtainInfoMessageView(getResources().getString(R.string.no_image));
    }

    /**
     * Collects entries for the image grid. The media store query is sorted by date added, oldest
     * first, and its paths are followed by a label, then the default wallpaper with its label,
     * then the current value's path with its label. Reversing puts each label before its group and
     * the newest photos first. With photo A older than B, [A, B, #My Photos, default, #Default
     * Wallpapers, current, #Currently Set] becomes [#Currently Set, current, #Default Wallpapers,
     * default, #My Photos, B, A].
     */
    private List<String> obtainImageList(String filter, String value) {
        List<String> result = new ArrayList<>();

        Cursor imageCursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Images.Media.DATA,
                }, null, null, MediaStore.Images.Media.DATE_ADDED);

        // A null cursor, or one with no rows, leaves out the #My Photos group entirely; the
        // default and current entries are added in every case, so the list never has fewer than
        // four entries.
        if(imageCursor != null && imageCursor.moveToFirst()) {
            int pathColumn = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);

            do {
                String path = imageCursor.getString(pathColumn);

                result.add(path);
            } while (imageCursor.moveToNext());

            result.add("#My Photos");
        }

        if(imageCursor != null) {
            imageCursor.close();
        }

        result.add(LiveWallpaperImageUtil.getImagePath(this, "wallpaper_default"));
        result.add("#Default Wallpapers");

        // The current value is a stored image name, turned into a path through the same util used
        // for the default.
        result.add(LiveWallpaperImageUtil.getImagePath(this, value));
        result.add("#Currently Set");

        Collections.reverse(result);

        return result;
    }

    /**
     * Builds red, green and blue sliders, plus alpha when the filter contains withAlpha, each
     * ranging from 0 to 255 and started from the parsed value; #88000000 sets alpha to 136 and all
     * three colours to 0. Color.parseColor throws IllegalArgumentException on text it cannot
     * parse.
     */
    private View obtainColorSliderView(String filter, String value) {
        LinearLayout colorLayout = new LinearLayout(this);
        // 5 dp of padding above and below each bar and a 20 dp title column, both converted to
        // pixels.
        int barPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                getResources().getDisplayMetrics());
        int barTitleWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getResources().getDisplayMetrics());
        colorLayout.setOrientation(LinearLayout.VERTICAL);

        int color = Color.parseColor(value);

        final AdvancedSeekBar colorRed = new AdvancedSeekBar(this);
        colorRed.setTag("inputColorRed");
        colorRed.setMaxValue(255);
        colorRed.setTitle("Red");
        colorRed.setTitleWidth(barTitleWidth);
        colorRed.setPadding(0, barPadding, 0, barPadding);
        colorRed.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        colorRed.setShaderEnabled(true);

        final AdvancedSeekBar colorGreen = new AdvancedSeekBar(this);
        colorGreen.setTag("inputColorGreen");
        colorGreen.setMaxValue(255);
        colorGreen.setTitle("Green");
        colorGreen.setTitleWidth(barTitleWidth);
        colorGreen.setPadding(0, barPadding, 0, barPadding);
        colorGreen.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        colorGreen.setShaderEnabled(true);

        final AdvancedSeekBar colorBlue = new AdvancedSeekBar(this);
        colorBlue.setTag("inputColorBlue");
        colorBlue.setMaxValue(255);
        colorBlue.setTitle("Blue");
        colorBlue.setTitleWidth(barTitleWidth);
        colorBlue.setPadding(0, barPadding, 0, barPadding);
        colorBlue.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        colorBlue.setShaderEnabled(true);

        final AdvancedSeekBar colorAlpha;
        if(filter.contains("withAlpha")) {
            colorAlpha = new AdvancedSeekBar(this);
            colorAlpha.setTag("inputColorAlpha");
            colorAlpha.setMaxValue(255);
            colorAlpha.setTitle("Alpha");
            colorAlpha.setTitleWidth(barTitleWidth);
            colorAlpha.setPadding(0, barPadding, 0, barPadding);
            colorAlpha.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            colorAlpha.setShaderEnabled(true);
        }
        else {
            colorAlpha = null;
        }

        // Each bar's listener redraws every bar's gradient from the current values, so each bar
        // shows the colours reachable by moving that bar alone. With red 136, green 0 and blue
        // 255, the red bar runs from rgb(0,0,255) to rgb(255,0,255), and the alpha bar runs from
        // transparent to opaque rgb(136,0,255). All three listeners hold the same code, so a
        // change to one has to be repeated in the others.
        colorRed.setOnSeekChangedListener(new AdvancedSeekBar.AdvancedSeekChangeListener() {
            @Override
            public void onSeekChange(int max, int value) {
                colorRed.setStartColor(Color.rgb(0, colorGreen.getCurrentValue(),
                        colorBlue.getCurrentValue()));
                colorRed.setEndColor(Color.rgb(255, colorGreen.getCurrentValue(),
                        colorBlue.getCurrentValue()));
                colorGreen.setStartColor(Color.rgb(colorRed.getCurrentValue(), 0,
                        colorBlue.getCurrentValue()));
                colorGreen.setEndColor(Color.rgb(colorRed.getCurrentValue(), 255,
                        colorBlue.getCurrentValue()));
                colorBlue.setStartColor(Color.rgb(colorRed.getCurrentValue(),
                        colorGreen.getCurrentValue(), 0));
                colorBlue.setEndColor(Color.rgb(colorRed.getCurrentValue(),
                        colorGreen.getCurrentValue(), 255));
                if(colorAlpha != null) {
                    colorAlpha.setStartColor(Color.argb(0, colorRed.getCurrentValue(),
                            colorGreen.getCurrentValue(), colorBlue.getCurrentValue()));
                    colorAlpha.setEndColor(Color.argb(255, colorRed.getCurrentValue(),
                            colorGreen.getCurrentValue(), colorBlue.getCurrentValue()));
                }
            }
        });
        colorGreen.setOnSeekChangedListener(new AdvancedSeekBar.AdvancedSeekChangeListener() {
            @Override
            public void onSeekChange(int max, int value) {
                colorRed.setStartColor(Color.rgb(0, colorGreen.getCurrentValue(),
                        colorBlue.getCurrentValue()));
                colorRed.setEndColor(Color.rgb(255, colorGreen.getCurrentValue(),
                        colorBlue.getCurrentValue()));
                colorGreen.setStartColor(Color.rgb(colorRed.getCurrentValue(), 0,
                        colorBlue.getCurrentValue()));
                colorGreen.setEndColor(Color.rgb(colorRed.getCurrentValue(), 255,
                        colorBlue.getCurrentValue()));
                colorBlue.setStartColor(Color.rgb(colorRed.getCurrentValue(),
                        colorGreen.getCurrentValue(), 0));
                colorBlue.setEndColor(Color.rgb(colorRed.getCurrentValue(),
                        colorGreen.getCurrentValue(), 255));
                if(colorAlpha != null) {
                    colorAlpha.setStartColor(Color.argb(0, colorRed.getCurrentValue(),
                            colorGreen.getCurrentValue(), colorBlue.getCurrentValue()));
                    colorAlpha.setEndColor(Color.argb(255, colorRed.getCurrentValue(),
                            colorGreen.getCurrentValue(), colorBlue.getCurrentValue()));
                }
            }
        });
        colorBlue.setOnSeekChangedListener(new AdvancedSeekBar.AdvancedSeekChangeListener() {
            @Override
            public void onSeekChange(int max, int value) {
                colorRed.setStartColor(Color.rgb(0, colorGreen.getCurrentValue(),
                        colorBlue.getCurrentValue()));
                colorRed.setEndColor(Color.rgb(255, colorGreen.getCurrentValue(),
                        colorBlue.getCurrentValue()));
                colorGreen.setStartColor(Color.rgb(colorRed.getCurrentValue(), 0,
                        colorBlue.getCurrentValue()));
                colorGreen.setEndColor(Color.rgb(colorRed.getCurrentValue(), 255,
                        colorBlue.getCurrentValue()));
                colorBlue.setStartColor(Color.rgb(colorRed.getCurrentValue(),
                        colorGreen.getCurrentValue(), 0));
                colorBlue.setEndColor(Color.rgb(colorRed.getCurrentValue(),
                        colorGreen.getCurrentValue(), 255));
                if(colorAlpha != null) {
                    colorAlpha.setStartColor(Color.argb(0, colorRed.getCurrentValue(),
                            colorGreen.getCurrentValue(), colorBlue.getCurrentValue()));
                    colorAlpha.setEndColor(Color.argb(255, colorRed.getCurrentValue(),
                            colorGreen.getCurrentValue(), colorBlue.getCurrentValue()));
                }
            }
        });

        // Values are set only after every bar exists and all listeners are attached, because each
        // listener reads all of the bars.
        colorRed.setCurrentValue(Color.red(color));
        colorLayout.addView(colorRed);

        colorGreen.setCurrentValue(Color.green(color));
        colorLayout.addView(colorGreen);

        colorBlue.setCurrentValue(Color.blue(color));
        colorLayout.addView(colorBlue);

        if(colorAlpha != null) {
            colorAlpha.setCurrentValue(Color.alpha(color));
            colorLayout.addView(colorAlpha);
        }

        return colorLayout;
    }

    /**
     * Builds a label above an EditText tagged inputText, which is the tag storeInputData reads.
     * The filter picks the keyboard: string gives text without suggestions and float gives a
     * number with a decimal point, while any other filter keeps the EditText's default input type.
     */
    private View obtainEditTextView(String filter, String value) {
        TextView inputHeader = new TextView(this);
        inputHeader.setText("Enter Value Here");

        EditText editText = new EditText(this);
        editText.setTag("inputText");

        switch(filter) {
            case "string": {
                editText.setInputType(EditorInfo.TYPE_CLASS_TEXT |
                        EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                break;
            }
            case "float": {
                editText.setInputType(EditorInfo.TYPE_CLASS_NUMBER |
                        EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            }
        }

        // No editor action listener is set, so Done does not store anything; only the panel's
        // confirm button does.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // The label takes the EditText's side padding so its text lines up with the edited text.
        inputHeader.setPadding(editText.getPaddingLeft(), inputHeader.getPaddingTop(),
                editText.getPaddingRight(), inputHeader.getPaddingBottom());
        inputHeader.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        editText.setText(value);

        LinearLayout textLayout = new LinearLayout(this);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.addView(inputHeader);
        textLayout.addView(editText);

        return textLayout;
    }

    private View obtainInfoMessageView(String message) {
        return obtainInfoMessageView(message, null);
    }

    /**
     * Renders message as HTML in a TextView with an info icon at the start. When a listener is
     * given, the first underlined range, for example from u tags, also gets a ClickableSpan with
     * the same bounds and flags, and LinkMovementMethod routes taps to it. Without a listener or
     * without underlining, the text is not clickable.
     */
    @SuppressWarnings("deprecation")
    private View obtainInfoMessageView(String message, View.OnClickListener clickListener) {
        TextView infoView = new TextView(this);

        Spanned richContent;
        SpannableStringBuilder spannableText;
        // FROM_HTML_MODE_LEGACY on Android N and later matches the deprecated one-argument call
        // used before N.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            richContent = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
            spannableText = new SpannableStringBuilder(richContent);
        }
        else {
            richContent = Html.fromHtml(message);
            spannableText = new SpannableStringBuilder(richContent);
        }

        UnderlineSpan[] spans = spannableText.getSpans(0, spannableText.length(), UnderlineSpan.class);
        if(spans.length > 0 && clickListener != null) {
            final UnderlineSpan span = spans[0];

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    clickListener.onClick(v);
                }
            };

            spannableText.setSpan(clickableSpan, spannableText.getSpanStart(span),
                    spannableText.getSpanEnd(span), spannableText.getSpanFlags(span));

            infoView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The relative variant places the icon at the start edge, which flips in right-to-left
        // layouts; it exists only from API 17.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            infoView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.wallpaper_info, 0, 0, 0);
        }
        else {
            infoView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wallpaper_info, 0, 0, 0);
        }

        int drawablePadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());
        int textPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                getResources().getDisplayMetrics());
        infoView.setCompoundDrawablePadding(drawablePadding);
        infoView.setPadding(0, textPadding, 0, textPadding);
        infoView.setGravity(Gravity.CENTER_VERTICAL);

        infoView.setText(spannableText);

        return infoView;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The thumbnail cache and the preview are active only between onResume and onPause, which
        // destroys and hides them again.
        LoadableThumbnailCache.initialize(this);

        preview.setVisibility(true);

        // Registers with the preference manager once per resume cycle, first initialising the
        // preferences with the application context when no holder has a reference.
        if(idRef == null) {
            if (LiveWallpaperPreferenceManager.isPreferenceManagerHasNoReference()) {
                LiveWallpaperPreferenceManager.initializePreferences(getApplicationContext());
            }

            idRef = LiveWallpaperPreferenceManager.addReference(ID, null);
        }

        // The preview is reloaded from stored values on every resume, so unconfirmed edits to
        // these five keys are replaced after any pause, such as a trip to system settings. The
        // defaults here are literals and do not come from valueDefault in the JSON.
        preview.saveData("background_source", LiveWallpaperPreferenceManager.getPreferences()
                .getString("background_source", "wallpaper_default"));
        preview.saveData("background_mask", LiveWallpaperPreferenceManager.getPreferences()
                .getString("background_mask", "#88000000"));
        preview.saveData("text_value", LiveWallpaperPreferenceManager.getPreferences()
                .getString("text_value", "Hello World!"));
        preview.saveData("text_size", LiveWallpaperPreferenceManager.getPreferences()
                .getString("text_size", "25"));
        preview.saveData("text_color", LiveWallpaperPreferenceManager.getPreferences()
                .getString("text_color", "#ffffff"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        LoadableThumbnailCache.destroy();

        preview.setVisibility(false);

        // An image the preview still points at that differs from the stored one is an unconfirmed
        // pick. It is deleted when the screen pauses, so no stray copy stays on disk. The bundled
        // default is not a copy and is never removed here, as in the confirm handler.
        if(preview.loadData("background_source") != null &&
                !preview.loadData("background_source").equals("wallpaper_default") &&
                !preview.loadData("background_source")
                        .equals(LiveWallpaperPreferenceManager.getPreferences()
                                .getString("background_source", "wallpaper_default"))) {
            // checkImage keeps removeImage from being called for a name with no file, for example
            // one that reset has already deleted.
            if(LiveWallpaperImageUtil.checkImage(this, preview.loadData("background_source"))) {
                LiveWallpaperImageUtil.removeImage(this, preview.loadData("background_source"));
            }
        }

        // Drops this screen's reference and recycles the preferences when no holder is left; idRef
        // is reset so the next onResume registers again.
        if(idRef != null) {
            LiveWallpaperPreferenceManager.removeReference(idRef);

            if(LiveWallpaperPreferenceManager.isPreferenceManagerHasNoReference()) {
                LiveWallpaperPreferenceManager.recyclePreferences();
            }

            idRef = null;
        }
    }
}
