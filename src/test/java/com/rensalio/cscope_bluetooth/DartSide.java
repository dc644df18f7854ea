package com.rensalio.cscope_bluetooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the engine and Dart for the tests: starts the plugin as the example does, passes calls in
 * through the channel, and keeps every call that the plugin makes back to Dart.
 */
class DartSide {
    static final String CHANNEL = "cscope_bluetooth";
    private static final long TIMEOUT_MS = 5000;

    final List<MethodCall> received = new CopyOnWriteArrayList<>();
    final BinaryMessenger messenger = new BinaryMessenger((channel, call) -> received.add(call));
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final CscopeBluetoothPlugin plugin = new CscopeBluetoothPlugin();
    final FlutterPluginBinding binding = new FlutterPluginBinding(activity.getApplicationContext(), messenger);

    DartSide() {
        plugin.onAttachedToEngine(binding);
        plugin.onAttachedToActivity(() -> activity);
    }

    /** Calls the method with "key", value pairs as its arguments, without waiting for the reply. */
    Reply send(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        assertTrue("no handler for " + method, messenger.call(CHANNEL, new MethodCall(method, arguments), reply));
        return reply;
    }

    /** Calls the method as send does and waits for the reply. */
    Reply call(String method, Object... keysAndValues) {
        Reply reply = send(method, keysAndValues);
        waitUntil(() -> reply.done);
        return reply;
    }

    Object value(String method, Object... keysAndValues) {
        return call(method, keysAndValues).value;
    }

    /** The arguments of each call of this method made to Dart so far. */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> events(String method) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (MethodCall call : received) {
            if (call.method.equals(method)) {
                found.add((Map<String, Object>) call.arguments);
            }
        }
        return found;
    }

    /** The values under key of each call of this method made to Dart so far. */
    List<Object> values(String method, String key) {
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> arguments : events(method)) {
            found.add(arguments.get(key));
        }
        return found;
    }

    /** Waits for the count-th call of this method to Dart and returns its arguments. */
    Map<String, Object> await(String method, int count) {
        waitUntil(() -> events(method).size() >= count);
        return events(method).get(count - 1);
    }

    /** Runs the main looper, where the plugin's calls to Dart and its late replies are posted, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            pause(10);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The session object that the plugin built for this session in its current mode. */
    Object session(int session) {
        Object[] slots = (Object[]) field(plugin, plugin.getMode(session) == 1 ? "cscopeBluetoothBle" : "cscopeBluetoothClassic");
        return slots[session];
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static class Reply implements MethodChannel.Result {
        volatile boolean done;
        volatile boolean notImplemented;
        volatile Object value;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            value = errorCode;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }
    }
}
