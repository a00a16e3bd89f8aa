/*
 * Manages one Bluetooth LE link to a device that exposes SERVICE_UUID, exchanging
 * newline-terminated UTF-8 JSON text and reporting events through Listener. A scan finds
 * candidates, and connect opens a GATT handle. The callback chain then runs connection, MTU
 * request, service discovery, notification enable and descriptor write before the link counts as
 * ready. Outgoing text is split into MTU-sized packets and written one at a time from a queue,
 * with each write completion releasing the next. State is shared between the caller's thread and
 * GATT callback threads, so it is changed under the instance lock, and every callback first checks
 * that it belongs to the current handle.
 */
package com.peldavia.energysaver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

public class BleManager {
    /**
     * Connection, disconnection, JSON and most error events are posted to the UI thread through
     * runOnUiThread; onScanDevice is called directly from the scan callback.
     */
    public interface Listener {
        void onConnected(String name);
        void onDisconnected();
        void onJson(String json);
        void onError(String message);
        void onScanDevice(BluetoothDevice device, String name);
    }

    public static final UUID SCAN_UUID = UUID.fromString("d3a313f2-cd31-4949-82cc-4a201769851c");
    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Writes go to RX_UUID and incoming data arrives as notifications on TX_UUID; both are looked
     * up inside SERVICE_UUID after discovery.
     */
    public static final UUID RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * This descriptor on the TX characteristic must be written with the enable-notification value
     * before the connection is treated as ready.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Activity activity;
    private final Listener listener;
    /**
     * Holds received text until a newline completes a message, and is capped at 8192 characters in
     * receive.
     */
    private final StringBuilder buffer = new StringBuilder();
    /**
     * Holds packets waiting to be written; only one write is in flight at a time, as tracked by
     * writing.
     */
    private final ArrayDeque<byte[]> writeQueue = new ArrayDeque<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic rx, tx;
    private BluetoothLeScanner scanner;
    /**
     * connecting is true from connectGatt until the notification descriptor is written or the link
     * drops; ready then takes over and gates send.
     */
    private boolean writing = false, ready = false, connecting = false;
    private BluetoothDevice lastDevice;
    /**
     * Starts at the default ATT MTU of 23 and is raised only if onMtuChanged reports success; send
     * derives the packet size from it.
     */
    private int mtu = 23;
    /**
     * Holds the pending auto-stop for the current scan, so that a new scan or stopScan can cancel
     * it.
     */
    private Runnable scanStopTask;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BleManager(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Before API 31 there is no runtime connect permission, so the check passes; from 31 on,
     * BLUETOOTH_CONNECT must be granted. It guards calls such as getName, requestMtu and
     * discoverServices.
     */
    private boolean canConnect() {
        return Build.VERSION.SDK_INT < 31 || activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("MissingPermission")
    public void discoverNbeDevices() {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        // Reports an error and starts no scan when there is no adapter or Bluetooth is off.
        if (adapter == null || !adapter.isEnabled()) {
            listener.onError("Please enable Bluetooth");
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            listener.onError("BLE scanner unavailable");
            return;
        }
        // Only devices advertising the scan UUID are reported; the scan stops itself after 10 s.
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(SCAN_UUID))
                .build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
        // Cancels an earlier pending stop, so repeated calls restart the 10 s window instead of
        // cutting the new scan short.
        if (scanStopTask != null) handler.removeCallbacks(scanStopTask);
        scanStopTask = this::stopScan;
        handler.postDelayed(scanStopTask, 10_000);
    }

    @SuppressLint("MissingPermission")
    public void stopScan() {
        if (scanStopTask != null) {
            handler.removeCallbacks(scanStopTask);
            scanStopTask = null;
        }
        if (scanner != null) {
            // Exceptions from stopping are swallowed, so stopScan can be called in any state,
            // including before any scan.
            try { scanner.stopScan(scanCallback); } catch (Exception ignored) {}
        }
    }

    public synchronized boolean isConnectedOrConnecting() {
        // True while a handle exists and is either still being set up or fully ready.
        return gatt != null && (connecting || ready);
    }

    /**
     * Every GATT callback uses this identity check, so events from a replaced or closed handle are
     * ignored.
     */
    private synchronized boolean isCurrent(BluetoothGatt candidate) {
        return candidate != null && candidate == gatt;
    }

    private void trace(String message) { Log.d("NBE-BLE-LINK", message); }

    private final ScanCallback scanCallback = new ScanCallback() {
        @SuppressLint("MissingPermission")
        @Override public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Prefers the name from the advertisement record, which is read from the scan result
            // itself.
            String advertised = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            String name = advertised;
            if ((name == null || name.isEmpty()) && canConnect()) name = device.getName();
            listener.onScanDevice(device, advertised);
        }
    };

