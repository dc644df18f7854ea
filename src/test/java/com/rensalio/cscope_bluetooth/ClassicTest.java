/*
 * Exercises session 0 in classic mode, driving the plugin through DartSide and playing devices
 * with Robolectric's shadows. Discovery events come in as broadcasts sent through the activity,
 * and connections go through shadow RFCOMM sockets, whose stream ends the tests feed or read.
 * connect, device, broadcast and ADDRESS are package-visible because PairingTest reuses them. Most
 * tests wait for getState to reach 3 before writing or reading, because the link comes up after
 * connect has replied.
 */
package com.rensalio.cscope_bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Session 0, in classic mode, with Robolectric's shadows playing the radio and the devices. */
@RunWith(RobolectricTestRunner.class)
public class ClassicTest {
    /**
     * PairingTest connects to this same address through connect and then works on its bond.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private DartSide dart;

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
        dart = new DartSide();
    }

    /**
     * The name may be null, which plays a device that reports no name.
     */
    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Sent through the activity's context, so receivers the plugin registered for the action get
     * the device as EXTRA_DEVICE.
     */
    static void broadcast(DartSide dart, String action, BluetoothDevice device) {
        dart.activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Connects session 0 to a named device and returns the socket that the device plays on. */
    static BluetoothSocket connect(DartSide dart) throws IOException {
        BluetoothDevice device = device(ADDRESS, "CS-Locator");
        // connect replies before the link is up, so the helper also waits for the first
        // "connected" event.
        assertEquals(true, dart.value("connect", "session", 0, "id", ADDRESS));
        dart.await("connected", 1);
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    @Test
    public void discoveryFindsNamedDevicesAndFollowsNameChanges() {
        assertEquals(true, dart.value("startDiscovery", "session", 0));
        assertTrue(adapter.isDiscovering());

        BluetoothDevice first = device("00:00:00:00:00:01", "CS-One");
        broadcast(dart, BluetoothDevice.ACTION_FOUND, first);
        // An unnamed device gets no "found" event and takes no index, so the two named devices
        // come out as indexes 0 and 1.
        broadcast(dart, BluetoothDevice.ACTION_FOUND, device("00:00:00:00:00:02", null));
        broadcast(dart, BluetoothDevice.ACTION_FOUND, device("00:00:00:00:00:03", "CS-Three"));
        Map<String, Object> found = dart.await("found", 2);
        assertEquals(Arrays.asList("CS-One", "CS-Three"), dart.values("found", "name"));
        assertEquals(Arrays.asList(0, 1), dart.values("found", "index"));
        assertEquals("00:00:00:00:00:03", found.get("id"));
        // The device type passes through unchanged in each "found" event.
        assertEquals(first.getType(), dart.events("found").get(0).get("type"));

        shadowOf(first).setName("CS-Renamed");
        // A renamed device keeps the index it was first found under: here 0.
        broadcast(dart, BluetoothDevice.ACTION_NAME_CHANGED, first);
        Map<String, Object> renamed = dart.await("nameChanged", 1);
        assertEquals("CS-Renamed", renamed.get("name"));
        assertEquals(0, renamed.get("index"));

        dart.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // A discovery that ends normally still carries an errorMessage, here "Discovery finished".
        assertEquals("Discovery finished", dart.await("discoveryFinished", 1).get("errorMessage"));
    }

    @Test
    public void discoveryLeavesALiveLinkConnected() throws IOException {
        connect(dart);
        // State 3 is the state a classic link reaches once it is up; the test waits for it before
        // starting discovery.
        DartSide.waitUntil(() -> dart.value("getState", "session", 0).equals(3));
        dart.value("startDiscovery", "session", 0);
        broadcast(dart, BluetoothDevice.ACTION_FOUND, device("00:00:00:00:00:01", "CS-One"));
        dart.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        dart.await("discoveryFinished", 1);
        // Discovery starting and finishing leave the live link in state 3.
        assertEquals(3, dart.value("getState", "session", 0));
    }

    @Test
    public void stopDiscoveryCancelsIt() {
        dart.value("startDiscovery", "session", 0);
        assertTrue(adapter.isDiscovering());
        assertEquals(true, dart.value("stopDiscovery", "session", 0));
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void connectLinksToTheDevice() throws IOException {
        connect(dart);
        Map<String, Object> connected = dart.events("connected").get(0);
        assertEquals("CS-Locator", connected.get("name"));
        assertEquals(ADDRESS, connected.get("id"));
        DartSide.waitUntil(() -> dart.events("statusChange").size() >= 2);
        // A classic connect goes through state 2 and then state 3, unlike BLE's three steps.
        assertEquals(Arrays.asList(2, 3), dart.values("statusChange", "state"));
        assertEquals("CS-Locator", dart.value("getName", "session", 0));
        assertEquals(ADDRESS, dart.value("getAddress", "session", 0));
    }

    @Test
    public void failedConnectIsReported() throws IOException {
        BluetoothDevice device = device(ADDRESS, "CS-Locator");
        // The shadow's socket fails to connect once it is closed.
        device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        dart.value("connect", "session", 0, "id", ADDRESS);
        dart.await("connectionFailed", 1);
        // No "connected" event may follow a connect that failed.
        assertTrue(dart.events("connected").isEmpty());
    }

    @Test
    public void writeSendsTheBytesToTheDevice() throws IOException {
        InputStream sink = shadowOf(connect(dart)).getOutputStreamSink();
        DartSide.waitUntil(() -> dart.value("getState", "session", 0).equals(3));
        assertEquals(true, dart.value("write", "session", 0, "message", "AB\n".getBytes(StandardCharsets.UTF_8)));
        byte[] received = new byte[3];
        // Each read blocks until the plugin's write reaches the sink, so the loop also waits for
        // the bytes.
        for (int i = 0; i < received.length; i++) {
            received[i] = (byte) sink.read();
        }
        assertArrayEquals("AB\n".getBytes(StandardCharsets.UTF_8), received);
        // Exactly three bytes were sent: nothing is appended, such as a second newline.
        assertEquals(0, sink.available());
    }

    @Test
    public void writeWhileNotConnectedSendsNothing() {
        dart.value("write", "session", 0, "message", "AB\n".getBytes(StandardCharsets.UTF_8));
        // The debug message quotes the unsent message with its newline.
        assertTrue(dart.values("debug", "message").contains("Not connected. Message 'AB\n' not sent"));
    }

    @Test
    public void readSendsOneEventALine() throws IOException {
        OutputStream device = shadowOf(connect(dart)).getInputStreamFeeder();
        DartSide.waitUntil(() -> dart.value("getState", "session", 0).equals(3));
        // "AB\n" completes a line and "C" is held; "D\n" then completes "CD\n", giving one event
        // per line, each with the device address.
        send(device, "AB\nC");
        dart.await("read", 1);
        send(device, "D\n");
        dart.await("read", 2);
        assertEquals(Arrays.asList("AB\n", "CD\n"), dart.values("read", "data"));
        assertEquals(ADDRESS, dart.events("read").get(0).get("id"));
    }

    /**
     * Plays the device sending text. Each read of the plugin runs on a thread of its own, and the
     * shadow's pipe refuses bytes while the thread of the last read has ended and the next read has
     * not yet begun.
     */
    private static void send(OutputStream device, String text) throws IOException {
        // Up to 500 tries 10 ms apart: about 5 s, the same as the timeout of DartSide's waits.
        for (int tries = 1; ; tries++) {
            try {
                device.write(text.getBytes(StandardCharsets.US_ASCII));
                device.flush();
                return;
            } catch (IOException readEndDead) {
                if (tries == 500) {
                    throw readEndDead;
                }
                DartSide.pause(10);
            }
        }
    }

    @Test
    public void deviceClosingItsEndIsEndOfStream() throws IOException {
        OutputStream device = shadowOf(connect(dart)).getInputStreamFeeder();
        device.close();
        // The device closing its end yields "endofstream", and the session drops back to state 0.
        dart.await("endofstream", 1);
        assertEquals(0, dart.value("getState", "session", 0));
    }

    @Test
    public void failedReadIsDropped() throws Exception {
        OutputStream device = shadowOf(connect(dart)).getInputStreamFeeder();
        // A pipe whose writing thread has ended fails the next read.
        Thread writer = new Thread(() -> {
            try {
                device.write('x');
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        writer.start();
        writer.join();
        dart.await("dropped", 1);
        // A failed read is expected as "dropped", not as end of stream.
        assertTrue(dart.events("endofstream").isEmpty());
    }

    @Test
    public void stopEndsTheLinkWithoutALossEvent() throws IOException {
        connect(dart);
        DartSide.waitUntil(() -> dart.value("getState", "session", 0).equals(3));
        assertEquals(true, dart.value("stop", "session", 0));
        assertEquals(0, dart.value("getState", "session", 0));
        // Lets any late reader thread report before checking that stop raised neither a loss nor
        // an end-of-stream event.
        DartSide.pause(300);
        DartSide.waitUntil(() -> true);
        assertTrue(dart.events("endofstream").isEmpty());
        assertTrue(dart.events("dropped").isEmpty());
        List<Object> states = dart.values("statusChange", "state");
        // Only the last two states are checked, because earlier ones come from the connect: stop
        // ends on 4 and then 0.
        assertEquals(Arrays.asList(4, 0), states.subList(states.size() - 2, states.size()));
    }

    @Test
    public void startTakesAnIncomingConnection() {
        // start replies 0 and puts the session in state 1, listening.
        assertEquals(0, dart.value("start", "session", 0));
        assertEquals(1, dart.value("getState", "session", 0));
        // The server socket is reached by reflection through the session's accept object, so the
        // test can play an incoming device on it.
        Object accept = DartSide.field(dart.session(0), "mAccept");
        BluetoothServerSocket server = (BluetoothServerSocket) DartSide.field(accept, "mmServerSocket");
        shadowOf(server).deviceConnected(device(ADDRESS, "CS-Caller"));
        Map<String, Object> connected = dart.await("connected", 1);
        assertEquals(ADDRESS, connected.get("id"));
        DartSide.waitUntil(() -> dart.value("getState", "session", 0).equals(3));
    }
}
