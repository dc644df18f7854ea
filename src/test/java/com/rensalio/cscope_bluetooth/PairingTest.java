/*
 * Covers bonding on the classic session 0, after setUp has connected it through
 * ClassicTest.connect and reset the device to unbonded. pairEndingIn sends pairDevice without
 * waiting, then bondChanges plays the device: it waits until the plugin has asked for the bond and
 * broadcasts the final bond state, optionally after a delay. The tests then check the reply, the
 * PIN passed to the device, and that setDevice and forgetDevice act on the right device.
 */
package com.rensalio.cscope_bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;

import com.rensalio.cscope_bluetooth.classic.CscopeBluetoothClassic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

/** Bonding on the classic session 0, the device played with Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private DartSide dart;
    private BluetoothDevice device;

    @Before
    public void setUp() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        dart = new DartSide();
        ClassicTest.connect(dart);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ClassicTest.ADDRESS);
        // Starts every test unbonded, and makes the shadow's createBond succeed.
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(device).setCreatedBond(true);
    }

    /** Waits until the plugin has asked for the bond, then plays the device's answer, reported that much later. */
    private void bondChanges(int from, int to, long reportedAfterMillis) {
        // The shadow device turning BOND_BONDED is taken as the sign that the plugin has asked for
        // the bond; only then is the answer played.
        DartSide.waitUntil(() -> device.getBondState() == BluetoothDevice.BOND_BONDED);
        DartSide.pause(reportedAfterMillis);
        // The shadow state is set before the broadcast, so a plugin that rereads getBondState on
        // the broadcast sees the same value as the extra.
        shadowOf(device).setBondState(to);
        dart.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, from)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, to));
    }

    private Object pairEndingIn(int bondState, long reportedAfterMillis) {
        // send, not call, because the reply only comes once the bond report has been played below.
        DartSide.Reply reply = dart.send("pairDevice", "session", 0, "pin", "1234");
        bondChanges(BluetoothDevice.BOND_BONDING, bondState, reportedAfterMillis);
        DartSide.waitUntil(() -> reply.done);
        return reply.value;
    }

    @Test
    public void pairDeviceRepliesTrueOnceBonded() {
        assertEquals(true, pairEndingIn(BluetoothDevice.BOND_BONDED, 0));
        // The PIN from the call is what reached the shadow device.
        assertArrayEquals("1234".getBytes(StandardCharsets.UTF_8), shadowOf(device).getPin());
    }

    @Test
    public void pairDeviceWaitsForTheReportOfABondedDevice() {
        // The pairing loop looks at the device once a second; the report comes after that look.
        assertEquals(true, pairEndingIn(BluetoothDevice.BOND_BONDED, 1500));
    }

    @Test
    public void pairDeviceRepliesFalseWhenCancelled() {
        // Ending in BOND_NONE, as when pairing is cancelled, gives a reply of false.
        assertEquals(false, pairEndingIn(BluetoothDevice.BOND_NONE, 0));
    }

    @Test
    public void setDevicePairsTheFoundDeviceAtThatPosition() throws Exception {
        dart.value("startDiscovery", "session", 0);
        BluetoothDevice found = ClassicTest.device("00:00:00:00:00:07", "CS-Seven");
        ClassicTest.broadcast(dart, BluetoothDevice.ACTION_FOUND, found);
        int index = (int) dart.await("found", 1).get("index");
        shadowOf(found).setCreatedBond(true);
        // Points bondChanges at the found device instead of the connected one.
        device = found;

        CscopeBluetoothClassic classic = (CscopeBluetoothClassic) dart.session(0);
        // setDevice blocks until the bond is reported, so it runs on another thread while this one
        // plays the broadcast.
        CompletableFuture<Boolean> set = CompletableFuture.supplyAsync(() -> classic.setDevice(index, "0000"));
        bondChanges(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED, 0);
        DartSide.waitUntil(set::isDone);
        assertTrue(set.get());
        // After setDevice the session works on the found device.
        assertEquals("00:00:00:00:00:07", dart.value("getAddress", "session", 0));

        // The session still listens after setDevice.
        assertEquals(0, dart.value("start", "session", 0));
        BluetoothServerSocket server = (BluetoothServerSocket) DartSide.field(DartSide.field(classic, "mAccept"), "mmServerSocket");
        shadowOf(server).deviceConnected(found);
        // The second "connected": the first came from the connect in setUp.
        dart.await("connected", 2);
    }

    @Test
    public void forgetDeviceRemovesTheBondOfTheCurrentDevice() {
        // A fresh plugin whose session 0 has connected to no device, so there is no current device
        // to forget.
        DartSide other = new DartSide();
        assertEquals(false, other.value("forgetDevice", "session", 0));

        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        assertEquals(true, dart.value("forgetDevice", "session", 0));
        // forgetDevice replied true and the shadow device is no longer bonded.
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
    }
}
