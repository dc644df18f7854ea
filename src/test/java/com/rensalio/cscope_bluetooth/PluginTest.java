/*
 * Drives the plugin the way Dart would, through DartSide, which sends method calls over the stub
 * messenger and collects what the plugin sends back. Each test checks one part of the channel
 * protocol: the version reply, building a session object for each mode, stopping the old link on a
 * mode switch, demo and state flags, calls the plugin makes to Dart, debug mirroring, and unknown
 * or post-detach calls. Robolectric supplies the Android Bluetooth adapter that the plugin reads.
 */
package com.rensalio.cscope_bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.rensalio.cscope_bluetooth.classic.CscopeBluetoothClassic;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own DartSide and
     * starts from fresh sessions.
     */
    private final DartSide dart = new DartSide();

    @Test
    public void getPlatformVersionRepliesTheRelease() {
        assertEquals("Android 15", dart.value("getPlatformVersion"));
    }

    @Test
    public void initAndSetModeBuildTheSessionForTheMode() {
        assertEquals(true, dart.value("init", "session", 1));
        assertEquals(1, dart.value("getMode", "session", 1));
        // Session 1 answers through the BLE object that init built.
        assertEquals(0, dart.value("getState", "session", 1));

        // setMode replies with the mode now in effect, here moving session 0 from classic to BLE.
        assertEquals(1, dart.value("setMode", "session", 0, "mode", 1));
        assertEquals(1, dart.value("getMode", "session", 0));
        assertEquals(true, dart.value("setDemoState", "session", 0, "state", true));
        assertEquals(0, dart.value("setMode", "session", 0, "mode", 0));
        // Back in classic mode the session is a new object, without the BLE object's demo flag.
        assertEquals(false, dart.value("getDemoState", "session", 0));
    }

    @Test
    public void setModeStopsTheLinkOfTheOldMode() throws Exception {
        // The shadow adapter must be enabled before ClassicTest.connect can bring the classic link
        // up.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ClassicTest.connect(dart);
        DartSide.waitUntil(() -> dart.value("getState", "session", 0).equals(3));
        // The classic object is captured before setMode, because afterwards session 0 is a
        // different object; its state 0 shows the switch stopped its link.
        CscopeBluetoothClassic classic = (CscopeBluetoothClassic) dart.session(0);
        assertEquals(1, dart.value("setMode", "session", 0, "mode", 1));
        assertEquals(0, classic.getState());
    }

    @Test
    public void setDemoStateIsReadBack() {
        assertEquals(true, dart.value("setDemoState", "session", 0, "state", true));
        assertEquals(true, dart.value("getDemoState", "session", 0));
    }

    @Test
    public void setStateSendsOneStatusChange() {
        // Setting an unchanged state a second time still replies true, but only one statusChange
        // reaches Dart, and its session comes as the string "0".
        assertEquals(true, dart.value("setState", "session", 0, "state", 2));
        assertEquals(true, dart.value("setState", "session", 0, "state", 2));
        Map<String, Object> change = dart.await("statusChange", 1);
        assertEquals(2, change.get("state"));
        assertEquals("0", change.get("session"));
        assertEquals(2, dart.value("getState", "session", 0));
        assertEquals(1, dart.events("statusChange").size());
    }

    @Test
    public void testListenersReachesDart() {
        assertEquals(true, dart.value("testListeners"));
        assertEquals("testArgument value", dart.await("listenerTest", 1).get("testArgument"));
    }

    @Test
    public void pluginAndSessionsMirrorDebugLines() {
        dart.value("stop", "session", 0);
        // Debug lines from a session and from the plugin both reach Dart: the stop line is waited
        // for first, then the line logged on activity attachment is looked for.
        DartSide.waitUntil(() -> dart.values("debug", "message").contains("stop bluetooth link"));
        assertTrue(dart.values("debug", "message").stream()
                .anyMatch(message -> ((String) message).startsWith("onAttachedToActivity")));
    }

    @Test
    public void unknownMethodIsNotImplementedAndDetachedPluginGetsNoCalls() {
        assertTrue(dart.call("noSuchMethod", "session", 0).notImplemented);

        dart.plugin.onDetachedFromEngine(dart.binding);
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("session", 0);
        // False means the channel no longer has a handler, so detaching removed it.
        assertFalse(dart.messenger.call(DartSide.CHANNEL, new MethodCall("getMode", arguments), new DartSide.Reply()));
    }
}
