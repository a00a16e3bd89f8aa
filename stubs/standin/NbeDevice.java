/*
 * Stand-in, not the product: a plain stand-in of the "NBE Energy Saver" BLE peripheral (an ESP32 box
 * with a temperature sensor and an IR sender), built on Robolectric's Bluetooth shadows so that
 * BleManager and MainActivity run unchanged against it. It advertises SCAN_UUID and its name while
 * in range, serves SERVICE_UUID with RX (written by the app) and TX (notified, with the 0x2902
 * descriptor), gathers written packets up to each newline and answers every JSON line from its own
 * state, in MTU-sized notifications. Its IR "remote" is pressed 2 s after learning starts, and
 * switching to Auto counts as a wake, which starts forced cooling for forced_cool_min minutes.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.peldavia.energysaver.BleManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class NbeDevice {
    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Settings that are kept as sent and echoed back; factory_reset restores them. */
    static final String[] ECHOED = {"adaptive", "schedule_enable", "days", "start", "end", "forced_cool_min", "temp_offset", "temp_low", "temp_high"};
    static final String[] AC = {"OFF", "COOL", "FAN"};

    /** Every complete JSON line the device received, in order. */
    public final List<String> received = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final Random random = new Random();
    private String name, pin;
    private JSONObject state;
    private double raw = 25.0, factoryOffset = 0.0;
    private int ac = 0, failures = 0;
    private long lockedUntil, forceUntil, clockOffset;
    private ZoneOffset zone = ZoneOffset.UTC;
    private String learning;
    private final List<long[]> temps = new ArrayList<>(), events = new ArrayList<>();
    private boolean advertising;
    private Link link;

    public NbeDevice(String mac, String name) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        defaults();
    }

    private void defaults() {
        try {
            state = new JSONObject().put("mode", "manual").put("adaptive", false).put("schedule_enable", false).put("days", "1111100")
                    .put("start", "08:00").put("end", "18:00").put("forced_cool_min", 10).put("temp_offset", 0.0)
                    .put("temp_low", 24.0).put("temp_high", 26.0).put("ir_cool", "empty").put("ir_fan", "empty").put("ir_off", "empty");
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Starts advertising once a second to every scan whose filters match, for as long as it runs. */
    public void comeIntoRange() {
        if (advertising) return;
        advertising = true;
        main.post(this::advertise);
    }

    private void advertise() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        UUID u = BleManager.SCAN_UUID;
        ByteBuffer b = ByteBuffer.allocate(3 + 18 + 2 + n.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 2).put((byte) 1).put((byte) 6);
        b.put((byte) 17).put((byte) 7).putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits());
        b.put((byte) (n.length + 1)).put((byte) 9).put(n);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(b.array()), -55, SystemClock.elapsedRealtimeNanos());
        main.postDelayed(this::advertise, 1000);
        if (BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() == null) return;
        for (ShadowBluetoothLeScanner.ScanParams p : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans()) {
            ScanCallback callback = p.scanCallback();
            if (callback == null) continue;
            boolean match = p.scanFilters() == null || p.scanFilters().isEmpty();
            for (ScanFilter f : p.scanFilters() == null ? List.<ScanFilter>of() : p.scanFilters()) match |= f.matches(result);
            // Results always go out as CALLBACK_TYPE_ALL_MATCHES, whatever callback type the scan
            // asked for in its ScanSettings, and no match-lost callback is ever sent; real Android
            // delivers first-match and match-lost callbacks when a scan requests them.
            if (match) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link next = new Link(gatt, shadow.getGattCallback());
        link = next;
        shadow.setGattCallback(next);
        shadow.addDiscoverableService(next.service);
        shadow.allowCharacteristicNotification(next.tx);
        // The connection always succeeds one main-looper turn after the connect call, with no
        // radio delay and no failed status, unlike a real Android connection, which can time out
        // or fail.
        main.post(() -> next.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** A new reading of the sensor: it is sent as temp (with clock and forced cooling) and as a history row. */
    public void reading(double rawTemp) throws JSONException {
        raw = rawTemp;
        long[] row = {now() / 1000, Math.round(temp() * 10), Math.round(state.getDouble("temp_low") * 10), Math.round(state.getDouble("temp_high") * 10), ac};
        temps.add(row);
        transmit(force(new JSONObject().put("temp", temp()).put("clock", clock())));
        transmit(new JSONObject().put("history_temp_live", new JSONArray(row)));
    }

    /** An AC status change as the device reports it, e.g. "COOL", "IDLE", "STOP" or "RUN". */
    public void acEvent(String status) throws JSONException {
        int code = Arrays.asList("OFF", "COOL", "IDLE").indexOf(status.toUpperCase(Locale.ROOT));
        if (code >= 0) { ac = code; event(code); }
        transmit(new JSONObject().put("ac_event", status));
    }

    /** The link drops, as when the device goes out of range or loses power. */
    public void dropLink() {
        if (link == null) return;
        Link old = link;
        link = null;
        event(7);
        old.app.onConnectionStateChange(old.gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    private long now() { return System.currentTimeMillis() + clockOffset; }
    private String clock() { return Instant.ofEpochMilli(now()).atOffset(zone).format(DateTimeFormatter.ofPattern("HH:mm")); }
    private double temp() throws JSONException { return Math.round((raw + factoryOffset + state.getDouble("temp_offset")) * 10) / 10.0; }
    private int forceRemaining() { return (int) Math.max(0, (forceUntil - SystemClock.uptimeMillis() + 999) / 1000); }
    private JSONObject force(JSONObject o) throws JSONException { return o.put("force_cool", forceRemaining() > 0).put("force_cool_remaining", forceRemaining()); }
    private void event(int code) { events.add(new long[]{now() / 1000, code}); }

    private void transmit(JSONObject o) {
        if (link != null && link.notifying) link.transmit(o.toString());
    }

    private void handle(Link from, String line) throws JSONException {
        received.add(line);
        JSONObject in = new JSONObject(line);
        JSONObject out = new JSONObject();
        String get = in.optString("get");
        if ("identity".equals(get)) {
            out.put("identity", true).put("claimed", pin != null).put("authorized", from.authorized);
        } else if (in.has("claim")) {
            if (pin != null) out.put("error", "already_claimed");
            else {
                pin = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
                from.authorized = true;
                out.put("claim", "ok").put("pin", pin);
            }
        } else if (in.has("auth")) {
            if (failures >= 5 && SystemClock.uptimeMillis() < lockedUntil) out.put("error", "auth_retry_later");
            else if (pin != null && pin.equals(in.getString("auth"))) {
                failures = 0;
                from.authorized = true;
                out.put("auth", "ok").put("pin", pin);
            } else {
                if (failures >= 5) failures = 0;
                if (++failures >= 5) lockedUntil = SystemClock.uptimeMillis() + 30_000;
                out.put("auth", "failed");
            }
        } else if (!from.authorized) {
            out.put("error", "authentication_required");
        } else if (in.has("time")) {
            OffsetDateTime t = OffsetDateTime.parse(in.getString("time"));
            clockOffset = t.toInstant().toEpochMilli() - System.currentTimeMillis();
            zone = t.getOffset();
            out.put("clock", clock());
        } else if ("all".equals(get)) {
            out = force(new JSONObject(state.toString()).put("temp", temp()).put("ac", AC[ac]).put("clock", clock()).put("firmware", "6.5-standin")
                    .put("ble_name", name));
        } else if ("factory_calibration".equals(get)) {
            out.put("factory_offset", factoryOffset).put("raw_temp", raw);
        } else if (in.has("factory_offset")) {
            factoryOffset = in.getDouble("factory_offset");
            out.put("factory_offset", factoryOffset).put("factory_calibration", "saved");
        } else if (in.has("history_page")) {
            String type = in.getString("history_page");
            List<long[]> rows = "temp".equals(type) ? temps : events;
            int offset = in.getInt("offset"), next = Math.min(rows.size(), offset + 10);
            JSONArray page = new JSONArray();
            for (long[] row : rows.subList(Math.min(offset, next), next)) page.put(new JSONArray(row));
            out.put("history_type", type).put("offset", offset).put("history_rows", page).put("next", next).put("done", next >= rows.size());
        } else if (in.has("history_clear")) {
            temps.clear();
            out.put("history_clear", "ok");
        } else if (in.has("mode")) {
            String mode = in.getString("mode");
            state.put("mode", mode);
            event("auto".equals(mode) ? 4 : 5);
            forceUntil = "auto".equals(mode) ? SystemClock.uptimeMillis() + state.getInt("forced_cool_min") * 60_000L : 0;
            if (forceRemaining() > 0) { ac = 1; event(1); }
            force(out.put("mode", mode).put("ac", AC[ac]));
        } else if (in.has("manual_ac")) {
            if ("auto".equals(state.getString("mode"))) out.put("error", "manual_ac_in_auto");
            else {
                ac = "on".equals(in.getString("manual_ac")) ? 1 : 0;
                event(ac);
                out.put("ac", AC[ac]);
                transmit(out);
                out = new JSONObject().put("history_log_live", new JSONArray(events.get(events.size() - 1)));
            }
        } else if (in.has("ir_learn")) {
            String key = in.getString("ir_learn");
            learning = key;
            out.put("ir_learning", key).put("status", "waiting").put("remaining", 20);
            main.postDelayed(() -> {
                if (!key.equals(learning)) return;
                learning = null;
                try {
                    state.put("ir_" + key, "stored");
                    transmit(new JSONObject().put("ir_learning", key).put("status", "stored"));
                } catch (JSONException e) { throw new IllegalStateException(e); }
            }, 2000);
        } else if (in.has("ir_cancel")) {
            if (learning != null) out.put("ir_learning", learning).put("status", "cancelled");
            learning = null;
        } else if (in.has("ir_test")) {
            String key = in.getString("ir_test");
            out.put("ir_test", key).put("status", "stored".equals(state.optString("ir_" + key)) ? "sent" : "empty");
        } else if (in.has("ble_name")) {
            name = in.getString("ble_name");
            shadowOf(device).setName(name);
            out.put("ble_name", name).put("rename", "accepted");
        } else if (in.has("factory_reset")) {
            defaults();
            factoryOffset = 0.0;
            forceUntil = 0;
            out.put("factory_reset", "accepted");
        } else {
            for (String key : ECHOED) if (in.has(key)) { state.put(key, in.get(key)); out.put(key, in.get(key)); }
            if (out.length() == 0) out.put("error", "unknown_command");
        }
        if (out.length() > 0 && from == link) from.transmit(out.toString());
    }

    /**
     * One GATT connection: it stands between the shadow and the app's callback, acknowledging each
     * written packet a main-looper turn later, as a peripheral's write response would arrive.
     */
    class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattService service = new BluetoothGattService(BleManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BleManager.TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        final StringBuilder input = new StringBuilder();
        int mtu = 23;
        boolean notifying, authorized;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
            tx.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(new BluetoothGattCharacteristic(BleManager.RX_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            service.addCharacteristic(tx);
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) { app.onConnectionStateChange(g, status, newState); }
        @Override public void onMtuChanged(BluetoothGatt g, int newMtu, int status) { if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu; app.onMtuChanged(g, newMtu, status); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (notifying) event(6);
            app.onDescriptorWrite(g, d, status);
        }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] packet = c.getValue().clone();
            main.post(() -> {
                app.onCharacteristicWrite(g, c, status);
                input.append(new String(packet, StandardCharsets.UTF_8));
                for (int end; (end = input.indexOf("\n")) >= 0; ) {
                    String line = input.substring(0, end).trim();
                    input.delete(0, end + 1);
                    try { if (!line.isEmpty()) handle(this, line); } catch (JSONException e) { throw new IllegalStateException(e); }
                }
            });
        }

        void transmit(String json) {
            byte[] bytes = (json + "\n").getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < bytes.length; i += mtu - 3) app.onCharacteristicChanged(gatt, tx, Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + mtu - 3)));
        }
    }
}
