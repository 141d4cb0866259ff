/*
 * Custom horizontal slider that draws the uppercase first letter of its title, a track, a fill up
 * to the current value, a round thumb, and the integer value under the thumb, and reports changes
 * to one listener. init sets sizes from dp and sp, onMeasure measures the text, onLayout turns
 * text sizes and padding into the touch rectangle, and onDraw paints in a fixed order that relies
 * on state left in the one shared Paint. Thumb position, fill end and touch reading all use the
 * same mapping between currentValue/maxValue and the span between the track ends.
 */
package org.lanvevex.livewallpaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class AdvancedSeekBar extends View {

    /**
     * Shared by every draw step. Each step sets only what it changes, so later steps inherit
     * style, stroke width, colour and shader from earlier ones.
     */
    Paint uiPaint;

    AdvancedSeekChangeListener listener;

    /**
     * Horizontal room kept for the title letter, left of the track. A value of 0 means
     * calcTextBounds measures it from the text.
     */
    int titleTextWidth;
    /**
     * Stored as floats so a drag can land between whole numbers. The getter and the listener
     * truncate them.
     */
    float maxValue;
    float currentValue;

    String titleText;
    String valueText;

    Rect valueTextBounds;
    Rect titleTextBounds;

    /**
     * Rectangle in view coordinates, padding included, where a press is accepted. It is set in
     * onLayout.
     */
    RectF touchBounds;

    float trackSize;
    float thumbSize;
    float textSize;
    float gapSize;

    float canvasWidth;
    float canvasHeight;

    Shader trackShader;
    Shader thumbShader;
    Shader textureShader;
    Bitmap textureBitmap;
    int startColor;
    int endColor;

    boolean isShaderEnabled;
    /**
     * True from an accepted press until release or cancel. It enlarges the thumb.
     */
    boolean isOnTouch;


    public AdvancedSeekBar(Context context) {
        super(context);
        init();
    }

    public AdvancedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setOnSeekChangedListener(AdvancedSeekChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Neither this setter nor setCurrentValue clamps its value. The listener is told at once,
     * before the redraw.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        updateListener();
        invalidate();
        requestLayout();
    }

    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
        updateListener();
        invalidate();
        requestLayout();
    }

    public int getCurrentValue() {
        return (int)currentValue;
    }

    public void setTitle(String title) {
        this.titleText = title;
        invalidate();
        requestLayout();
    }

    public void setTitleWidth(int width) {
        this.titleTextWidth = width;
        invalidate();
        requestLayout();
    }

    /**
     * Only the colours are stored here; the gradients are rebuilt from them on each draw.
     */
    public void setShader(int startColor, int endColor) {
        setShaderEnabled(true);
        setStartColor(startColor);
        setEndColor(endColor);
    }

    public void setShaderEnabled(boolean isShaderEnabled) {
        this.isShaderEnabled = isShaderEnabled;
        invalidate();
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
        invalidate();
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
        invalidate();
    }

    void init() {
        uiPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        trackSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        thumbSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        gapSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        titleText = "Title";
        titleTextWidth = 0;

        valueTextBounds = new Rect();
        titleTextBounds = new Rect();

        touchBounds = new RectF();

        maxValue = 100;
        currentValue = 0;

        isOnTouch = false;
        isShaderEnabled = false;
        startColor = Color.WHITE;
        endColor = Color.BLACK;

        // Checkerboard texture shown behind the gradient shaders
        int dim = (int)Math.max(trackSize, thumbSize);
        // A side of max(trackSize, thumbSize) lets one tile span the thumb. The two gray quadrants
        // over white form a 2x2 checker that repeats when tiled.
        textureBitmap = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_4444);
        Canvas textureCanvas = new Canvas(textureBitmap);

        Paint checkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        checkerPaint.setColor(Color.GRAY);

        textureCanvas.drawColor(Color.WHITE);

        textureCanvas.drawRect(0, 0, textureBitmap.getWidth()/2, textureBitmap.getHeight()/2, checkerPaint);
        textureCanvas.drawRect(textureBitmap.getWidth()/2, textureBitmap.getHeight()/2, textureBitmap.getWidth(), textureBitmap.getHeight(), checkerPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Text bounds come first because both this height and the touch rectangle in onLayout
        // depend on them.
        calcTextBounds();

        int widthSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
        // The height is the tallest of track, thumb and title letter, plus the value line and one
        // gap. For example, a 24px thumb, 16px letter, 12px value and 4px gap give 24 + 12 + 4 =
        // 40 before padding.
        int heightSize = (int)(Math.max(Math.max(trackSize, thumbSize), titleTextBounds.height()) + valueTextBounds.height() + gapSize);

        widthSize += getPaddingLeft() + getPaddingRight();
        heightSize += getPaddingTop() + getPaddingBottom();

        // An EXACTLY spec replaces these sizes and an AT_MOST spec caps them.
        widthSize = resolveSize(widthSize, widthMeasureSpec);
        heightSize = resolveSize(heightSize, heightMeasureSpec);

        setMeasuredDimension(widthSize, heightSize);
    }

    void calcTextBounds() {
        // Measures maxValue as Float text, such as "100.0", so the reserved width fits the widest
        // label. drawThumbText later overwrites valueText with the integer label.
        valueText = Float.toString(maxValue);

        // This also sets the CENTER alignment that drawTitleText and drawThumbText rely on, since
        // neither sets it.
        uiPaint.setTextAlign(Paint.Align.CENTER);
        uiPaint.setTextSize(textSize);

        uiPaint.getTextBounds(valueText, 0, valueText.length(), valueTextBounds);
        // A width from setTitleWidth wins. Once measured the width sticks, so a later setTitle is
        // not remeasured unless the width is reset to 0.
        if(titleTextWidth <= 0) {
            uiPaint.getTextBounds(Character.toString(Character.toUpperCase(titleText.charAt(0))), 0, 1, titleTextBounds);
            titleTextWidth = titleTextBounds.width();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Content size without padding. All drawing uses it because onDraw translates past the
        // padding.
        canvasWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        canvasHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        // Horizontally the same span as the track, shifted by the left padding because touch x
        // includes it. Vertically it covers one thumb height centred on the track line.
        touchBounds.set(
                ((thumbSize > valueTextBounds.width()) ? (thumbSize/2) : (valueTextBounds.width()/2)) + titleTextWidth + gapSize + getPaddingLeft(),
                (canvasHeight - valueTextBounds.height() - gapSize - thumbSize)/2 + getPaddingTop(),
                canvasWidth - ((thumbSize > valueTextBounds.width()) ? (thumbSize/2) : (valueTextBounds.width()/2)) + getPaddingLeft(),
                (canvasHeight - valueTextBounds.height() - gapSize + thumbSize)/2 + getPaddingTop()
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());

        // Runs every frame so the thumb colour follows currentValue.
        checkIsShaderEnabled();

        drawTitleText(canvas);
        drawTrack(canvas);
        drawTrackFill(canvas);
        drawThumb(canvas);
        drawThumbText(canvas);

        canvas.restore();
    }

    private void checkIsShaderEnabled() {
        if(isShaderEnabled) {
            // Runs from half the value-text width in from each side, which is not exactly the
            // track span, and is clamped beyond.
            trackShader = new LinearGradient(valueTextBounds.width()/2, (canvasHeight - valueTextBounds.height())/2, canvasWidth - valueTextBounds.width()/2, (canvasHeight - valueTextBounds.height())/2, startColor, endColor, Shader.TileMode.CLAMP);
            // Both stops are the same colour, so this is a flat fill blended by the fraction. For
            // example, 25 of 100 gives a colour a quarter of the way from startColor to endColor.
            thumbShader = new LinearGradient(canvasWidth/2, canvasHeight/2, canvasWidth/2, canvasHeight/2, ColorUtils.blendARGB(startColor, endColor, currentValue/maxValue), ColorUtils.blendARGB(startColor, endColor, currentValue/maxValue), Shader.TileMode.CLAMP);
            textureShader = new BitmapShader(textureBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

            // DST_OVER puts the checker under the gradient, so it shows only through translucent
            // colours.
            trackShader = new ComposeShader(trackShader, textureShader, PorterDuff.Mode.DST_OVER);
            thumbShader = new ComposeShader(thumbShader, textureShader, PorterDuff.Mode.DST_OVER);
        } else {
            trackShader = null;
            thumbShader = null;
            textureShader = null;
        }
    }

    void drawTitleText(Canvas canvas) {
        uiPaint.setShader(null);
        uiPaint.setColor(Color.WHITE);

        uiPaint.setTextSize(textSize);
        // x is the middle of the title width. The baseline sits half that width below the track
        // line, which roughly centres a square letter on the track.
        canvas.drawText(Character.toString(Character.toUpperCase(titleText.charAt(0))), titleTextWidth/2, (canvasHeight - valueTextBounds.height() - gapSize + titleTextWidth)/2, uiPaint);
    }

    void drawTrack(Canvas canvas) {
        // Clears the thumb shader left from the previous frame so the background track is plain
        // gray.
        uiPaint.setShader(null);

        uiPaint.setStyle(Paint.Style.STROKE);
        uiPaint.setStrokeWidth(trackSize);
        uiPaint.setColor(Color.argb(128, 128, 128, 128));
        // With inset = max(thumbSize, value text width)/2, the track runs from inset +
        // titleTextWidth + gapSize to canvasWidth - inset. It sits at the middle of the area above
        // the value text.
        canvas.drawLine(
                ((thumbSize > valueTextBounds.width()) ? (thumbSize/2) : (valueTextBounds.width()/2)) + titleTextWidth + gapSize,
                (canvasHeight - valueTextBounds.height() - gapSize)/2,
                canvasWidth - ((thumbSize > valueTextBounds.width()) ? (thumbSize/2) : (valueTextBounds.width()/2)),
                (canvasHeight - valueTextBounds.height() - gapSize)/2,
                uiPaint
        );
    }

    void drawTrackFill(Canvas canvas) {
        // Inherits STROKE and trackSize from drawTrack, so it must run after it.
        uiPaint.setColor(Color.WHITE);
        if(isShaderEnabled) uiPaint.setShader(trackShader);
        // The fill ends at start + fraction × length, where length = canvasWidth - 2·inset -
        // titleTextWidth - gapSize. With canvasWidth 300, inset 12, title 8 and gap 4, start is 24
        // and length 264, so 50 of 100 ends at 156.
        canvas.drawLine(
                ((thumbSize > valueTextBounds.width()) ? (thumbSize/2) : (valueTextBounds.width()/2)) + titleTextWidth + gapSize,
                (canvasHeight - valueTextBounds.height() - gapSize)/2,
                ((thumbSize > valueTextBounds.width()) ? (thumbSize/2) : (valueTextBounds.width()/2)) + titleTextWidth + gapSize + (currentValue/maxValue) * (canvasWidth - ((thumbSize > valueTextBounds.width()) ? (thumbSize) : (valueTextBounds.width()))  -titleTextWidth -gapSize),
                (canvasHeight - valueTextBounds.height() - gapSize)/2,
                uiPaint
        );
    }

    void drawThumb(Canvas canvas) {
        // When shaders are off, the colour is still white from drawTrackFill and the shader is
        // still null from drawTrack.
        uiPaint.setStyle(Paint.Style.FILL);

        float radius = thumbSize/2;
        // With a 24dp thumb the radius is 12dp while pressed and 8dp otherwise.
        if(!isOnTouch) radius /= 1.5f;

        if(isShaderEnabled) uiPaint.setShader(thumbShader);
        canvas.drawCircle (
                ((thumbSize > valueTextBounds.width()) ? (thumbSize/2) : (valueTextBounds.width()/2)) + titleTextWidth + gapSize + (currentValue/maxValue) * (canvasWidth - ((thumbSize > valueTextBounds.width()) ? (thumbSize) : (valueTextBounds.width())) -titleTextWidth -gapSize),
                (canvasHeight - valueTextBounds.height() - gapSize)/2,
                radius,
                uiPaint
        );
    }

    void drawThumbText(Canvas canvas) {
        uiPaint.setShader(null);
        uiPaint.setColor(Color.WHITE);

        // Truncates, so 49.7 shows as 49.
        valueText = Integer.toString((int)currentValue);
        // Centred under the thumb. The baseline lies thumbSize/2 + value height + gapSize below
        // the track line.
        canvas.drawText(
                valueText,
                ((thumbSize > valueTextBounds.width()) ? (thumbSize/2) : (valueTextBounds.width()/2)) + titleTextWidth + gapSize + (currentValue/maxValue) * (canvasWidth - ((thumbSize > valueTextBounds.width()) ? (thumbSize) : (valueTextBounds.width())) -titleTextWidth -gapSize),
                (canvasHeight + thumbSize + valueTextBounds.height() + gapSize)/2,
                uiPaint
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a press inside touchBounds starts a drag. Returning false elsewhere leaves
                // the gesture unconsumed, so the view gets none of its later events.
                if(touchBounds.contains(x, y)) {
                    // This is the inverse of the draw mapping: remove the padding and track start,
                    // divide by the track length, and scale to maxValue. With the numbers from
                    // drawTrackFill, x = 156 plus the left padding gives (156 - 24) / 264 × 100 =
                    // 50.
                    currentValue = ((x - getPaddingLeft() - ((thumbSize > valueTextBounds.width()) ? (thumbSize/2) : (valueTextBounds.width()/2)) - titleTextWidth - gapSize)/(canvasWidth - ((thumbSize > valueTextBounds.width()) ? (thumbSize) : (valueTextBounds.width())) -titleTextWidth -gapSize))*maxValue;
                    if(currentValue >= maxValue) currentValue = maxValue;
                    if(currentValue <= 0) currentValue = 0;
                    isOnTouch = true;
                    updateListener();
                    invalidate();
                } else {
                    return false;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only shrinks the thumb; the value stays where the last move left it.
                isOnTouch = false;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                currentValue = ((x - getPaddingLeft() - ((thumbSize > valueTextBounds.width()) ? (thumbSize/2) : (valueTextBounds.width()/2)) - titleTextWidth - gapSize)/(canvasWidth - ((thumbSize > valueTextBounds.width()) ? (thumbSize) : (valueTextBounds.width())) -titleTextWidth -gapSize))*maxValue;
                // Moves are not bounds-checked, so a finger past either end is clamped to 0 or
                // maxValue here.
                if(currentValue >= maxValue) currentValue = maxValue;
                if(currentValue <= 0) currentValue = 0;
                updateListener();
                invalidate();
                return true;
        }

        return false;
    }

    void updateListener() {
        // The casts truncate, so the listener sees whole numbers even while currentValue is
        // fractional.
        if(listener != null) listener.onSeekChange((int)maxValue, (int)currentValue);
    }

    public interface AdvancedSeekChangeListener {
        public void onSeekChange(int max, int value);
    }
}
