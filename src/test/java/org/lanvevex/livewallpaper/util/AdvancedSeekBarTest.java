/*
 * Exercises the slider by laying it out 320 px wide with unconstrained height, then drawing it
 * into a bitmap or feeding it synthetic touches. The helpers rebuild the track geometry from the
 * bar's own package-visible measurements, so presses land exactly on the track's ends, middle or
 * line. The tests check that title glyphs stay out of the left padding and that a press on the
 * track sets and reports a proportional value. They also check that presses on the title or below
 * the track are refused, and that a drag stays in control outside the bounds while clamping to
 * 0..200.
 */
package org.lanvevex.livewallpaper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvancedSeekBarTest {
    /**
     * -1 marks that the change listener has not been called yet.
     */
    private final int[] told = {-1, -1};

    /** Laid out as the colour panel sets its sliders up: a 20 px title column, 5 px padding. */
    private AdvancedSeekBar bar() {
        AdvancedSeekBar bar = new AdvancedSeekBar(RuntimeEnvironment.getApplication());
        bar.setMaxValue(200);
        bar.setTitle("Red");
        bar.setTitleWidth(20);
        bar.setPadding(0, 5, 0, 5);
        bar.setOnSeekChangedListener(new AdvancedSeekBar.AdvancedSeekChangeListener() {
            @Override
            public void onSeekChange(int max, int value) {
                told[0] = max;
                told[1] = value;
            }
        });
        bar.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, bar.getMeasuredWidth(), bar.getMeasuredHeight());
        return bar;
    }

    private static boolean touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; the result is whether the bar handled
        // the event.
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static float trackStart(AdvancedSeekBar bar) {
        // Left end of the track: the thumb's centre once the title column and the gap are passed.
        return bar.getPaddingLeft() + bar.thumbSize/2 + bar.titleTextWidth + bar.gapSize;
    }

    private static float trackEnd(AdvancedSeekBar bar) {
        return bar.getPaddingLeft() + bar.canvasWidth - bar.thumbSize/2;
    }

    private static float trackLine(AdvancedSeekBar bar) {
        // Vertical centre of the area above the value text and its gap, offset by the top padding.
        return bar.getPaddingTop() + (bar.canvasHeight - bar.valueTextBounds.height() - bar.gapSize)/2;
    }

    @Test
    public void theMeasuredTitleLetterStaysOutOfThePadding() {
        AdvancedSeekBar bar = new AdvancedSeekBar(RuntimeEnvironment.getApplication());
        bar.setTitle("Red");
        bar.setPadding(10, 0, 0, 0);
        bar.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, bar.getMeasuredWidth(), bar.getMeasuredHeight());
        Bitmap frame = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(frame));

        int inPadding = 0;
        int inTitle = 0;
        for(int y = 0; y < frame.getHeight(); y++) {
            for(int x = 0; x < 10 + bar.titleTextWidth; x++) {
                if(Color.alpha(frame.getPixel(x, y)) > 128) {
                    // Column 9 is the last padding column but is counted with the title, leaving
                    // one pixel of slack for antialiased edges at the content boundary.
                    if(x < 9) inPadding++; else inTitle++;
                }
            }
        }
        assertEquals(0, inPadding);
        assertTrue(inTitle > 0);
    }

    @Test
    public void aPressOnTheTrackSetsTheValueWhereItLands() {
        AdvancedSeekBar bar = bar();

        assertTrue(touch(bar, MotionEvent.ACTION_DOWN, (trackStart(bar) + trackEnd(bar))/2, trackLine(bar)));

        // The midpoint of a 0..200 track should give 100, with 1 of slack for pixel rounding.
        assertEquals(100, bar.getCurrentValue(), 1);
        assertEquals(200, told[0]);
        assertEquals(bar.getCurrentValue(), told[1]);
    }

    @Test
    public void aPressOffTheTrackIsRefused() {
        AdvancedSeekBar bar = bar();
        bar.setCurrentValue(50);

        // The first press is at the track's right end but on the bottom row, below the track line;
        // the second is in the middle of the title column.
        assertFalse(touch(bar, MotionEvent.ACTION_DOWN, trackEnd(bar), bar.getHeight() - 1));
        assertFalse(touch(bar, MotionEvent.ACTION_DOWN, bar.getPaddingLeft() + bar.titleTextWidth/2f, trackLine(bar)));
        assertEquals(50, bar.getCurrentValue());
    }

    @Test
    public void aDragKeepsTrackingAndStaysInRange() {
        AdvancedSeekBar bar = bar();

        touch(bar, MotionEvent.ACTION_DOWN, trackStart(bar), trackLine(bar));
        assertEquals(0, bar.getCurrentValue());
        // Once a drag has started, a move past the right end and below the bar is still handled
        // and clamps to the maximum of 200.
        assertTrue(touch(bar, MotionEvent.ACTION_MOVE, trackEnd(bar) + 50, bar.getHeight() + 50));
        assertEquals(200, bar.getCurrentValue());
        assertEquals(200, told[1]);
        touch(bar, MotionEvent.ACTION_MOVE, -50, 0);
        assertEquals(0, bar.getCurrentValue());
        assertTrue(touch(bar, MotionEvent.ACTION_UP, -50, 0));
    }
}
