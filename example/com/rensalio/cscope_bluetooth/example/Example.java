/*
 * Runs CscopeBluetoothPlugin from the console. main hands the single test method to JUnitCore so
 * that RobolectricTestRunner provides the Android environment before host runs. host attaches the
 * plugin to a messenger whose handler prints every call coming back from the plugin. It then turns
 * each input line into a MethodCall through value and prints the outcome through Reply. The main
 * looper is idled after attaching and after every call, because that is where posted replies and
 * callbacks wait.
 */
package com.rensalio.cscope_bluetooth.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.rensalio.cscope_bluetooth.CscopeBluetoothPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the engine's part, and no more: starts CscopeBluetoothPlugin as Flutter does, under
 * Robolectric as the Android host, then passes the method calls read from standard input, one a
 * line as "method key=value ...", through the channel. It prints each reply and each call that the
 * plugin makes back to Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Calls are routed by this name; when nothing is registered under it, messenger.call returns
     * false and the loop prints "no handler".
     */
    private static final String CHANNEL = "cscope_bluetooth";

    public static void main(String[] args) {
        // Running through JUnitCore rather than calling host directly lets RobolectricTestRunner
        // build the shadowed Android runtime first; any failure's trace goes to standard error and
        // turns into exit code 1.
        org.junit.runner.Result run = new JUnitCore().run(Example.class);
        run.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void host() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every call the plugin sends toward Dart lands in this handler and is printed with a "<-"
        // prefix, whatever channel it uses.
        BinaryMessenger messenger = new BinaryMessenger(
                (channel, call) -> System.out.println("<- " + call.method + " " + call.arguments));
        CscopeBluetoothPlugin plugin = new CscopeBluetoothPlugin();
        // Attaching to the engine comes first, so the binding's context and messenger are in place
        // before the activity is handed over.
        plugin.onAttachedToEngine(new FlutterPluginBinding(activity.getApplicationContext(), messenger));
        plugin.onAttachedToActivity(() -> activity);
        // Runs whatever the attach steps posted to the main looper, so it has happened before the
        // first input line is read.
        shadowOf(Looper.getMainLooper()).idle();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // A blank or all-space line trims to "" and splits to [""], so words[0] is empty and
            // the line is skipped instead of being sent as a call with no name.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Map<String, Object> arguments = new HashMap<>();
            for (int i = 1; i < words.length; i++) {
                // The limit of 2 keeps later '=' signs in the value: "name=a=b" gives key "name"
                // and value "a=b"; a word with no '=' maps to "".
                String[] pair = words[i].split("=", 2);
                arguments.put(pair[0], value(pair[0], pair.length > 1 ? pair[1] : ""));
            }
            System.out.println("-> " + words[0] + " " + arguments);
            if (!messenger.call(CHANNEL, new MethodCall(words[0], arguments), new Reply())) {
                System.out.println("no handler for " + words[0]);
            }
            // Idling after each call lets replies and plugin callbacks posted to the main looper
            // print before the next line is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Converts one argument by key and text: "message" is always UTF-8 bytes, even "message=12";
     * "-12" becomes Integer -12; "true" or "false" become Boolean; anything else stays a String. A
     * digit string outside int range makes parseInt throw NumberFormatException, which ends the
     * run as a test failure.
     */
    private static Object value(String key, String text) {
        if (key.equals("message")) {
            return text.getBytes(StandardCharsets.UTF_8);
        }
        if (text.matches("-?\\d+")) {
            return Integer.parseInt(text);
        }
        if (text.equals("true") || text.equals("false")) {
            return Boolean.parseBoolean(text);
        }
        return text;
    }

    /**
     * Prints whichever of the three outcomes the plugin reports for a call.
     */
    private static class Reply implements MethodChannel.Result {
        @Override
        public void success(Object result) {
            System.out.println("reply " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            System.out.println("error " + errorCode + " " + errorMessage + " " + errorDetails);
        }

        @Override
        public void notImplemented() {
            System.out.println("not implemented");
        }
    }
}
