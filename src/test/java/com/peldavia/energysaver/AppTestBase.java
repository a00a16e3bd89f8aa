package com.peldavia.energysaver;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.NbeDevice;

/** Drives MainActivity as a user would, against the device stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String MAC = "24:6F:28:4E:42:45";
    NbeDevice device;
    ActivityController<MainActivity> controller;
    MainActivity app;

    @Before public void bluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = new NbeDevice(MAC, "NBE Energy Saver");
    }

    /** Starts the app and lets its first scan window pass. */
    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        idle(3000);
        return app;
    }

    /** Leaves the app as a user would, then starts it again. */
    MainActivity restart() {
        controller.pause().stop().destroy();
        return start();
    }

    SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0); }

    /** Brings the stand-in into range, starts the app, chooses the stand-in and registers it. */
    void connect() {
        device.comeIntoRange();
        start();
        tap(dialog(), "NBE Energy Saver");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Learns Cool, Fan and Off on the Learn page (the stand-in's remote answers after 2 s). */
    void learnAll() {
        tap(R.id.tabLearn);
        for (View learn : all(app.findViewById(R.id.irRows), "Learn")) { learn.performClick(); idle(2500); }
        tap(R.id.tabControl);
    }

    void auto() { learnAll(); tap(R.id.autoButton); }

    void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    CharSequence title(AlertDialog d) { return shadowOf(d).getTitle(); }
    void tap(int id) { app.findViewById(id).performClick(); idle(100); }
    void tap(AlertDialog d, String text) { find(d.getWindow().getDecorView(), text).performClick(); idle(100); }
    void press(AlertDialog d, int which) { d.getButton(which).performClick(); idle(100); }
    void item(AlertDialog d, int index) { shadowOf(d).clickOnItem(index); idle(100); }
    String text(int id) { return ((TextView) app.findViewById(id)).getText().toString(); }
    boolean received(String json) { return device.received.contains(json); }

    /** Presses a view for the given time and lets go, as a finger would. */
    void hold(View v, long ms) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(ms);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle(100);
    }

    View find(View root, String text) {
        List<View> found = all(root, text);
        assertNotNull("no view shows " + text, found.isEmpty() ? null : found.get(0));
        return found.get(0);
    }

    /** Every view under root whose text, or its first line, is text, in drawing order. */
    List<View> all(View root, String text) {
        List<View> out = new ArrayList<>();
        String shown = root instanceof TextView ? ((TextView) root).getText().toString() : "";
        if (shown.equals(text) || shown.startsWith(text + "\n")) out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), text));
        return out;
    }
}
