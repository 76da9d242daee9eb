/*
 * Keeps one Bluetooth LE link to a key: it scans for devices advertising NUS_SERVICE, either
 * listing them for the user (list mode) or hunting for one target address, then opens GATT,
 * discovers the service, reads an optional capabilities characteristic and streams byte chunks to
 * the RX characteristic. Every platform callback is reposted onto the main-looper handler, so the
 * fields, timeouts, retries and write chain are all handled on one thread without locking. Writes
 * are serialized: writeNext issues one chunk and the success callback in onWrite issues the next,
 * with control frames always ahead of queued text. wantConnected and persistentSearch decide
 * whether a failed or dropped link leads to a retry, a time-bounded search or IDLE.
 */
package lu.md.keybridge;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/** Small BLE client for Nordic UART Service devices. */
final class BleClient {
    /**
     * In list mode a device is reported when its advertised name starts with this prefix or when
     * it advertises no name at all.
     */
    static final String DEVICE_PREFIX = "MD-Clavier";
    static final UUID NUS_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NUS_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NUS_CAPS = UUID.fromString("6e400010-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Upper bound per write for text; utf8Chunks never splits a code point, so chunks may be
     * shorter than this.
     */
    private static final int CHUNK_BYTES = 18;
    private static final long RETRY_DELAY_MS = 5_000;
    /**
     * LIST_SCAN_MS ends a user-visible list scan; FIND_SCAN_MS bounds a non-persistent search for
     * the target and has no effect on persistent searches.
     */
    private static final long LIST_SCAN_MS = 15_000;
    private static final long FIND_SCAN_MS = 20_000;

    /**
     * Values passed to Listener.onStateChanged; CONNECTED is only set after service discovery has
     * found the RX characteristic.
     */
    static final int IDLE = 0;
    static final int CONNECTING = 1;
    static final int CONNECTED = 2;
    static final int RECONNECTING = 3;

    /**
     * Entry of controlQueue; fast selects write-without-response instead of the default
     * acknowledged write.
     */
    static final class Frame { final byte[] data; final boolean fast;
        Frame(byte[] data, boolean fast) { this.data = data; this.fast = fast; }
    }

    /**
     * Calls that originate in the Bluetooth stack reach this listener through the main-looper
     * handler.
     */
    interface Listener {
        void onDeviceFound(String address, String name, int rssi);
        void onScanFinished();
        void onStateChanged(int state, String address);
        void onSendFinished();
        void onCapabilities();
        void onError(String message);
        void onConnectionLost(String address);
    }

    final Context context;
    final Listener listener;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Text chunks from sendText; they are written only when controlQueue is empty, and are dropped
     * on any write failure or closeGatt.
     */
    final Queue<byte[]> queue = new ArrayDeque<>();
    /**
     * Every device seen by any scan, keyed by address, so connectTo can open GATT directly without
     * scanning again; entries are never removed.
     */
    final Map<String, BluetoothDevice> seen = new HashMap<>();
    BluetoothLeScanner scanner;
    BluetoothGatt gatt;
    /**
     * Non-null only after onServices found it on the current gatt; isConnected depends on it.
     */
    BluetoothGattCharacteristic rx;
    String targetAddress;
    final ArrayDeque<Frame> controlQueue = new ArrayDeque<>();
    /**
     * True while a write is outstanding, and also forced true during the capabilities read to keep
     * writeNext from being re-entered by sendText or sendControl.
     */
    boolean writing;
    boolean textSent; // an actual typing chunk left last; "sent" may be notified later
    boolean reading;   // waiting for the one-off capabilities read
    boolean scanning;
    boolean listMode;
    boolean wantConnected;
    /**
     * When true, searches have no find timeout and failures retry after RETRY_DELAY_MS
     * indefinitely; it is set when an established link drops and cleared once services are found.
     */
    boolean persistentSearch;
    /**
     * Consecutive failed connection attempts during a bounded search; the third gives up.
     */
    int failedAttempts;
    int state = IDLE;
    /**
     * null while the read is pending or before connecting, empty when the key has no capabilities
     * characteristic or the read failed.
     */
    String capabilities;        // feature list read from the key
    Runnable linkWatcher;       // notified on state and capability changes

    BleClient(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    boolean isConnected() { return state == CONNECTED && gatt != null && rx != null; }

    int state() { return state; }

    String targetAddress() { return targetAddress; }

    /**
     * Cancels any target search, its pending retry and its find timeout so results are routed to
     * list mode; listTimeout later ends the scan and reports onScanFinished.
     */
    @SuppressLint("MissingPermission")
    void startListScan() {
        if (!prepareScanner()) return;
        stopScan();
        handler.removeCallbacks(retrySearch);
        handler.removeCallbacks(findTimeout);
        listMode = true;
        startScan();
        handler.postDelayed(listTimeout, LIST_SCAN_MS);
    }

    @SuppressLint("MissingPermission")
    void stopListScan() {
        // Only a list-mode scan is stopped here, so an ongoing target search keeps running.
        if (listMode) { stopScan(); listMode = false; }
        handler.removeCallbacks(listTimeout);
    }

    @SuppressLint("MissingPermission")
    void connectTo(String address, boolean stayConnected) {
        stopListScan();
        handler.removeCallbacks(retrySearch);
        handler.removeCallbacks(findTimeout);
        closeGatt();
        targetAddress = address;
        wantConnected = true;
        persistentSearch = stayConnected;
        failedAttempts = 0;
        BluetoothDevice device = seen.get(address);
        if (device != null) openGatt(device); else searchTarget();
    }

    @SuppressLint("MissingPermission")
    void disconnectByUser() {
        wantConnected = false;
        persistentSearch = false;
        handler.removeCallbacks(retrySearch);
        handler.removeCallbacks(findTimeout);
        stopListScan();
        stopScan();
        closeGatt();
        setState(IDLE);
    }

    @SuppressLint("MissingPermission")
    void resumeIfNeeded() {
        // Starts a search immediately when a link is wanted but nothing is in progress, including
        // while waiting for a scheduled retry in RECONNECTING.
        if (!wantConnected || gatt != null || scanning) return;
        searchTarget();
    }

    @SuppressLint("MissingPermission")
    void close() {
        wantConnected = false;
        handler.removeCallbacksAndMessages(null);
        stopScan();
        closeGatt();
    }

    /**
     * Text chunks wait behind control frames; if a write is outstanding, the write chain picks
     * them up when it completes.
     */
    void sendText(String text) {
        if (!isConnected()) {
            listener.onError(state == RECONNECTING || state == CONNECTING
                    ? "Pas encore reconnecté à la clé, réessayez dans un instant."
                    : "Connectez d'abord une clé.");
            return;
        }
        if (text == null || text.isEmpty()) {
            listener.onError("Le texte est vide.");
            return;
        }
        queue.addAll(utf8Chunks(text));
        if (!writing) writeNext();
    }

    @SuppressLint("MissingPermission")
    void writeNext() {
        // Link gone: pending data cannot be delivered, so everything is dropped and the loop
        // stops.
        if (!isConnected()) { queue.clear(); controlQueue.clear(); writing = false; return; }
        // onCapsRead restarts the loop once the read completes or times out.
        if (reading) return; // a pending capabilities read must finish first
        Frame control = controlQueue.poll();
        byte[] chunk = control != null ? control.data : queue.poll();
        if (chunk == null) {
            writing = false;
            // onSendFinished fires when both queues are empty and any text chunk went out since
            // the last notification, even if control frames followed it; for example a text chunk,
            // then a control frame, then empty queues gives one notification after the control
            // write.
            if (textSent) { textSent = false; listener.onSendFinished(); }
            return;
        }
        if (control == null) textSent = true;
        int writeType = control != null && control.fast
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        writing = true;
        boolean ok;
        try {
            // From API 33 the write takes the value and write type directly and returns a status
            // code; older levels set them on the characteristic and return a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ok = gatt.writeCharacteristic(rx, chunk, writeType) == BluetoothGatt.GATT_SUCCESS;
            } else {
                rx.setWriteType(writeType);
                rx.setValue(chunk);
                ok = gatt.writeCharacteristic(rx);
            }
        } catch (SecurityException exception) { ok = false; }
        // A rejected write ends the chain; pending chunks are discarded rather than retried.
        if (!ok) {
            queue.clear();
            controlQueue.clear();
            writing = false;
            listener.onError("La clé a refusé un paquet Bluetooth.");
        }
    }

    /** True once the key advertises the optional mouse feature. */
    boolean hasMouse() { return isConnected() && capabilities != null && capabilities.contains("SOURIS"); }

    /**
     * Looks only at writes and control frames; text chunks may still be queued.
     */
    boolean controlIdle() { return !writing && controlQueue.isEmpty(); }

    /**
     * The frame is a 0x01 byte, the ASCII payload and a newline, so "AB" becomes four bytes 0x01
     * 'A' 'B' '\n'; it is written in one write whatever its length, and characters outside ASCII
     * are replaced by '?' when encoded.
     */
    boolean sendControl(String command, boolean fast) {
        if (!isConnected()) return false;
        byte[] payload = command.getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[payload.length + 2];
        frame[0] = 0x01;
        System.arraycopy(payload, 0, frame, 1, payload.length);
        frame[frame.length - 1] = '\n';
        controlQueue.add(new Frame(frame, fast));
        if (!writing) writeNext();
        return true;
    }

    /**
     * Unlike sendText, chunks go into controlQueue, so they overtake queued text and never set
     * textSent or trigger onSendFinished; failure is reported only by returning false.
     */
    boolean sendTypedText(String text) {
        if (!isConnected() || text == null || text.isEmpty()) return false;
        for (byte[] chunk : utf8Chunks(text)) controlQueue.add(new Frame(chunk, false));
        if (!writing) writeNext();
        return true;
    }

    /** Requests high or balanced connection priority. */
    @SuppressLint("MissingPermission")
    void setHighPriority(boolean on) {
        if (gatt == null) return;
        try {
            gatt.requestConnectionPriority(on ? BluetoothGatt.CONNECTION_PRIORITY_HIGH
                    : BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        } catch (SecurityException ignored) {}
    }

    /**
     * Results for an old gatt are ignored; clearing reading and writing unparks the write loop,
     * and a failed or missing value is stored as an empty string. Also called by the 3-second
     * fallback in onServices.
     */
    void onCapsRead(BluetoothGatt from, byte[] value, int status) {
        if (from != gatt) return;
        reading = false;
        writing = false;
        capabilities = status == BluetoothGatt.GATT_SUCCESS && value != null
                ? new String(value, StandardCharsets.US_ASCII) : "";
        listener.onCapabilities();
        notifyLink();
        writeNext();
    }

    private void notifyLink() { if (linkWatcher != null) linkWatcher.run(); }

    @SuppressLint("MissingPermission")
    private boolean prepareScanner() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            listener.onError("Activez le Bluetooth du téléphone.");
            return false;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            listener.onError("Le Bluetooth du téléphone n'est pas prêt.");
            return false;
        }
        return true;
    }

