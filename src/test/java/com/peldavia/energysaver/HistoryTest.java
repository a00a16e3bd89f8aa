/*
 * Checks the History page's window buttons and clearing, and the newest-first order of the Log
 * page, through MainActivity and an NbeDevice. Pixel counts rely on native graphics, so the chart
 * really renders into the bitmap.
 */
package com.peldavia.energysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest extends AppTestBase {
    /**
     * The chart's temperature line colour, the same one CustomViewsTest counts.
     */
    static final int LINE = 0xff2563eb;

    @Test public void switchesTheWindowAndClearsTheChart() throws Exception {
        device.reading(24.0);
        connect();
        tap(R.id.tabHistory);
        View chart = app.findViewById(R.id.tempChart);
        // The 6-hour button is selected at first; selection is read from the drawable resource
        // each button's background was created from.
        assertEquals(R.drawable.button_rounded_blue, background(R.id.history6));
        tap(R.id.history24);
        assertEquals(R.drawable.button_rounded_blue, background(R.id.history24));
        assertEquals(R.drawable.button_rounded_neutral, background(R.id.history6));
        assertTrue(pixels(chart, LINE) > 0);
        tap(R.id.historyClear);
        assertEquals("Clear Temperature History?", title(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(received("{\"history_clear\":\"temp\"}"));
        assertEquals(0, pixels(chart, LINE));
    }

    @Test public void logShowsHistoryLiveRowsAndAcEventsNewestFirst() throws Exception {
        device.acEvent("COOL");
        connect();
        tap(R.id.tabLearn);
        all(app.findViewById(R.id.irRows), "Learn").get(2).performClick();
        idle(2500);
        tap(R.id.tabControl);
        tap(R.id.manualOff);
        device.acEvent("IDLE");
        tap(R.id.tabLog);
        List<String> labels = new ArrayList<>();
        ViewGroup log = app.findViewById(R.id.acLog);
        // Each row's label sits in the first child of the row's second child.
        for (int i = 0; i < log.getChildCount(); i++) labels.add(((TextView) ((ViewGroup) ((ViewGroup) log.getChildAt(i)).getChildAt(1)).getChildAt(0)).getText().toString());
        // Newest first: FAN from the IDLE event, OFF from manual Off, the connection, and ON from
        // the COOL event recorded before connecting.
        assertEquals(Arrays.asList("FAN", "OFF", "Bluetooth Connected", "ON"), labels);
    }

    int background(int id) { return shadowOf(app.findViewById(id).getBackground()).getCreatedFromResId(); }

    static int pixels(View v, int color) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int n = 0;
        // Only exact ARGB matches count, so anti-aliased edge pixels are left out.
        for (int x = 0; x < b.getWidth(); x++) for (int y = 0; y < b.getHeight(); y++) if (b.getPixel(x, y) == color) n++;
        return n;
    }
}
