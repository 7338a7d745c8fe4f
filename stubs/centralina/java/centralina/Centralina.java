// A plain stand-in for the car's control unit ("centralina"), for tests only. It answers the
// app's framed protocol (STX, command, length, payload, CRC32 low 16 bits high byte first, ETX)
// over Robolectric's Bluetooth LE shadows. Every answer is computed from the request and from
// the state kept in the public fields below.
package centralina;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.content.pm.PackageManager;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

public class Centralina {
    public static final String SERIAL = "052129244215189200";
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHAR = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // What kind of unit it is.
    public final String serial;
    public String model;
    public int version;
    public final byte[] status;
    public String mapName;
    public String compileDate, compileTime;

    // Per channel: selected map, default map, original flag, ram byte, live values.
    public final byte[] map = new byte[4], defaultMap = new byte[4], original = new byte[4], ram = new byte[4];
    public final int[] levels = new int[4], offsets = new int[4], limits = new int[4], targets = new int[4];
    public int gate, secondaryGate;
    public final byte[] tx = new byte[4], rx = new byte[4];
    // What the app wrote.
    public final int[][] tableCount = new int[4][8];
    public final byte[][][] tables = new byte[4][8][];
    public byte[] links = new byte[8];
    public final byte[] channelLinks = new byte[4];
    public byte[] revolutions;
    public float proportionalRevs;
    public int pedalMinCount, pedalMaxCount;
    public final List<Integer> commands = new CopyOnWriteArrayList<>();

    public BluetoothGatt gatt;
    private byte[] in = new byte[0];
    private boolean forwarding;
    private int pendingWrites;

    /** version as the unit encodes it: above 1000 it is firmware * 10 + mode count. */
    public Centralina(String serial, String model, int version, byte[] status, String mapName,
            String compileDate, String compileTime) {
        this.serial = serial;
        this.model = model;
        this.version = version;
        this.status = status.clone();
        this.mapName = mapName;
        this.compileDate = compileDate;
        this.compileTime = compileTime;
    }

    static Centralina of(String model, int version, int logs, int rail, int turbo, int pedal, String mapName) {
        byte[] status = {(byte) logs, (byte) rail, (byte) turbo, (byte) pedal, 0, (byte) 0x80, 0, 0};
        return new Centralina(SERIAL, model, version, status, mapName, "Jan 10 2024", "12:00:00");
    }

    /** A GT1 motor unit, firmware 205 without modes, rail on channel 0, logging, no demo. */
    public static Centralina gt1() {
        return of("GT1", 2050, 0x40, 1, 0, 0, "Base GT1");
    }

    /** A BT1 motor unit, turbo on channel 1, no demo. */
    public static Centralina bt1() {
        return of("BT1", 2050, 0, 0, 2, 0, "Base BT1");
    }

    /** A pedal unit, firmware 205 with 7 modes, pedal role on channel 0. */
    public static Centralina pedal() {
        return of("PD1", 2057, 0, 0, 0, 1, "Pedale");
    }

    /** A valve unit, firmware 205 with 7 modes, no channel roles. */
    public static Centralina vs() {
        return of("VS", 2057, 0, 0, 0, 0, "Valvola");
    }

    /** A GT1 unit whose demo started 3 days ago. */
    public static Centralina demoDays() {
        return gt1().demoStarted(3);
    }

    /** A GT1 unit whose demo started 30 days ago. */
    public static Centralina demoOver() {
        return gt1().demoStarted(30);
    }

    Centralina demoStarted(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        int packed = c.get(Calendar.DAY_OF_MONTH) << 9 | (c.get(Calendar.MONTH) + 1) << 5 | (c.get(Calendar.YEAR) - 2020);
        status[4] = (byte) packed;
        status[5] = (byte) (packed >> 8);
        return this;
    }