    @SuppressLint("MissingPermission")
    public synchronized void connect(BluetoothDevice device) {
        if (device == null) return;
        // Repeated requests while a link is pending or up are ignored rather than tearing down the
        // current one.
        if (isConnectedOrConnecting()) {
            trace("Ignoring duplicate connect request");
            return;
        }
        // Remembered for reconnectLast even if this attempt fails.
        lastDevice = device;
        stopScan();
        // Any leftover handle is detached before it is closed, so its late callbacks fail
        // isCurrent.
        BluetoothGatt old = gatt;
        gatt = null;
        if (old != null) {
            try { old.disconnect(); } catch (Exception ignored) {}
            try { old.close(); } catch (Exception ignored) {}
        }
        // All per-link state is reset so nothing from a previous session, such as partial received
        // text, queued packets or a raised MTU, carries into the new one.
        ready = false;
        connecting = true;
        writing = false;
        writeQueue.clear();
        buffer.setLength(0);
        rx = null;
        tx = null;
        mtu = 23;
        trace("connectGatt requested address=" + device.getAddress());
        // connectGatt is only issued on the main thread. From another thread the call is reposted
        // there, and because gatt is now null the reposted call passes the duplicate check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            connecting = false;
            handler.post(() -> connect(device));
            return;
        }
        try {
            // autoConnect false asks for a direct connection, and TRANSPORT_LE forces LE on
            // dual-mode devices.
            gatt = device.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) {
            connecting = false;
            trace("connectGatt exception: " + e);
            activity.runOnUiThread(() -> listener.onError("Bluetooth connection failed"));
        }
        // A null handle leaves connecting false, so a later connect is not blocked.
        if (gatt == null) {
            connecting = false;
            trace("connectGatt returned null");
        }
    }

    @SuppressLint("MissingPermission")
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            trace("GATT state=" + newState + " status=" + status + " current=" + isCurrent(g));
            // Events for a stale handle only close it, so that handle's resources are released.
            if (!isCurrent(g)) {
                try { g.close(); } catch (Exception ignored) {}
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // Requests a larger MTU first, and discovery then continues from onMtuChanged. If
                // the request is not accepted, discovery starts at once so the chain keeps moving.
                if (canConnect() && !g.requestMtu(247)) g.discoverServices();
                return;
            }
            // Any drop or failed status ends the session. The isCurrent recheck under the lock
            // means that if resetConnection ran in the meantime, nothing is cleared twice and no
            // onDisconnected is sent.
            if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                synchronized (BleManager.this) {
                    if (!isCurrent(g)) return;
                    gatt = null;
                    ready = false;
                    connecting = false;
                    rx = null;
                    tx = null;
                    buffer.setLength(0);
                    writeQueue.clear();
                    writing = false;
                }
                try { g.close(); } catch (Exception ignored) {}
                activity.runOnUiThread(listener::onDisconnected);
            }
        }
        @Override public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            if (!isCurrent(g)) return;
            // A failed MTU exchange keeps the old value, but discovery still proceeds.
            if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu;
            if (canConnect()) g.discoverServices();
        }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (!isCurrent(g)) return;
            trace("Services discovered status=" + status);
            // Failures here only report an error; the handle stays current and connecting stays
            // true until a disconnect or resetConnection clears them.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                activity.runOnUiThread(() -> listener.onError("BLE service discovery failed"));
                return;
            }
            BluetoothGattService service = g.getService(SERVICE_UUID);
            if (service == null) {
                activity.runOnUiThread(() -> listener.onError("NBE BLE service not found"));
                return;
            }
            rx = service.getCharacteristic(RX_UUID);
            tx = service.getCharacteristic(TX_UUID);
            if (rx == null || tx == null) {
                activity.runOnUiThread(() -> listener.onError("NBE BLE characteristics not found"));
                return;
            }
            enableNotify();
        }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (!isCurrent(g)) return;
            trace("Descriptor write status=" + status);
            // Only a successful write of the notification descriptor completes setup; from here
            // on, send accepts data.
            if (d.getUuid().equals(CCCD_UUID) && status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (BleManager.this) {
                    ready = true;
                    connecting = false;
                }
                String name = "NBE";
                if (canConnect() && g.getDevice().getName() != null) name = g.getDevice().getName();
                final String finalName = name;
                // Rechecked on the UI thread because a reset may have replaced the handle before
                // this runs.
                activity.runOnUiThread(() -> {
                    if (isCurrent(g)) listener.onConnected(finalName);
                });
            }
        }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (!isCurrent(g)) return;
            // Each completed write, successful or not, frees the slot and starts the next queued
            // packet.
            synchronized (BleManager.this) {
                writing = false;
                writeNext();
            }
        }
        // This older form reads the value from the characteristic; newer platforms call the
        // three-argument form, which passes the value in.
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (isCurrent(g)) receive(c.getValue());
        }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            if (isCurrent(g)) receive(value);
        }
    };

    @SuppressLint("MissingPermission")
    private void enableNotify() {
        if (tx == null || gatt == null) return;
        // Enables local delivery; the remote side only starts sending after the descriptor write
        // below, whose completion arrives in onDescriptorWrite.
        gatt.setCharacteristicNotification(tx, true);
        BluetoothGattDescriptor d = tx.getDescriptor(CCCD_UUID);
        if (d == null) {
            activity.runOnUiThread(() -> listener.onError("BLE notification descriptor missing"));
            return;
        }
        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(d);
    }

    /**
     * A notification may carry part of a message or several messages. Text accumulates, and every
     * newline-terminated line is emitted as one trimmed JSON string, with blank lines skipped.
     */
    private synchronized void receive(byte[] data) {
        String input = new String(data, StandardCharsets.UTF_8);
        Log.d("NBE-BLE", "RX fragment: " + input.replace("\n", "\\n"));
        buffer.append(input);
        // If no newline appears before 8192 characters, everything buffered is dropped, including
        // the start of any message in progress.
        if (buffer.length() > 8192) {
            Log.e("NBE-BLE", "RX buffer overflow; clearing " + buffer.length() + " bytes");
            buffer.setLength(0);
            return;
        }
        int end;
        while ((end = buffer.indexOf("\n")) >= 0) {
            String json = buffer.substring(0, end).trim();
            // Removing up to and including the newline lets the loop find the next message;
            // leftover text waits for more data.
            buffer.delete(0, end + 1);
            if (!json.isEmpty()) {
                Log.d("NBE-BLE", "RX complete: " + json);
                activity.runOnUiThread(() -> listener.onJson(json));
            }
        }
    }

    public synchronized void send(String json) {
        // Data is silently dropped unless setup has finished.
        if (!ready || gatt == null || rx == null) return;
        byte[] bytes = (json + "\n").getBytes(StandardCharsets.UTF_8);
        // An ATT write payload is the MTU minus 3 header bytes, never below 20. With mtu 247, a
        // 500-character ASCII message plus its newline (501 bytes) becomes packets of 244, 244 and
        // 13 bytes.
        int chunk = Math.max(20, mtu - 3);
        for (int i = 0; i < bytes.length; i += chunk) {
            writeQueue.add(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + chunk)));
        }
        writeNext();
    }

    @SuppressLint("MissingPermission")
    private synchronized void writeNext() {
        // Only one write is in flight at a time; onCharacteristicWrite calls back in for the next
        // packet.
        if (writing || writeQueue.isEmpty() || gatt == null || rx == null) return;
        byte[] packet = writeQueue.poll();
        // The default write type waits for the peripheral's response, which is what produces
        // onCharacteristicWrite.
        rx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        rx.setValue(packet);
        writing = gatt.writeCharacteristic(rx);
        // When the stack refuses the write, the packet goes back to the head of the queue, writing
        // stays false and writeNext runs again on the main thread after 30 ms.
        if (!writing) { writeQueue.addFirst(packet); handler.postDelayed(this::writeNext, 30); }
    }

    @SuppressLint("MissingPermission")
    public synchronized void resetConnection() {
        stopScan();
        trace("Intentional resetConnection");
        connecting = false;
        ready = false;
        writing = false;
        writeQueue.clear();
        buffer.setLength(0);
        rx = null;
        tx = null;
        BluetoothGatt old = gatt;
        gatt = null;
        if (old != null) {
            try { old.disconnect(); } catch (Exception ignored) {}
            try { old.close(); } catch (Exception ignored) {}
        }
    }

    public void reconnectLast() {
        // The device is read before resetting. After the reset, a 700 ms pause precedes the new
        // connect; with no remembered device, a fresh scan starts instead.
        BluetoothDevice d = lastDevice;
        resetConnection();
        if (d != null) handler.postDelayed(() -> connect(d), 700);
        else discoverNbeDevices();
    }

    /**
     * Null until connect has been called with a device.
     */
    public String lastAddress() { return lastDevice == null ? null : lastDevice.getAddress(); }

    public void disconnect() {
        trace("User requested disconnect");
        resetConnection();
    }

    public void close() { resetConnection(); }
}