    @SuppressLint("MissingPermission")
    private void startScan() {
        List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(NUS_SERVICE)).build());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner.startScan(filters, settings, scanCallback);
            scanning = true;
        } catch (SecurityException exception) {
            scanning = false;
            listener.onError("Autorisation Bluetooth manquante.");
        }
    }

    @SuppressLint("MissingPermission")
    void stopScan() {
        try {
            if (scanner != null && scanning) scanner.stopScan(scanCallback);
        } catch (Exception ignored) {}
        scanning = false;
    }

    @SuppressLint("MissingPermission")
    void searchTarget() {
        if (!wantConnected || targetAddress == null) return;
        if (!prepareScanner()) {
            if (persistentSearch) {
                handler.postDelayed(retrySearch, RETRY_DELAY_MS);
            } else {
                wantConnected = false;
                setState(IDLE);
            }
            return;
        }
        stopScan();
        listMode = false;
        setState(persistentSearch ? RECONNECTING : CONNECTING);
        startScan();
        handler.removeCallbacks(findTimeout);
        if (!persistentSearch) handler.postDelayed(findTimeout, FIND_SCAN_MS);
    }

    @SuppressLint("MissingPermission")
    void onFindTimeout() {
        if (wantConnected && !persistentSearch && state != CONNECTED) {
            stopScan();
            closeGatt();
            wantConnected = false;
            setState(IDLE);
            listener.onError("Clé introuvable. Vérifiez qu'elle est branchée.");
        }
    }

    void onListTimeout() {
        stopListScan();
        listener.onScanFinished();
    }

    /**
     * Every device is remembered; list mode only reports matches, and target mode opens GATT only
     * while none exists, so repeated results for the same device do not open a second connection.
     */
    void onScanResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String address = device.getAddress();
        String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
        seen.put(address, device);
        if (listMode) {
            if (name == null || name.startsWith(DEVICE_PREFIX)) {
                listener.onDeviceFound(address, name, result.getRssi());
            }
            return;
        }
        if (wantConnected && address.equals(targetAddress) && gatt == null) {
            stopScan();
            handler.removeCallbacks(findTimeout);
            openGatt(device);
        }
    }

    /**
     * A persistent search retries silently; otherwise the platform error code is shown.
     */
    void onScanFailed(int errorCode) {
        scanning = false;
        if (wantConnected && persistentSearch) {
            handler.postDelayed(retrySearch, RETRY_DELAY_MS);
        } else {
            listener.onError("Échec de la recherche Bluetooth (code " + errorCode + ").");
        }
    }

    @SuppressLint("MissingPermission")
    private void openGatt(BluetoothDevice device) {
        if (state != RECONNECTING) setState(CONNECTING);
        try {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException exception) {
            gatt = null;
            listener.onError("Autorisation Bluetooth manquante.");
            setState(IDLE);
        }
    }

    @SuppressLint("MissingPermission")
    private void closeGatt() {
        queue.clear();
        controlQueue.clear();
        textSent = false;
        reading = false;
        capabilities = null;
        writing = false;
        rx = null;
        BluetoothGatt open = gatt;
        if (open != null) {
            gatt = null;
            try { open.disconnect(); open.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Held as fixed instances so removeCallbacks can cancel exactly these posts.
     */
    private final Runnable retrySearch = this::searchTarget;
    private final Runnable listTimeout = this::onListTimeout;
    private final Runnable findTimeout = this::onFindTimeout;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override public void onScanResult(int callbackType, ScanResult result) {
            handler.post(() -> BleClient.this.onScanResult(result));
        }
        @Override public void onScanFailed(int errorCode) {
            handler.post(() -> BleClient.this.onScanFailed(errorCode));
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt from, int status, int newState) {
            handler.post(() -> BleClient.this.onConnectionChange(from, status, newState));
        }

        @Override public void onServicesDiscovered(BluetoothGatt from, int status) {
            // A failed discovery is handled like a failed connection, which retries.
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) BleClient.this.onServices(from);
                else BleClient.this.onConnectionChange(from, status, BluetoothGatt.STATE_DISCONNECTED);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt from, BluetoothGattCharacteristic characteristic,
                byte[] value, int status) {
            // API 33 and later deliver the value with the callback.
            if (NUS_CAPS.equals(characteristic.getUuid()))
                handler.post(() -> onCapsRead(from, value, status));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt from, BluetoothGattCharacteristic characteristic,
                int status) {
            // Restricted to older levels so a read is not handled twice; the value is taken from
            // the characteristic on the callback thread before posting.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    && NUS_CAPS.equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                handler.post(() -> onCapsRead(from, value, status));
            }
        }

        // Only RX write completions advance the write chain.
        @Override public void onCharacteristicWrite(BluetoothGatt from, BluetoothGattCharacteristic characteristic, int status) {
            if (!NUS_RX.equals(characteristic.getUuid())) return;
            handler.post(() -> onWrite(from, status));
        }
    };

    @SuppressLint("MissingPermission")
    void onConnectionChange(BluetoothGatt from, int status, int newState) {
        if (from != gatt) { try { from.close(); } catch (Exception ignored) {} return; }
        if (newState == BluetoothGatt.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            try { from.discoverServices(); } catch (SecurityException exception) {
                listener.onError("Autorisation Bluetooth manquante.");
            }
            return;
        }
        // Any other event is a failure or a drop. A bounded search failing three times goes 1, 2,
        // retrying after 5 seconds each, then 3 and IDLE with an error; a dropped established link
        // switches to persistent search and retries after 1 second.
        boolean wasConnected = state == CONNECTED;
        closeGatt();
        if (!wantConnected) { setState(IDLE); return; }
        if (wasConnected) {
            persistentSearch = true;
            listener.onConnectionLost(targetAddress);
        } else if (!persistentSearch) {
            if (++failedAttempts >= 3) {
                wantConnected = false;
                setState(IDLE);
                listener.onError("Connexion à la clé impossible. Débranchez-la et rebranchez-la.");
                return;
            }
        }
        setState(persistentSearch ? RECONNECTING : CONNECTING);
        handler.removeCallbacks(retrySearch);
        handler.postDelayed(retrySearch, wasConnected ? 1_000 : RETRY_DELAY_MS);
    }

    @SuppressLint("MissingPermission")
    void onServices(BluetoothGatt from) {
        if (from != gatt) return;
        BluetoothGattService service = from.getService(NUS_SERVICE);
        rx = service == null ? null : service.getCharacteristic(NUS_RX);
        if (rx == null) {
            listener.onError("Ce n'est pas une clé MD's KeyBridge (service absent).");
            disconnectByUser();
            return;
        }
        rx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        persistentSearch = false;
        failedAttempts = 0;
        BluetoothGattCharacteristic caps = service.getCharacteristic(NUS_CAPS);
        // null marks the read as pending; empty means the key exposes no capabilities
        // characteristic.
        capabilities = caps == null ? "" : null;
        if (caps != null) {
            boolean started;
            try { started = from.readCharacteristic(caps); }
            catch (SecurityException exception) { started = false; }
            if (started) {
                reading = true;
                writing = true; // keep the write loop parked until capabilities are known
                // If no read result arrives within 3 seconds on this same gatt, it is treated as a
                // failed read so writes are not parked forever.
                handler.postDelayed(() -> { if (reading && gatt == from) onCapsRead(from, null, BluetoothGatt.GATT_FAILURE); }, 3_000);
            } else {
                capabilities = "";
            }
        }
        // CONNECTED is reported before a pending read finishes, so hasMouse stays false until
        // onCapsRead runs and onCapabilities follows later.
        setState(CONNECTED);
        if (capabilities != null) listener.onCapabilities();
    }

    /**
     * A failed write status drops all pending data; success issues the next chunk.
     */
    void onWrite(BluetoothGatt from, int status) {
        if (from != gatt) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            queue.clear();
            controlQueue.clear();
            writing = false;
            listener.onError("Échec de l'envoi Bluetooth (code " + status + ").");
            return;
        }
        writeNext();
    }

    /**
     * Notifies even when the state is unchanged.
     */
    private void setState(int newState) {
        state = newState;
        listener.onStateChanged(newState, targetAddress);
        notifyLink();
    }

    /**
     * Works by whole code points, so surrogate pairs and multibyte UTF-8 characters never straddle
     * two writes: 17 ASCII bytes followed by "é" (2 bytes) gives 17 + 2 = 19 > 18, so a 17-byte
     * chunk is flushed and "é" starts the next. An empty string yields an empty queue.
     */
    private static Queue<byte[]> utf8Chunks(String text) {
        ArrayDeque<byte[]> chunks = new ArrayDeque<>();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int offset = 0; offset < text.length();) {
            int codePoint = text.codePointAt(offset);
            String character = new String(Character.toChars(codePoint));
            byte[] encoded = character.getBytes(StandardCharsets.UTF_8);
            if (output.size() + encoded.length > CHUNK_BYTES && output.size() > 0) {
                chunks.add(output.toByteArray());
                output.reset();
            }
            output.write(encoded, 0, encoded.length);
            offset += Character.charCount(codePoint);
        }
        if (output.size() > 0) chunks.add(output.toByteArray());
        return chunks;
    }
}
