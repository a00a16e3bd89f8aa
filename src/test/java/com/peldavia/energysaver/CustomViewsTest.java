/*
 * Exercises DualRangeSlider and TemperatureChartView directly, laid out at 628 by 345 pixels in a
 * plain Activity. Slider touches are placed by mapping a temperature on the 21–29 °C scale to an x
 * on the track, and the listener's reports are collected as formatted strings. Chart checks draw
 * into a bitmap with native graphics and look for line colours at positions computed the same way.
 */
package com.peldavia.energysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
    static final long HOUR = 3_600_000L;
    final List<String> reports = new ArrayList<>();
    Activity activity;
    DualRangeSlider slider;
    TemperatureChartView chart;

    @Before public void views() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        slider = new DualRangeSlider(activity, null);
        chart = new TemperatureChartView(activity, null);
        slider.setListener(new DualRangeSlider.Listener() {
            public void onChanged(float l, float h) { reports.add(String.format("changed %.1f %.1f", l, h)); }
            public void onReleased(float l, float h) { reports.add(String.format("released %.1f %.1f", l, h)); }
        });
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(slider);
        // Both views get the same exact 628 by 345 size, which timeX, valueY and touch all depend
        // on.
        for (View v : new View[]{parent, chart}) { v.measure(View.MeasureSpec.makeMeasureSpec(628, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(345, View.MeasureSpec.EXACTLY)); v.layout(0, 0, 628, 345); }
    }

    @Test public void sliderMovesOnlyAfterAHoldAndKeepsItsGapAndBounds() {
        slider.setValues(28.5f, 28.7f);
        // 28.5 and 28.7 come back as 28.0 and 29.0, one degree apart and inside the 21–29 scale.
        assertEquals("changed 28.0 29.0", reports.remove(0));
        // A tap, and a drag that moves before the hold completes, change and report nothing.
        touch(MotionEvent.ACTION_DOWN, 28);
        touch(MotionEvent.ACTION_UP, 28);
        touch(MotionEvent.ACTION_DOWN, 28);
        touch(MotionEvent.ACTION_MOVE, 25);
        idle(250);
        touch(MotionEvent.ACTION_MOVE, 22);
        touch(MotionEvent.ACTION_UP, 22);
        assertTrue(reports.toString(), reports.isEmpty());
        // Held, the low thumb follows down to 21 but stops 1.0 below the high one on the way up.
        touch(MotionEvent.ACTION_DOWN, 28);
        idle(250);
        touch(MotionEvent.ACTION_MOVE, 20);
        // The move to 28.6 is reported as 28.0, and the release reports the same pair once more.
        touch(MotionEvent.ACTION_MOVE, 28.6f);
        touch(MotionEvent.ACTION_UP, 28.6f);
        assertEquals(List.of("changed 21.0 29.0", "changed 28.0 29.0", "released 28.0 29.0"), reports);
    }

    @Test public void chartDrawsOnlyReadingsInsideItsWindowAndRange() {
        // Two in-range readings that are 9 and 10 hours old, and two recent ones outside the range
        // at 30 and 20; with the chart's default window none of them gives a pixel in the line
        // colour.
        chart.addSample(now() - 10 * HOUR, 24f, 24f, "ON", 22f, 27f);
        chart.addSample(now() - 9 * HOUR, 25f, 25f, "ON", 22f, 27f);
        chart.addSample(now() - 2 * HOUR, 30f, 30f, "ON", 22f, 27f);
        chart.addSample(now() - HOUR, 20f, 20f, "ON", 22f, 27f);
        assertEquals(0, pixels(0xff2563eb));
        // A 24-hour window takes in the two older in-range readings, so the line appears.
        chart.setHours(24);
        assertTrue(pixels(0xff2563eb) > 0);
    }

    @Test public void chartTargetLinesStepAtEachRangeChange() {
        chart.setHours(6);
        chart.addSample(now() - 4 * HOUR, 24f, 24f, "OFF", 22f, 28f);
        chart.addSample(now() - 2 * HOUR, 24f, 24f, "OFF", 23f, 27f);
        Bitmap b = draw();
        int high = 0xffe36b42, low = 0xff22965a;
        // Three hours ago the earlier range still holds, so the high line is at 28. An hour ago it
        // has stepped to 27, and no high-colour pixel is left at 28.
        assertTrue(near(b, timeX(3), valueY(28), high));
        assertTrue(near(b, timeX(1), valueY(27), high));
        assertFalse(near(b, timeX(1), valueY(28), high));
        assertTrue(near(b, timeX(3), valueY(22), low));
        assertTrue(near(b, timeX(1), valueY(23), low));
    }

    long now() { return System.currentTimeMillis(); }
    /** The chart's plot runs from x 68 to width-48 and from y 18 to height-45, over 21–29 °C. */
    int timeX(int hoursAgo) { return Math.round(68 + (628 - 48 - 68) * (6 - hoursAgo) / 6f); }
    /**
     * Example: 28 °C gives 345 − 45 − 7/8 × 282 = 53.25, rounded to 53; and timeX(3) is 68 + 512 ×
     * 3/6 = 324.
     */
    int valueY(float c) { return Math.round(345 - 45 - (c - 21) / 8 * (345 - 45 - 18)); }
    void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    void touch(int action, float value) { touch(slider, action, value); }

    /** A touch at the slider track, at the x of the given value. */
    static void touch(DualRangeSlider slider, int action, float value) {
        float left = slider.getPaddingLeft(), span = slider.getWidth() - left - slider.getPaddingRight();
        long t = SystemClock.uptimeMillis();
        // Value 21 maps to the left padding and 29 to the right end of the track; y is 16 px above
        // the bottom edge.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, action, left + (value - 21) / 8 * span, slider.getHeight() - 16, 0));
    }

    Bitmap draw() {
        Bitmap b = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(b));
        return b;
    }

    int pixels(int color) { return HistoryTest.pixels(chart, color); }

    static boolean near(Bitmap b, int x, int y, int color) {
        // Checks five pixels in a column, y−2 to y+2; a summed RGB difference under 60 counts as a
        // match, which allows for anti-aliasing and for rounding of the computed position.
        for (int dy = -2; dy <= 2; dy++) {
            int p = b.getPixel(x, y + dy);
            if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color)) + Math.abs(Color.blue(p) - Color.blue(color)) < 60) return true;
        }
        return false;
    }
}
