/*
 * Checks each Settings action through MainActivity against an NbeDevice: rename, calibration and
 * forced-cooling steppers, factory reset, reconnect and close, the access code, the guide and
 * About pages with hidden factory calibration, and switching between and forgetting saved devices.
 * open() connects and registers the default device, then opens Settings.
 */
package com.peldavia.energysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.NbeDevice;

public class SettingsTest extends AppTestBase {
    static final String MAC2 = "24:6F:28:4E:42:46";
    void open() { connect(); tap(R.id.settingsGear); }

    @Test public void renameRefusesAnEmptyNameThenSendsItAndCloses() {
        open();
        tap(R.id.settingsRow0);
        assertEquals("Rename Bluetooth", title(dialog()));
        // A name of only spaces is refused like an empty one, and nothing containing ble_name is
        // sent.
        edit(dialog().getWindow().getDecorView()).setText("  ");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter a Bluetooth name", ShadowToast.getTextOfLatestToast());
        assertFalse(device.received.stream().anyMatch(s -> s.contains("ble_name")));
        tap(R.id.settingsRow0);
        edit(dialog().getWindow().getDecorView()).setText("Living Room");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(received("{\"ble_name\":\"Living Room\"}"));
        assertEquals("Living Room", text(R.id.bleName));
        idle(5000);
        assertTrue(app.isFinishing());
    }

    @Test public void calibrationAndForcedCoolingByDialogAndByHeldSteppers() {
        open();
        tap(R.id.settingsRow1);
        assertEquals("Temperature Calibration", title(dialog()));
        // Each + adds 0.1 °C, so three taps give 0.3.
        for (int i = 0; i < 3; i++) tap(dialog(), "+");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(received("{\"temp_offset\":0.3}"));
        assertEquals("+0.3 °C", text(R.id.calValue));
        hold(app.findViewById(R.id.calMinus), 100);
        hold(app.findViewById(R.id.calPlus), 250);
        // Only the last message is checked: after the short minus hold and the longer plus hold,
        // the offset sent is 0.4.
        assertEquals("{\"temp_offset\":0.4}", device.received.get(device.received.size() - 1));
        tap(R.id.settingsRow2);
        assertEquals("Force Cooling on Wake", title(dialog()));
        // The fourth choice in the list is expected to send 20 minutes.
        item(dialog(), 3);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(received("{\"forced_cool_min\":20}"));
        // A 250 ms hold on plus leaves the value one minute higher.
        hold(app.findViewById(R.id.forcePlus), 250);
        assertTrue(received("{\"forced_cool_min\":21}"));
        assertEquals("21 min", text(R.id.forceValue));
    }

    @Test public void factoryResetSendsAndCloses() {
        open();
        tap(R.id.settingsRow3);
        assertEquals("Factory Reset", title(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(received("{\"factory_reset\":true}"));
        idle(5000);
        assertTrue(app.isFinishing());
    }

    @Test public void reconnectAsksForADeviceAgainAndCloseAppFinishes() {
        open();
        tap(R.id.settingsRow4);
        assertNull(prefs().getString("last_ble_mac", null));
        // Clearing the remembered MAC leads to a new scan, and the chooser is showing after 3.5 s.
        idle(3500);
        assertEquals("Select Energy Saver", title(dialog()));
        tap(R.id.settingsRow5);
        assertTrue(app.isFinishing());
    }

    @Test public void accessCodeGuideAndAboutWithFactoryCalibration() {
        open();
        tap(R.id.settingsAccessCode);
        assertEquals("Bluetooth Access Code", title(dialog()));
        find(dialog().getWindow().getDecorView(), prefs().getString("pin_" + MAC, ""));
        tap(R.id.settingsRow6);
        ((View) find(dialog().getWindow().getDecorView(), "1. Quick Start").getParent().getParent()).performClick();
        assertEquals("1. Quick Start", title(dialog()));
        tap(R.id.settingsRow7);
        View firmware = (View) find(dialog().getWindow().getDecorView(), "6.5-standin").getParent();
        // Seven clicks on the firmware version row ask the device for its factory calibration and
        // open the factory calibration editor.
        for (int i = 0; i < 7; i++) firmware.performClick();
        idle(100);
        assertTrue(received("{\"get\":\"factory_calibration\"}"));
        assertEquals("Factory Temperature Calibration", title(dialog()));
        tap(dialog(), "+");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(received("{\"factory_offset\":0.1}"));
        assertEquals("Factory calibration saved: +0.1 °C", ShadowToast.getTextOfLatestToast());
    }

    @Test public void deviceManagerSwitchesToAnotherSavedDeviceAndForgets() throws Exception {
        NbeDevice second = new NbeDevice(MAC2, "NBE Bedroom");
        second.comeIntoRange();
        device.comeIntoRange();
        start();
        tap(dialog(), "NBE Bedroom");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        tap(R.id.settingsGear);
        tap(R.id.manageDevices);
        assertEquals("Bluetooth Devices", title(dialog()));
        // Index 1 of the manager list leads to a fresh scan, since the chooser is expected 3 s
        // later.
        item(dialog(), 1);
        idle(3000);
        tap(dialog(), "NBE Energy Saver");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The second device's log is cleared so that the checks below see only what switching back
        // sends.
        second.received.clear();
        tap(R.id.manageDevices);
        // List entries read as name, newline, MAC; choosing one opens a menu whose first item
        // switches to that device.
        item(dialog(), Arrays.asList(shadowOf(dialog()).getItems()).indexOf("NBE Bedroom\n" + MAC2));
        item(dialog(), 0);
        idle(1500);
        // Switching back sends an identity request and the code saved for that MAC.
        assertTrue(second.received.contains("{\"get\":\"identity\"}"));
        assertTrue(second.received.contains("{\"auth\":\"" + prefs().getString("pin_" + MAC2, null) + "\"}"));
        second.reading(28.8);
        tap(R.id.tabControl);
        assertEquals("28.8 °C", text(R.id.tempText));
        tap(R.id.settingsGear);
        tap(R.id.manageDevices);
        // The current device's entry carries two spaces and "(selected)" after the MAC; the menu's
        // second item forgets it once confirmed.
        item(dialog(), Arrays.asList(shadowOf(dialog()).getItems()).indexOf("NBE Bedroom\n" + MAC2 + "  (selected)"));
        item(dialog(), 1);
        assertEquals("Forget device?", title(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().contains("saved_" + MAC2));
        assertFalse(prefs().contains("pin_" + MAC2));
        // Forgetting removes both saved keys for the MAC and leaves three entries in the list.
        assertEquals(3, shadowOf(dialog()).getItems().length);
    }

    static EditText edit(View root) {
        if (root instanceof EditText) return (EditText) root;
        // Searches depth-first for the first EditText and returns null when there is none.
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) { EditText e = edit(((ViewGroup) root).getChildAt(i)); if (e != null) return e; }
        return null;
    }
}
