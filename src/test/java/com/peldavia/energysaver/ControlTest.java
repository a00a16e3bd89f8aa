/*
 * Checks the Control, Learn and Log pages against an NbeDevice: the state shown after sync, mode
 * and manual AC switching, the range slider and adaptive lock, the schedule editor, IR learning,
 * and live readings. Many tests call auto(), which learns all three IR codes before pressing Auto.
 */
package com.peldavia.energysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ControlTest extends AppTestBase {
    @Test public void syncShowsTheDeviceStateAndPagesItsHistory() throws Exception {
        // Twelve readings from 23.0 to 24.1 °C (i = 11 gives 24.1), so the latest one is what the
        // temperature text shows after connecting.
        for (int i = 0; i < 12; i++) device.reading(23.0 + i / 10.0);
        device.acEvent("COOL");
        connect();
        assertEquals("24.1 °C", text(R.id.tempText));
        assertEquals("COOL (ON)", text(R.id.acText));
        assertEquals("24.0°C – 26.0°C", text(R.id.rangeValues));
        // With twelve stored readings the app asks for a further temperature page at offset 10,
        // and for the log from its start.
        assertTrue(received("{\"history_page\":\"temp\",\"offset\":10}"));
        assertTrue(received("{\"history_page\":\"log\",\"offset\":0}"));
        tap(R.id.tabLog);
        find(app.findViewById(R.id.acLog), "ON");
        find(app.findViewById(R.id.acLog), "Bluetooth Connected");
    }

    @Test public void autoNeedsLearnedCodesThenModesAndManualAcSwitch() {
        connect();
        tap(R.id.autoButton);
        assertEquals("Learn Cool, Fan and Off before selecting Auto", ShadowToast.getTextOfLatestToast());
        assertFalse(received("{\"mode\":\"auto\"}"));
        auto();
        assertTrue(received("{\"mode\":\"auto\"}"));
        assertEquals(View.VISIBLE, app.findViewById(R.id.autoControls).getVisibility());
        tap(R.id.manualButton);
        assertTrue(received("{\"mode\":\"manual\"}"));
        assertEquals(View.GONE, app.findViewById(R.id.autoControls).getVisibility());
        // Manual Off changes the AC text at once; On then sends manual_ac and shows the cooling
        // state again.
        tap(R.id.manualOff);
        assertEquals("OFF", text(R.id.acText));
        tap(R.id.manualOn);
        assertTrue(received("{\"manual_ac\":\"on\"}"));
        assertEquals("COOL (ON)", text(R.id.acText));
    }

    @Test public void releasedDragSendsBothBoundsAndAdaptiveLocksTheSlider() {
        connect();
        auto();
        DualRangeSlider slider = app.findViewById(R.id.tempRange);
        // The drag starts on the low thumb at 24 and waits 250 ms, the hold the slider needs
        // before it follows a move.
        CustomViewsTest.touch(slider, MotionEvent.ACTION_DOWN, 24);
        idle(250);
        CustomViewsTest.touch(slider, MotionEvent.ACTION_MOVE, 22);
        CustomViewsTest.touch(slider, MotionEvent.ACTION_UP, 22);
        idle(100);
        // Release sends both bounds in one message; the key order matters because received()
        // compares whole strings.
        assertTrue(received("{\"temp_high\":26,\"temp_low\":22}"));
        assertEquals("22.0°C – 26.0°C", text(R.id.rangeValues));
        tap(R.id.adaptive);
        assertTrue(received("{\"adaptive\":true}"));
        assertFalse(slider.isEnabled());
        tap(R.id.adaptive);
        assertTrue(received("{\"adaptive\":false}"));
        assertTrue(slider.isEnabled());
    }

    @Test public void scheduleEditorSendsDaysAndTimesAndSummarizesThem() {
        connect();
        auto();
        // Before a schedule is set, the summary reads as always operating.
        assertEquals("Operating every Day/Time", text(R.id.editSchedule));
        tap(R.id.setSchedule);
        assertTrue(received("{\"schedule_enable\":true}"));
        tap(R.id.editSchedule);
        AlertDialog scheduleDialog = dialog();
        assertEquals("Schedule", title(scheduleDialog));
        ViewGroup days = scheduleDialog.findViewById(R.id.dayRow);
        // The sixth child of the day row is toggled, and the whole day mask goes out as one
        // seven-character string.
        days.getChildAt(5).performClick();
        idle(100);
        assertTrue(received("{\"days\":\"1111110\"}"));
        tap(scheduleDialog, "Start 08:00");
        TimePickerDialog picker = (TimePickerDialog) dialog();
        // Times are sent and shown zero-padded, so 7:05 becomes "07:05".
        picker.updateTime(7, 5);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertTrue(received("{\"start\":\"07:05\"}"));
        tap(scheduleDialog, "End 18:00");
        picker = (TimePickerDialog) dialog();
        picker.updateTime(22, 30);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertTrue(received("{\"end\":\"22:30\"}"));
        assertEquals("M Tu W Th F Sa Su\n07:05 – 22:30", text(R.id.editSchedule));
    }

    @Test public void learnsCancelsAndTestsIrCodesOnlyInManual() {
        connect();
        tap(R.id.tabLearn);
        View rows = app.findViewById(R.id.irRows);
        // all() matches only text that is exactly "Learn" or starts with "Learn" and a newline, so
        // "Learnt" labels never match and index 0 stays the first row's Learn button.
        all(rows, "Learn").get(0).performClick();
        idle(100);
        assertTrue(received("{\"ir_learn\":\"cool\"}"));
        assertEquals("IR Learning", title(dialog()));
        // After the device's 2 s answer the learning dialog closes and exactly one row shows
        // Learnt.
        idle(2500);
        assertFalse(dialog().isShowing());
        assertEquals(1, all(rows, "Learnt").size());
        all(rows, "Learn").get(1).performClick();
        idle(100);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(received("{\"ir_cancel\":true}"));
        assertFalse(dialog().isShowing());
        // Waiting past the answer time after a cancel still leaves only the first row learnt.
        idle(2500);
        assertEquals(1, all(rows, "Learnt").size());
        all(rows, "Test").get(0).performClick();
        idle(100);
        assertTrue(received("{\"ir_test\":\"cool\"}"));
        auto();
        tap(R.id.tabLearn);
        all(rows, "Learn").get(0).performClick();
        idle(100);
        // Learning is offered only in Manual; with Auto on, the same button brings up this dialog.
        assertEquals("Auto Mode Active", title(dialog()));
    }

    @Test public void liveReadingsUpdateTemperatureAcClockAndForcedCooling() throws Exception {
        connect();
        auto();
        device.reading(22.96);
        // 22.96 is shown to one decimal, rounded to 23.0.
        assertEquals("23.0 °C", text(R.id.tempText));
        assertTrue(text(R.id.clockText).matches("[0-9]{2}:[0-9]{2}"));
        device.acEvent("IDLE");
        assertEquals("FAN (IDLE)", text(R.id.acText));
        tap(R.id.settingsGear);
        // Forced cooling counts down from 10:00; after 5 s of looper time the next reading shows
        // 09:55.
        assertEquals("Forced Cooling: Active — 10:00 remaining", text(R.id.forceCountdown));
        idle(5000);
        device.reading(23.0);
        assertEquals("Forced Cooling: Active — 09:55 remaining", text(R.id.forceCountdown));
    }
}
