package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for one power-meter pedal (a device, not rebuilt here): it plays the pedal over
 * Robolectric's Bluetooth shadows as the app's own code reads it. It advertises its name, offers
 * the Device Information, Battery, Cycling Power and vendor services on connection, answers reads
 * from its own state, answers control-point writes by the pedal's protocol, notifies only what the
 * app subscribed, and delivers every answer later on the main looper, as a radio would.
 */
public class PedalDevice {

    private static final String BASE = "-0000-1000-8000-00805F9B34FB";
    private static final String VENDOR = "-1B15-11E5-B60B-1697F925EC7B";
    static final UUID DEVICE_INFORMATION = uuid("0000180A" + BASE), BATTERY = uuid("0000180F" + BASE),
            CYCLING_POWER = uuid("00001818" + BASE), SRM = uuid("7F510001" + VENDOR);
    static final UUID MODEL = uuid("00002A24" + BASE), SERIAL = uuid("00002A25" + BASE), FIRMWARE = uuid("00002A26" + BASE),
            HARDWARE = uuid("00002A27" + BASE), SYSTEM_ID = uuid("00002A23" + BASE), BATTERY_LEVEL = uuid("00002A19" + BASE),
            MEASUREMENT = uuid("00002A63" + BASE), CP_CONTROL = uuid("00002A66" + BASE);
    static final UUID OFFSETS = uuid("7F510004" + VENDOR), TEMPERATURE = uuid("7F510005" + VENDOR),
            SRM_BATTERY = uuid("7F510017" + VENDOR), SRM_CONTROL = uuid("7F510010" + VENDOR),
            TORQUE_ANGLE = uuid("7F510015" + VENDOR), DUAL_FORCE = uuid("7F510019" + VENDOR);
    private static final UUID CCC = uuid("00002902" + BASE);

    /** Vendor control-point registers: code -> payload size in bytes. */
    private static final Map<Integer, Integer> SIZES = new HashMap<>();
    /** Registers that the app may only read. */
    private static final Set<Integer> READ_ONLY = Set.of(0x08, 0x38, 0x39);

    static {
        int[][] sizes = {{0x04, 2}, {0x16, 2}, {0x09, 4}, {0x08, 4}, {0x0B, 1}, {0x0C, 1}, {0x32, 2}, {0x13, 4},
                {0x30, 1}, {0x25, 1}, {0x31, 2}, {0x38, 2}, {0x39, 1}};
        for (int[] size : sizes) {
            SIZES.put(size[0], size[1]);
        }
    }

    public final String name;
    public final String address;
    public final String serial;

    // The pedal's own state.
    public String model = "XP";
    public String firmware = "1.5.5";
    public String hardware = "2.1";
    public long systemId = 0x0102030405060708L;
    public int battery = 80;
    public int batteryMillivolts = 3950;
    public int temperature = 215;
    /** Instant, stored, stored compensated, calibration temperature, second bridge instant, stored,
     * compensated, current angle, stored mounting angle. */
    public final int[] offsets = {1010, 1000, 1002, 215, 1020, 1015, 1016, 90, 180};
    /** Vendor control-point registers by code (sensitivities, slave serial, crank length, ...). */
    public final Map<Integer, Long> registers = new HashMap<>();
    /** ok, fail or silent: how the pedal answers the next calibrations. */
    public String calibration = "ok";
    public int rssi = -60;
    public boolean inRange = false;
    public int keepAlives = 0;
    public int resets = 0;
    /** GATT operations (reads, writes, subscriptions, RSSI) the pedal has received. */
    public int requests = 0;
    /** Links the app has opened to this pedal. */
    public int connections = 0;

    private int watts = 0;
    private int rpm = 0;
    private double angle = 0;
    private int revolutions = 0;
    private int lastRevolutionTime = 0;
    private int accumulatedCrankTime = 0;

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<UUID> subscribed = new HashSet<>();
    private final Map<String, Long> advertised = new HashMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean connected = false;

