/*
 * Runs MainActivity end to end through the AppTestBase helpers, covering the permission request
 * and scan, remembering and reconnecting a device, access-code registration and entry, and
 * ownership reset. Assertions read the app's views and dialogs and the JSON lines the NbeDevice
 * recorded in received.
 */
package com.peldavia.energysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class ConnectionTest extends AppTestBase {
    static final String IDENTITY = "{\"get\":\"identity\"}";

    @Test public void asksPermissionThenScansAndListsWhatItFinds() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        start();
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // The test grants the permissions and delivers the result itself with the same request
        // code 10; a 3 s scan window then passes with nothing in range.
        app.onRequestPermissionsResult(10, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle(3000);
        assertEquals("No NBE Energy Saver found yet.", shadowOf(dialog()).getMessage().toString());
        device.comeIntoRange();
        // The positive button of the nothing-found dialog starts another scan, which now finds the
        // device.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        idle(3000);
        assertEquals("Select Energy Saver", title(dialog()));
        find(dialog().getWindow().getDecorView(), "NBE Energy Saver");
    }

    @Test public void connectsRemembersAndRetriesOnceAfterADrop() {
        connect();
        assertEquals("Connected", text(R.id.homeConnectionPill));
        assertEquals(MAC, prefs().getString("last_ble_mac", null));
        restart();
        // The saved device is connected without the chooser and authorized with the saved code.
        assertEquals("Connected", text(R.id.homeConnectionPill));
        assertTrue(received("{\"auth\":\"" + prefs().getString("pin_" + MAC, "") + "\"}"));
        // Identity requests are counted before the drop, so the retry check is relative to however
        // many start-up already sent.
        int identities = count(IDENTITY);
        device.dropLink();
        idle(100);
        assertEquals("Not Connected", text(R.id.homeConnectionPill));
        assertFalse(app.findViewById(R.id.autoButton).isEnabled());
        // Within 5.5 s exactly one further identity request is expected: a single reconnection
        // attempt, and it succeeds.
        idle(5500);
        assertEquals(identities + 1, count(IDENTITY));
        assertEquals("Connected", text(R.id.homeConnectionPill));
    }

    @Test public void registersThenAsksForTheCodeOnAnotherPhone() {
        connect();
        String pin = prefs().getString("pin_" + MAC, "");
        // Registration saves a six-digit code per MAC and shows it in the access-code dialog.
        assertTrue(pin.matches("[0-9]{6}"));
        assertEquals("Bluetooth Access Code", title(dialog()));
        find(dialog().getWindow().getDecorView(), pin);
        // Another phone has no code for the claimed device: a short code and a wrong one ask again.
        prefs().edit().clear().commit();
        restart();
        tap(dialog(), "NBE Energy Saver");
        // The wrong code is chosen so that it never equals the saved one. The 3-digit code must
        // never reach the device, and the dialog asks again after each rejected code.
        for (String code : new String[]{"123", pin.equals("000000") ? "111111" : "000000", pin}) {
            assertEquals("Device access code", title(dialog()));
            ((EditText) shadowOf(dialog()).getView()).setText(code);
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
        }
        assertFalse(received("{\"auth\":\"123\"}"));
        assertEquals("Connected", text(R.id.homeConnectionPill));
    }

    @Test public void ownershipResetErasesTheCodeAndCloses() {
        // A code is saved for the MAC before the device has registered anyone in this test;
        // choosing the device should erase that code and close the app within 2.5 s.
        prefs().edit().putString("pin_" + MAC, "123456").commit();
        device.comeIntoRange();
        start();
        tap(dialog(), "NBE Energy Saver");
        assertEquals("Bluetooth ownership reset", title(dialog()));
        assertEquals("", prefs().getString("pin_" + MAC, ""));
        idle(2500);
        assertTrue(app.isFinishing());
    }

    /**
     * Counts exact matches only, so messages that merely contain json are not counted.
     */
    int count(String json) { return (int) device.received.stream().filter(json::equals).count(); }
}