    /** The app's serialToMac: each three decimal digits become one byte. */
    public String mac() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 18; i += 3) {
            s.append(i == 0 ? "" : ":").append(String.format("%02X", Integer.parseInt(serial.substring(i, i + 3))));
        }
        return s.toString();
    }

    /** Gives the device Bluetooth LE, the permission, and this unit in range. */
    public Centralina install(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter.getRemoteDevice(mac())).setGattConnectionInterceptor(this::connect);
        // As on a phone, connecting without the permission throws.
        shadowOf(adapter.getRemoteDevice(mac())).setShouldThrowSecurityExceptions(true);
        return this;
    }

    /** The unit goes out of range: the app gets onConnectionStateChange(STATE_DISCONNECTED). */
    public void dropLink() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(mac());
        }
    }

    private void connect(BluetoothGatt g) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        ShadowBluetoothGatt s = shadowOf(g);
        // Services are found in handle order: Device Information comes after the serial one.
        ReflectionHelpers.setField(s, "discoverableServices", new LinkedHashSet<BluetoothGattService>());
        s.addDiscoverableService(service);
        s.addDiscoverableService(new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY));
        s.allowCharacteristicNotification(c);
        s.setGattCallback(new Link(s.getGattCallback()));
        synchronized (this) {
            in = new byte[0];
        }
        gatt = g;
        s.notifyConnection(mac());
    }

    /** Forwards the callbacks the app handles to the app's, and reads the app's writes. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int st) {
            synchronized (Centralina.this) {
                byte[] v = c.getValue();
                if (v != null) {
                    in = concat(in, v);
                }
                // A real stack calls back after writeCharacteristic returns; the app's chunk chain
                // needs that, so a write made from inside this callback is forwarded afterwards.
                pendingWrites++;
                if (forwarding) {
                    return;
                }
                forwarding = true;
                try {
                    while (pendingWrites > 0) {
                        pendingWrites--;
                        app.onCharacteristicWrite(g, c, st);
                    }
                } finally {
                    forwarding = false;
                }
                for (byte[] frame; (frame = nextFrame()) != null; ) {
                    int cmd = frame[1] & 0xff;
                    commands.add(cmd);
                    byte[] answer = answer(cmd, Arrays.copyOfRange(frame, 3, frame.length - 3));
                    if (answer != null) {
                        c.setValue(frame(cmd, answer));
                        app.onCharacteristicChanged(g, c);
                    }
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int st, int state) {
            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                // A real stack reports a drop later, never from inside the app's disconnect().
                new Handler(Looper.getMainLooper()).post(() -> app.onConnectionStateChange(g, st, state));
            } else {
                app.onConnectionStateChange(g, st, state);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int st) {
            app.onServicesDiscovered(g, st);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int st) {
            app.onCharacteristicRead(g, c, st);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int st) {
            app.onReadRemoteRssi(g, rssi, st);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int st) {
            app.onMtuChanged(g, mtu, st);
        }
    }

    /** Takes the next whole frame with a good CRC out of the input, skipping bytes that start none. */
    private byte[] nextFrame() {
        while (in.length >= 3) {
            int n = in[2] & 0xff;
            if (in[0] == 2 && in.length < n + 6) {
                return null;
            }
            if (in[0] == 2 && in[n + 5] == 3 && crc(in, n + 3) == ((in[n + 3] & 0xff) << 8 | in[n + 4] & 0xff)) {
                byte[] frame = Arrays.copyOf(in, n + 6);
                in = Arrays.copyOfRange(in, n + 6, in.length);
                return frame;
            }
            in = Arrays.copyOfRange(in, 1, in.length);
        }
        return null;
    }

    /** The payload answering one request, or null for a command the unit does not know. */
    private byte[] answer(int cmd, byte[] p) {
        byte[] ok = {1};
        switch (cmd) {
            case 25: { // version
                ByteBuffer b = ByteBuffer.allocate(64 + compileDate.length() + compileTime.length());
                b.put(p[0]).putShort((short) version).put(new byte[12]).put((byte) 10).put(status)
                        .put(Arrays.copyOf(model.getBytes(), 8))
                        .put(compileDate.getBytes()).put((byte) 0).put(compileTime.getBytes()).put((byte) 0);
                return Arrays.copyOf(b.array(), b.position());
            }
            case 40: // map name
                return Arrays.copyOf(mapName.getBytes(), 64);
            case 31: { // link configuration
                byte[] a = new byte[8];
                for (int i = 0; i < 4; i++) {
                    a[2 * i] = tx[i];
                    a[2 * i + 1] = rx[i];
                }
                return a;
            }
            case 29: { // channel status; below firmware 200 a pair per channel, map 0 the original
                byte[] a = new byte[16];
                for (int i = 0; i < 4 && version < 200; i++) {
                    a[2 * i] = original[i] != 0 ? 0 : (byte) (map[i] + 1);
                    a[2 * i + 1] = defaultMap[i];
                }
                for (int i = 0; i < 4 && version >= 200; i++) {
                    a[4 * i] = map[i];
                    a[4 * i + 1] = defaultMap[i];
                    a[4 * i + 2] = original[i];
                    a[4 * i + 3] = ram[i];
                }
                return a;
            }
            case 24: { // live data
                ByteBuffer b = ByteBuffer.allocate(89).put(p[0]);
                for (int i = 0; i < 4; i++) {
                    b.put(ram[i]).put(original[i]).put(defaultMap[i]).put(map[i])
                            .putInt(levels[i]).putInt(offsets[i]).putInt(limits[i]).putInt(targets[i]);
                }
                b.position(87);
                b.put((byte) secondaryGate).put((byte) gate);
                return b.array();
            }
            case 26: // select map
                map[p[0] & 3] = p[1];
                return new byte[] {p[0], p[1]};
            case 27: // original flag
                original[p[0] & 3] = p[1];
                return new byte[] {p[0], p[1]};
            case 20: // map table
                tableCount[p[0] & 3][p[1] & 7]++;
                tables[p[0] & 3][p[1] & 7] = p;
                return ok;
            case 45:
            case 39: // setup (status bytes)
                System.arraycopy(p, 0, status, 0, 8);
                return ok;
            case 38:
                model = text(p);
                return ok;
            case 41:
                mapName = text(p);
                return ok;
            case 30:
                links = p;
                return ok;
            case 32:
                channelLinks[p[0] & 3] = p[1];
                return ok;
            case 54:
                revolutions = p;
                return ok;
            case 57: // a float, low byte first
                proportionalRevs = Float.intBitsToFloat((p[0] & 0xff) | (p[1] & 0xff) << 8 | (p[2] & 0xff) << 16 | p[3] << 24);
                return ok;
            case 52: // valve position
                gate = secondaryGate = p[0] & 0xff;
                return new byte[] {p[0]};
            case 48:
                pedalMinCount++;
                return ok;
            case 49:
                pedalMaxCount++;
                return ok;
            default:
                return null;
        }
    }

    public static byte[] frame(int cmd, byte[] p) {
        byte[] f = new byte[p.length + 6];
        f[0] = 2;
        f[1] = (byte) cmd;
        f[2] = (byte) p.length;
        System.arraycopy(p, 0, f, 3, p.length);
        int crc = crc(f, p.length + 3);
        f[p.length + 3] = (byte) (crc >> 8);
        f[p.length + 4] = (byte) crc;
        f[p.length + 5] = 3;
        return f;
    }

    static int crc(byte[] b, int len) {
        CRC32 crc = new CRC32();
        crc.update(b, 0, len);
        return (int) crc.getValue() & 0xffff;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static String text(byte[] p) {
        int n = 0;
        while (n < p.length && p[n] != 0) {
            n++;
        }
        return new String(p, 0, n);
    }
}