    /**
     * @param slaveSerial the left partner's serial for a right pedal (-1: none), ignored on a left one
     */
    public PedalDevice(String name, String address, String serial, long slaveSerial) {
        this.name = name;
        this.address = address;
        this.serial = serial;
        long[][] values = {{0x04, 1000}, {0x16, 1010}, {0x09, slaveSerial}, {0x08, 123456}, {0x0B, 0}, {0x0C, 0},
                {0x32, 1725}, {0x13, 600}, {0x30, 5}, {0x25, 0}, {0x31, 300}, {0x38, 90}, {0x39, 2}};
        for (long[] value : values) {
            registers.put((int) value[0], value[1]);
        }
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    private static UUID uuid(String text) {
        return UUID.fromString(text);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isSubscribed(UUID characteristic) {
        return subscribed.contains(characteristic);
    }

    // ---- Advertising -------------------------------------------------------------------------

    /**
     * Delivers this pedal's advertisement to the app's active scans that match it: once for a
     * first-match scan, about once a second otherwise. A connected pedal does not advertise.
     */
    void advertise(BluetoothAdapter adapter) {
        if (!inRange || connected || adapter.getBluetoothLeScanner() == null) {
            return;
        }
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        ScanResult result = new ScanResult(device, scanRecord(), rssi, SystemClock.elapsedRealtimeNanos());
        long now = SystemClock.uptimeMillis();
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() == null || !matches(scan, result)) {
                continue;
            }
            String key = System.identityHashCode(scan.scanCallback()) + "/" + System.identityHashCode(scan.scanFilters());
            Long last = advertised.get(key);
            boolean firstMatch = scan.scanSettings() != null
                    && (scan.scanSettings().getCallbackType() & ScanSettings.CALLBACK_TYPE_FIRST_MATCH) != 0;
            if (last == null || (!firstMatch && now - last >= 1000)) {
                advertised.put(key, now);
                scan.scanCallback().onScanResult(firstMatch ? ScanSettings.CALLBACK_TYPE_FIRST_MATCH
                        : ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean matches(ShadowBluetoothLeScanner.ScanParams scan, ScanResult result) {
        if (scan.scanFilters() == null || scan.scanFilters().isEmpty()) {
            return true;
        }
        for (ScanFilter filter : scan.scanFilters()) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    private ScanRecord scanRecord() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(2);
        bytes.write(0x01); // flags
        bytes.write(0x06);
        bytes.write(nameBytes.length + 1);
        bytes.write(0x09); // complete local name
        bytes.write(nameBytes, 0, nameBytes.length);
        try {
            return (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) bytes.toByteArray());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Connection ----------------------------------------------------------------------------

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        if (!inRange) {
            // Android gives up on a device that does not answer with status 133.
            handler.postDelayed(() -> appCallback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED), 3000);
            return;
        }
        gatt = newGatt;
        app = appCallback;
        connections++;
        subscribed.clear();
        shadow.setGattCallback(radio);
        for (BluetoothGattService service : services()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if (c.getDescriptor(CCC) != null) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        shadow.setRssi(rssi);
        shadow.notifyConnection(address);
    }

    /** The link drops (the pedal leaves the range); it is found again once back in range. */
    public void leaveRange() {
        inRange = false;
        dropLink();
    }

    private void dropLink() {
        if (connected && gatt != null) {
            gatt.disconnect();
        }
    }

    private BluetoothGattService[] services() {
        BluetoothGattService info = service(DEVICE_INFORMATION, MODEL, SERIAL, FIRMWARE, HARDWARE, SYSTEM_ID);
        BluetoothGattService battery = service(BATTERY, BATTERY_LEVEL);
        BluetoothGattService power = service(CYCLING_POWER, MEASUREMENT, CP_CONTROL);
        BluetoothGattService srm = service(SRM, OFFSETS, TEMPERATURE, SRM_BATTERY, SRM_CONTROL, TORQUE_ANGLE, DUAL_FORCE);
        return new BluetoothGattService[]{info, battery, power, srm};
    }

    private BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            boolean control = c.equals(CP_CONTROL) || c.equals(SRM_CONTROL);
            boolean readable = !control && !c.equals(MEASUREMENT) && !c.equals(TORQUE_ANGLE) && !c.equals(DUAL_FORCE);
            boolean notifying = !uuid.equals(DEVICE_INFORMATION);
            int properties = (readable ? BluetoothGattCharacteristic.PROPERTY_READ : 0)
                    | (control ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0)
                    | (notifying ? (c.equals(CP_CONTROL) ? BluetoothGattCharacteristic.PROPERTY_INDICATE
                    : BluetoothGattCharacteristic.PROPERTY_NOTIFY) : 0);
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(c, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (notifying) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            if (readable) {
                characteristic.setValue(valueOf(c));
            }
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** What a read of this characteristic returns now. */
    byte[] valueOf(UUID c) {
        if (c.equals(MODEL)) return model.getBytes(StandardCharsets.UTF_8);
        if (c.equals(SERIAL)) return serial.getBytes(StandardCharsets.UTF_8);
        if (c.equals(FIRMWARE)) return firmware.getBytes(StandardCharsets.UTF_8);
        if (c.equals(HARDWARE)) return hardware.getBytes(StandardCharsets.UTF_8);
        if (c.equals(SYSTEM_ID)) {
            byte[] id = new byte[8];
            for (int i = 0; i < 8; i++) {
                id[i] = (byte) (systemId >> (56 - 8 * i));
            }
            return id;
        }
        if (c.equals(BATTERY_LEVEL)) return new byte[]{(byte) battery};
        if (c.equals(SRM_BATTERY)) return new byte[]{(byte) battery, (byte) batteryMillivolts, (byte) (batteryMillivolts >> 8)};
        if (c.equals(TEMPERATURE)) return new byte[]{(byte) temperature, (byte) (temperature >> 8)};
        if (c.equals(OFFSETS)) {
            byte[] value = new byte[offsets.length * 2];
            for (int i = 0; i < offsets.length; i++) {
                value[2 * i] = (byte) offsets[i];
                value[2 * i + 1] = (byte) (offsets[i] >> 8);
            }
            return value;
        }
        return new byte[0];
    }

    // ---- The radio: every answer reaches the app later, on the main looper ----------------------

    private final BluetoothGattCallback radio = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            toApp(a -> a.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            toApp(a -> a.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            requests++;
            toApp(a -> {
                byte[] value = valueOf(c.getUuid());
                c.setValue(value);
                a.onCharacteristicRead(g, c, value, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            requests++;
            byte[] written = c.getValue().clone();
            toApp(a -> a.onCharacteristicWrite(g, c, status));
            byte[] answer = c.getUuid().equals(SRM_CONTROL) ? srmControl(written) : powerControl(written);
            if (answer != null) {
                notifyApp(c.getUuid(), answer, "silent".equals(calibration) && isCalibration(c.getUuid(), written) ? -1 : 0);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            requests++;
            UUID c = d.getCharacteristic().getUuid();
            // Any nonzero first byte subscribes. The standard writes 0x0001 for notifications and
            // 0x0002 for indications, which this stub does not tell apart.
            if (d.getValue() != null && d.getValue().length > 0 && d.getValue()[0] != 0) {
                subscribed.add(c);
            } else {
                subscribed.remove(c);
            }
            toApp(a -> a.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            requests++;
            toApp(a -> a.onReadRemoteRssi(g, rssi, status));
        }
    };

    /** Posts a callback to the app that holds the link now; a forgotten app gets nothing. */
    private void toApp(java.util.function.Consumer<BluetoothGattCallback> call) {
        BluetoothGattCallback target = app;
        handler.post(() -> {
            if (target != null && target == app) {
                call.accept(target);
            }
        });
    }

    /** The app's process ended: what the pedal still sends it is lost. */
    public void forgetApp() {
        app = null;
    }

    private static boolean isCalibration(UUID c, byte[] written) {
        return c.equals(CP_CONTROL) ? written[0] == 0x0C : (written[1] & 0xFF) == 0x26 || (written[1] & 0xFF) == 0x20;
    }

    /**
     * Sends a notification to the app if it subscribed the characteristic; a negative delay sends
     * nothing.
     */
    private void notifyApp(UUID uuid, byte[] value, long delay) {
        if (delay < 0 || !subscribed.contains(uuid) || gatt == null) {
            return;
        }
        BluetoothGatt g = gatt;
        handler.postDelayed(() -> {
            if (!connected || g != gatt || app == null) {
                return;
            }
            BluetoothGattCharacteristic c = characteristic(uuid);
            c.setValue(value);
            app.onCharacteristicChanged(g, c, value);
        }, delay);
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService service : gatt.getServices()) {
            if (service.getCharacteristic(uuid) != null) {
                return service.getCharacteristic(uuid);
            }
        }
        throw new IllegalArgumentException(uuid.toString());
    }

    /** Vendor control point: [0xBB, code, 0x02 read | 0x01 write, payload LE]. */
    private byte[] srmControl(byte[] w) {
        int code = w[1] & 0xFF;
        boolean write = w.length > 2 && w[2] == 0x01;
        switch (code) {
            case 0xBC: // keep-alive
                keepAlives++;
                return null;
            case 0x05: // reset: the pedal restarts and drops the link
                resets++;
                handler.postDelayed(this::dropLink, 50);
                return null;
            case 0x26: // load calibration
                boolean loaded = "ok".equals(calibration);
                return new byte[]{(byte) 0xBB, 0x26, (byte) (loaded ? 0x01 : 0x03), (byte) (long) registers.get(0x25)};
            case 0x20: // mounting angle calibration at the given crank position
                boolean calibrated = "ok".equals(calibration) && w.length > 4;
                if (calibrated) {
                    offsets[8] = (w[3] & 0xFF) | (w[4] & 0xFF) << 8;
                    registers.put(0x38, (long) offsets[8]);
                }
                return new byte[]{(byte) 0xBB, 0x20, 0x01, (byte) (calibrated ? 1 : 0)};
        }
        Integer size = SIZES.get(code);
        if (size == null) {
            return new byte[]{(byte) 0xBB, (byte) code, (byte) (write ? 0x03 : 0x04)};
        }
        if (write) {
            long value = 0;
            for (int i = 0; i < size && 3 + i < w.length; i++) {
                value |= (long) (w[3 + i] & 0xFF) << (8 * i);
            }
            if (READ_ONLY.contains(code) || w.length < 3 + size || (code == 0x32 && value == 0)) {
                return new byte[]{(byte) 0xBB, (byte) code, 0x03};
            }
            registers.put(code, size == 4 ? (long) (int) value : value);
        }
        byte[] answer = new byte[3 + size];
        answer[0] = (byte) 0xBB;
        answer[1] = (byte) code;
        answer[2] = (byte) (write ? 0x01 : 0x02);
        long value = registers.get(code);
        for (int i = 0; i < size; i++) {
            answer[3 + i] = (byte) (value >> (8 * i));
        }
        return answer;
    }

    /** Cycling Power control point: [opcode, parameters]; answer [0x20, opcode, result, ...]. */
    private byte[] powerControl(byte[] w) {
        int opcode = w[0] & 0xFF;
        switch (opcode) {
            case 0x04: // set crank length in half millimetres
            case 0x05: // get crank length
                if (opcode == 0x04) {
                    int halfMillimetres = w.length > 2 ? (w[1] & 0xFF) | (w[2] & 0xFF) << 8 : 0;
                    if (halfMillimetres == 0) {
                        return new byte[]{0x20, 0x04, 0x03};
                    }
                    registers.put(0x32, halfMillimetres * 5L);
                }
                int halfMillimetres = (int) (registers.get(0x32) / 5);
                return new byte[]{0x20, (byte) opcode, 0x01, (byte) halfMillimetres, (byte) (halfMillimetres >> 8)};
            case 0x0C: // offset calibration: the instant offset becomes the stored one
                if (!"ok".equals(calibration)) {
                    return new byte[]{0x20, 0x0C, 0x04};
                }
                offsets[1] = offsets[0];
                offsets[2] = offsets[0];
                return new byte[]{0x20, 0x0C, 0x01, 0, 0, (byte) offsets[1], (byte) (offsets[1] >> 8)};
            default:
                // The Cycling Power standard defines more op codes, such as setting the cumulative
                // value or chain length. This stub answers every one but 0x04, 0x05 and 0x0C with
                // 0x02, op code not supported.
                return new byte[]{0x20, (byte) opcode, 0x02}; // op code not supported
        }
    }

    // ---- Riding ---------------------------------------------------------------------------------

    /** Ten samples 5 ms apart a notification, the pedal's raw rate (the Live tab's 5 ms interval). */
    private static final int TICK_MS = 50;
    private static final int SAMPLES = 10;

    private final Runnable ride = new Runnable() {
        @Override
        public void run() {
            if (rpm <= 0) {
                return;
            }
            sendRideData();
            handler.postDelayed(this, TICK_MS);
        }
    };

    /** Pedals at this pedal's power and cadence until stop(). */
    public void ride(int watts, int rpm) {
        boolean riding = this.rpm > 0;
        this.watts = watts;
        this.rpm = rpm;
        if (!riding && rpm > 0) {
            handler.post(ride);
        }
    }

    public void stop() {
        rpm = 0;
        watts = 0;
    }

    private void sendRideData() {
        double torque = watts / (rpm * 2 * Math.PI / 60);
        double crankLengthM = registers.get(0x32) / 10000.0;
        byte[] torqueAngle = header(8);
        byte[] dualForce = header(12);
        int revolutionsBefore = revolutions;
        for (int i = 0; i < SAMPLES; i++) {
            angle += 360.0 * rpm / 60 * TICK_MS / 1000 / SAMPLES;
            if (angle >= 360) {
                angle -= 360;
                revolutions++;
                lastRevolutionTime = (int) (SystemClock.uptimeMillis() * 1024 / 1000);
                accumulatedCrankTime = lastRevolutionTime;
            }
            double sampleTorque = torque * (1 + Math.sin(Math.toRadians(angle)));
            put16(torqueAngle, 8 + 8 * i, (int) Math.round(sampleTorque * 32));
            put16(torqueAngle, 10 + 8 * i, (int) angle);
            put16(dualForce, 8 + 12 * i, (int) Math.round(sampleTorque / crankLengthM * 10));
            put16(dualForce, 10 + 12 * i, (int) Math.round(sampleTorque / crankLengthM * 3));
            put16(dualForce, 12 + 12 * i, (int) angle);
        }
        torqueAngle[0] = dualForce[0] = (byte) revolutions;
        put16(torqueAngle, 1, lastRevolutionTime);
        put16(dualForce, 1, lastRevolutionTime);

        byte[] measurement = new byte[10];
        put16(measurement, 2, watts);
        measurement[4] = 50;
        put16(measurement, 6, revolutions);
        put16(measurement, 8, accumulatedCrankTime);
        // The power measurement comes once a revolution, with that revolution's crank event time.
        if (revolutions != revolutionsBefore) {
            notifyApp(MEASUREMENT, measurement, 0);
        }
        notifyApp(TORQUE_ANGLE, torqueAngle, 0);
        notifyApp(DUAL_FORCE, dualForce, 0);
    }

    private static byte[] header(int recordSize) {
        byte[] value = new byte[8 + SAMPLES * recordSize];
        value[3] = SAMPLES;
        return value;
    }

    private static void put16(byte[] value, int at, int number) {
        value[at] = (byte) number;
        value[at + 1] = (byte) (number >> 8);
    }
}
