/*
 * Exercises session 1 after init in BLE mode, driving the plugin through DartSide and playing the
 * radio side by calling the callbacks that the plugin registered with Robolectric's shadows. scan
 * starts discovery and returns the scanner callback, so a test can hand it results built by
 * advertising. connect plays a device through link setup and returns its GATT. answerWritesLater
 * puts itself between that GATT and the plugin's callback to see each written chunk. The tests
 * then compare the events the plugin sent to Dart, or what the shadows hold, with what is
 * expected.
 */
package com.rensalio.cscope_bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Session 1, in BLE mode after init, with Robolectric's shadows playing the radio and the devices. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private static final String ADDRESS = "00:11:22:33:44:66";
    private static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    private static final UUID WRITE_AND_NOTIFY = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    /**
     * The MTU the tests expect the plugin to end up with; write chunks are asserted to be MTU - 6
     * = 179 bytes at most.
     */
    private static final int MTU = 185;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private DartSide dart;

    @Before
    public void setUp() {
        // Enabled before DartSide is built, so the plugin finds Bluetooth on from its first call.
        shadowOf(adapter).setEnabled(true);
        dart = new DartSide();
        // value waits for the reply, so init has finished before any test body runs.
        dart.value("init", "session", 1);
    }

    /**
     * Starts discovery and returns the scanner callback, so tests can feed scan results straight
     * into it as the radio would.
     */
    private ScanCallback scan() {
        assertEquals(true, dart.value("startDiscovery", "session", 1));
        // The scan may register after startDiscovery has replied, for example when the background
        // executor is busy, so the test waits until the shadow scanner holds a callback.
        DartSide.waitUntil(() -> !scanCallbacks().isEmpty());
        return scanCallbacks().iterator().next();
    }

    private Set<ScanCallback> scanCallbacks() {
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
    }

    /** A scan result whose record carries the name as its complete local name. */
    private static ScanResult advertising(String address, String name) {
        // The record is one advertising structure: a length byte that counts the type byte plus
        // the text, the type 0x09, then the text. For "Other" that is 7 bytes: 6, 0x09, 'O', 't',
        // 'h', 'e', 'r'.
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[text.length + 2];
        record[0] = (byte) (text.length + 1);
        record[1] = 0x09;
        System.arraycopy(text, 0, record, 2, text.length);
        // The arguments after the record are an RSSI of -50 and a timestamp of 0.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(record), -50, 0);
    }

    /**
     * Connects session 1 and plays the device through service discovery, MTU, notifications and
     * PHY. The shadow refuses to write the refused descriptors, which it finds on no characteristic.
     */
    private BluetoothGatt connect(BluetoothGattDescriptor... refused) {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("CS-Ble");
        assertEquals(true, dart.value("connect", "session", 1, "id", ADDRESS));
        // The first GATT the plugin opened on the shadow device; the test drives the plugin's
        // callback on it from here on.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(WRITE_AND_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        // Adding straight to the list skips addDescriptor, which would link each descriptor to
        // this characteristic.
        characteristic.getDescriptors().addAll(Arrays.asList(refused));
        service.addCharacteristic(characteristic);
        // Registered before the connection is reported, so the service discovery that follows the
        // connection finds the service.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // Returns only after "connected", which the class comment ties to the end of the setup
        // chain, so callers start with a fully set-up link.
        dart.await("connected", 1);
        return gatt;
    }

    @Test
    public void scanReportsDevicesNamedCs() {
        ScanCallback callback = scan();
        // Two results in one scan: only the one whose name starts with "CS" is expected to come
        // out as a "found" event.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_FIRST_MATCH, advertising("00:00:00:00:00:11", "CS-Scope"));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_FIRST_MATCH, advertising("00:00:00:00:00:12", "Other"));
        assertEquals("CS-Scope", dart.await("found", 1).get("name"));
        assertEquals(1, dart.events("found").get(0).get("index"));

        assertEquals(true, dart.value("stopDiscovery", "session", 1));
        dart.await("discoveryFinished", 1);
        // After discoveryFinished the scanner callback must also be unregistered, or later results
        // would still reach the plugin.
        DartSide.waitUntil(() -> scanCallbacks().isEmpty());
        // The scan-period timer of the stopped scan sends no second discoveryFinished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // A real pause followed by one more idle lets anything posted from background threads
        // reach the looper before the events are counted.
        DartSide.pause(200);
        DartSide.waitUntil(() -> true);
        assertEquals(1, dart.events("discoveryFinished").size());
        assertEquals(1, dart.events("found").size());
    }

    @Test
    public void scanEndsAfterTheScanPeriodEvenWhenItStartsLate() {
        // A busy background executor holds back the start of the scan by two seconds.
        AsyncTask.execute(() -> DartSide.pause(2000));
        // Taken before scan so that the wait below is measured from the startDiscovery call, not
        // from the delayed start.
        long asked = System.currentTimeMillis();
        scan();
        // The scan period runs from the call, as the timer does.
        DartSide.pause(Math.max(0, asked + 10500 - System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        dart.await("discoveryFinished", 1);
        DartSide.waitUntil(() -> scanCallbacks().isEmpty());
    }

    @Test
    public void discoveryWithBluetoothOffIsRefused() {
        shadowOf(adapter).setEnabled(false);
        // Turning off both the adapter and always-on BLE scanning leaves no way to scan, so the
        // call is expected to reply false rather than start anything.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        assertEquals(false, dart.value("startDiscovery", "session", 1));
    }

    @Test
    public void failedScanFinishesDiscovery() {
        scan().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals("Discovery failed", dart.await("discoveryFinished", 1).get("errorMessage"));
    }

    /** Makes the device answer each write later, as a real one does, and returns the chunks it takes. */
    private static List<byte[]> answerWritesLater(BluetoothGatt gatt) {
        // Kept so the plugin still hears of each write, through the post below.
        BluetoothGattCallback plugin = shadowOf(gatt).getGattCallback();
        List<byte[]> chunks = new ArrayList<>();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Cloned because the plugin sets the next chunk into the same characteristic
                // object, which would otherwise change what was recorded.
                chunks.add(c.getValue().clone());
                // Posting to the main looper delays the plugin's write callback until the next
                // idle, which DartSide.waitUntil does, instead of reporting it inside
                // writeCharacteristic.
                new Handler(Looper.getMainLooper()).post(() -> plugin.onCharacteristicWrite(g, c, status));
            }
        });
        return chunks;
    }

    @Test
    public void connectSetsUpTheLinkAndWritesInChunks() {
        BluetoothGatt gatt = connect();
        // Three status changes in this order are expected during link setup, and "connected"
        // carries the device address.
        assertEquals(Arrays.asList(1, 2, 3), dart.values("statusChange", "state"));
        assertEquals(ADDRESS, dart.events("connected").get(0).get("id"));

        List<byte[]> chunks = answerWritesLater(gatt);
        // A repeating a..z pattern makes any lost, repeated or reordered chunk show up in the
        // final array comparison.
        byte[] message = new byte[400];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) ('a' + i % 26);
        }
        dart.value("write", "session", 1, "message", message);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // 400 bytes at 179 bytes a chunk at most needs at least three chunks, e.g. 179, 179 and
        // 42, so the test waits for the byte total rather than for a chunk count.
        DartSide.waitUntil(() -> chunks.stream().mapToInt(chunk -> chunk.length).sum() >= message.length);
        // Chunks of the negotiated size: the MTU less 6.
        assertEquals(MTU - 6, chunks.get(0).length);
        for (byte[] chunk : chunks) {
            assertTrue(chunk.length <= MTU - 6);
            received.write(chunk, 0, chunk.length);
        }
        // The concatenation must equal the message byte for byte, so chunks are in order and
        // nothing is lost or repeated.
        assertArrayEquals(message, received.toByteArray());
    }

    @Test
    public void refusedWritesDoNotBlockTheLink() {
        // The extra descriptor cannot be written, yet connect still returns after "connected", so
        // setup gets past the refusal.
        BluetoothGatt gatt = connect(new BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_WRITE));
        List<byte[]> chunks = answerWritesLater(gatt);
        // From here every characteristic write is refused by the stack with ERROR_UNKNOWN.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        dart.value("write", "session", 1, "message", "AB\n".getBytes(StandardCharsets.US_ASCII));
        // The refused write never reaches the device, so the recording callback has seen nothing.
        assertTrue(chunks.isEmpty());
        // The refused chunk is sent again once the stack takes writes.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        // Advancing the looper clock by 200 ms gives a delayed retry of the refused chunk a chance
        // to run now that writes succeed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        DartSide.waitUntil(() -> chunks.size() == 1);
        assertArrayEquals("AB\n".getBytes(StandardCharsets.US_ASCII), chunks.get(0));
    }

    @Test
    public void notificationsAreReadALineAtATime() {
        BluetoothGatt gatt = connect();
        BluetoothGattCallback plugin = shadowOf(gatt).getGattCallback();
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(WRITE_AND_NOTIFY);
        // One line split across two notifications: the first brings a whole line plus the start of
        // the next, and the second brings the rest.
        characteristic.setValue("line one\nline");
        plugin.onCharacteristicChanged(gatt, characteristic);
        characteristic.setValue(" two\n");
        plugin.onCharacteristicChanged(gatt, characteristic);
        dart.await("read", 2);
        // Expects one "read" event for each complete line, newline included, with the split line
        // joined back together.
        assertEquals(Arrays.asList("line one\n", "line two\n"), dart.values("read", "data"));
    }

    @Test
    public void deviceCallsAnswerAsTheBleClassHasThem() {
        connect();
        assertEquals("CS-Ble", dart.value("getName", "session", 1));
        assertEquals(ADDRESS, dart.value("getAddress", "session", 1));
        assertEquals(true, dart.value("pairDevice", "session", 1, "pin", "1234"));
        assertEquals(true, dart.value("forgetDevice", "session", 1));
        // In BLE mode start is expected to reply 0.
        assertEquals(0, dart.value("start", "session", 1));
    }

    @Test
    public void linkLostWithAnErrorStatusIsDropped() {
        BluetoothGatt gatt = connect();
        // A disconnection reported with a non-zero status on a live link is expected to end in a
        // "dropped" event.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothGatt.STATE_DISCONNECTED);
        dart.await("dropped", 1);
    }

    @Test
    public void connectGoesAheadWhileAnotherDeviceIsLinked() {
        // Discovery is left running while the connects happen.
        scan();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        dart.value("connect", "session", 1, "id", ADDRESS);
        // Another device is now listed as GATT-connected, which must not stop this connect.
        shadowOf(dart.activity.getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT,
                BluetoothProfile.STATE_CONNECTED, adapter.getRemoteDevice("00:00:00:00:00:21"));
        dart.value("connect", "session", 1, "id", ADDRESS);
        // The second connect goes ahead: the state is 2 and the shadow device holds two GATT
        // objects.
        assertEquals(2, dart.value("getState", "session", 1));
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void failedConnectIsDroppedAndStopEndsTheSession() {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        dart.value("connect", "session", 1, "id", ADDRESS);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The connect fails before any connection with a non-zero status, which is also expected
        // to give "dropped".
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED);
        dart.await("dropped", 1);

        // stop after a failed connect still replies true, resets the state to 0 and closes the
        // GATT left from the attempt.
        assertEquals(true, dart.value("stop", "session", 1));
        assertEquals(0, dart.value("getState", "session", 1));
        assertTrue(shadowOf(gatt).isClosed());
    }
}
