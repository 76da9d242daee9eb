/*
 * STAND-IN, not the product: plays the USB key (a BLE device with the Nordic UART Service) on top
 * of Robolectric's Bluetooth shadows, so the app's own BleClient runs unchanged through scan, GATT,
 * read and writes. While plugged in it advertises the NUS service under an MD-Clavier name to the
 * scans that run, once a second; it accepts each GATT connection, offers RX (writable) and the
 * capabilities characteristic (readable, with its value), and turns what is written to RX back
 * into what the computer receives: typed text, decoded as UTF-8 across chunks, and control frames
 * (0x01 … \n) kept apart. Unplugging drops the link and stops the advertising.
 */
package lu.md.keybridge;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

final class StandInKey {
    static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CAPS = UUID.fromString("6e400010-b5a3-f393-e0a9-e50e24dcca9e");
    private static final long ADVERTISING_MS = 1_000;

    final String address;
    final String name;
    /** The key's GATT service; a test may take RX out of it to play a device that is no key. */
    final BluetoothGattService service;
    /** The signal the phone receives; a test may move the key away. */
    int rssi;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream typed = new ByteArrayOutputStream();
    private final List<String> controls = new ArrayList<>();
    private final List<BluetoothGatt> links = new ArrayList<>();
    private boolean plugged;

    private final Runnable advertise = new Runnable() {
        @Override public void run() {
            if (!plugged) return;
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()),
                    rssi, SystemClock.elapsedRealtimeNanos());
            BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
            if (scanner != null) {
                for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
                    if (matches(scan.scanFilters(), result)) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }
            handler.postDelayed(this, ADVERTISING_MS);
        }
    };

    StandInKey(String address, String name, int rssi, String capabilities) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        service = new BluetoothGattService(BleClient.NUS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override public boolean setValue(byte[] value) {
                receive(value);
                return super.setValue(value);
            }
        });
        BluetoothGattCharacteristic caps = new BluetoothGattCharacteristic(CAPS,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        caps.setValue(capabilities.getBytes(StandardCharsets.US_ASCII));
        service.addCharacteristic(caps);
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Starts advertising at once, to the scans already running too. */
    void plugIn() {
        plugged = true;
        handler.removeCallbacks(advertise);
        advertise.run();
    }

    /** The link drops and the advertising stops. */
    void unplug() {
        plugged = false;
        handler.removeCallbacks(advertise);
        for (BluetoothGatt gatt : links) shadowOf(gatt).notifyDisconnection(address);
        links.clear();
    }

    /** The text the computer received. */
    String typed() { return new String(typed.toByteArray(), StandardCharsets.UTF_8); }

    /** The control frames received, payload only. */
    List<String> controls() { return controls; }

    private void accept(BluetoothGatt gatt) {
        if (!plugged) return;
        shadowOf(gatt).addDiscoverableService(service);
        links.add(gatt);
        shadowOf(gatt).notifyConnection(address);
    }

    private void receive(byte[] value) {
        if (value.length > 1 && value[0] == 0x01 && value[value.length - 1] == '\n') {
            controls.add(new String(value, 1, value.length - 2, StandardCharsets.US_ASCII));
        } else {
            typed.write(value, 0, value.length);
        }
    }

    /** Advertising data: the complete 128-bit service list and the complete local name. */
    private byte[] advertisement() {
        byte[] label = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer data = ByteBuffer.allocate(18 + 2 + label.length).order(ByteOrder.LITTLE_ENDIAN);
        data.put((byte) 17).put((byte) 0x07);
        data.putLong(BleClient.NUS_SERVICE.getLeastSignificantBits());
        data.putLong(BleClient.NUS_SERVICE.getMostSignificantBits());
        data.put((byte) (label.length + 1)).put((byte) 0x09).put(label);
        return data.array();
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter filter : filters) if (filter.matches(result)) return true;
        return false;
    }

    static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
}
