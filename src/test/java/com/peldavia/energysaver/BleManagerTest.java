/*
 * Checks BleManager on its own, with the test playing both the GATT peripheral and the manager's
 * listener. The @Before method connects and runs up() on the first handle, which serves the
 * service, wraps the manager's callback and reports the link as connected. Listener calls collect
 * in events and delivered write lengths in packets. Each write is acknowledged only on a later
 * looper turn, so tests advance time with idle() to let the next write go out.
 */
package com.peldavia.energysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BleManager against a bare peripheral played by the test itself. */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest implements BleManager.Listener {
    final List<String> events = new ArrayList<>();
    final List<Integer> packets = new ArrayList<>();
    BluetoothDevice device;
    BleManager ble;

    @Before public void connect() {
        // The started Activity only supplies the manager's context; only CONNECT is granted
        // because nothing here scans.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("24:6F:28:00:00:02");
        ble = new BleManager(Robolectric.buildActivity(Activity.class).setup().get(), this);
        ble.connect(device);
        up(gatt(0));
    }

    @Test public void sendsMtuSizedPacketsOneWriteAtATime() {
        char[] text = new char[499];
        Arrays.fill(text, 'a');
        ble.send(new String(text));
        // Only the first 244-byte packet is out until its acknowledgement runs; idle(0) runs the
        // posted acknowledgements, and each one releases the next write. The 244 + 244 + 12 = 500
        // bytes are one more than the 499 characters sent.
        assertEquals(Arrays.asList(244), packets);
        idle(0);
        assertEquals(Arrays.asList(244, 244, 12), packets);
    }

    @Test public void resendsAPacketTheStackRefused() {
        char[] text = new char[499];
        Arrays.fill(text, 'a');
        // The first write is refused as busy and later writes succeed; within 30 ms of looper time
        // the manager must retry and deliver the full sequence with nothing lost or repeated.
        shadowOf(gatt(0)).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        ble.send(new String(text));
        shadowOf(gatt(0)).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        idle(30);
        assertEquals(Arrays.asList(244, 244, 12), packets);
    }

    @Test public void joinsSplitAndSeveralLinesAndDropsAnOverflow() {
        // One line spans two notifications; the middle notification holds a whole line, a
        // whitespace-only line that yields no event, and the start of a line that the next
        // notification closes.
        notify(gatt(0), "{\"a\":1");
        notify(gatt(0), "}\n{\"b\":2}\n \n{\"c\"");
        notify(gatt(0), ":3}\n");
        // 8190 characters with no newline overflow the line buffer; the "d" line that ends that
        // overflowing line is dropped with it, and the "e" line after it is reported normally.
        char[] junk = new char[8190];
        Arrays.fill(junk, 'x');
        notify(gatt(0), new String(junk));
        notify(gatt(0), "{\"d\":4}\n");
        notify(gatt(0), "{\"e\":5}\n");
        assertEquals(Arrays.asList("connected NBE", "{\"a\":1}", "{\"b\":2}", "{\"c\":3}", "{\"e\":5}"), events);
    }

    @Test public void reconnectLastIgnoresTheReplacedHandle() {
        // After reconnectLast(), the old handle's notification and its later disconnect produce no
        // events: no JSON line and no "disconnected".
        ble.reconnectLast();
        notify(gatt(0), "{\"old\":1}\n");
        shadowOf(gatt(0)).getGattCallback().onConnectionStateChange(gatt(0), 0, BluetoothProfile.STATE_DISCONNECTED);
        // 700 ms of looper time is enough for a second handle to be opened, which up() then brings
        // online.
        idle(700);
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        up(gatt(1));
        notify(gatt(1), "{\"new\":1}\n");
        assertEquals(Arrays.asList("connected NBE", "connected NBE", "{\"new\":1}"), events);
        assertTrue(ble.isConnectedOrConnecting());
    }

    BluetoothGatt gatt(int i) { return shadowOf(device).getBluetoothGatts().get(i); }
    void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Serves the service and acknowledges each write a looper turn later, as a peripheral would. */
    void up(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(BleManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BleManager.TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The standard client characteristic configuration descriptor UUID, so notifications on tx
        // can be enabled through it.
        tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(BleManager.RX_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        service.addCharacteristic(tx);
        shadowOf(gatt).addDiscoverableService(service);
        // The manager's own callback is captured before it is replaced, so the wrapper can forward
        // each event to it.
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) { app.onCharacteristicChanged(g, c, value); }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                packets.add(c.getValue().length);
                // Posting the acknowledgement, rather than calling it inline, means the manager
                // sees each write complete only on a later looper turn, which lets the tests
                // observe one write in flight at a time.
                new Handler(Looper.getMainLooper()).post(() -> app.onCharacteristicWrite(g, c, status));
            }
        });
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    void notify(BluetoothGatt gatt, String text) {
        // A null characteristic is passed, so the manager has to act on the value bytes alone.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, null, text.getBytes(StandardCharsets.UTF_8));
    }

    @Override public void onConnected(String name) { events.add("connected " + name); }
    @Override public void onDisconnected() { events.add("disconnected"); }
    @Override public void onJson(String json) { events.add(json); }
    @Override public void onError(String message) { events.add("error " + message); }
    @Override public void onScanDevice(BluetoothDevice d, String name) {}
}
