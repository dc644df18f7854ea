/*
 * Bridges the Flutter method channel "cscope_bluetooth" to two independent Bluetooth sessions,
 * indexed 0 and 1, each served by either a BLE object or a Classic object picked by the
 * per-session useBle flag. Dart calls arrive in onMethodCall, which reads the "session" argument
 * and hands off to a helper that forwards to whichever object that flag selects. Events travel the
 * other way: session objects call bluetoothEventHappened, which posts them to Dart on the main
 * looper. onAttachedToEngine has to run before debug() or any event, because it builds
 * mMainThreadChannel. Session objects are only built once both a context and an activity are
 * known, and onAttachedToActivity retries only session 0, so session 1 otherwise waits for an
 * "init" call or a mode change.
 */
package com.rensalio.cscope_bluetooth;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rensalio.cscope_bluetooth.ble.CscopeBluetoothBle;
import com.rensalio.cscope_bluetooth.classic.CscopeBluetoothClassic;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

public class CscopeBluetoothPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware, MyListener {
    private static final String LCAT = "CScopeBluetoothPlugin";
    /**
     * Gates only the logcat line; debug() sends every message to Dart whatever this is.
     */
    private static final boolean DBG = true;

    private Context mContext;
    private Activity mActivity;

    /**
     * One slot per session; initBluetooth clears the other mode's slot, so after it creates an
     * object at most one of the two arrays holds an object for that session.
     */
    private CscopeBluetoothBle [] cscopeBluetoothBle = {null, null};
    private CscopeBluetoothClassic [] cscopeBluetoothClassic = {null, null};

    private MainThreadMethodChannel mMainThreadChannel;
    private MethodChannel channel;

    /**
     * Starting modes: session 0 is Classic and session 1 is BLE; getMode reports true as 1 and
     * false as 0.
     */
    private Boolean [] useBle = {false, true};

    /**
     * Wraps a Result so that a reply made on a worker thread is handed to Flutter on the main
     * thread; each call is posted, so the reply lands after the calling method has already
     * returned.
     */
    private static class MainThreadResult implements Result {
        private  Result result;
        private  Handler handler;

        MainThreadResult(Result result) {
            this.result = result;
            // Bound to the main looper whichever thread builds the wrapper, so it can be created
            // off the main thread.
            handler = new Handler(Looper.getMainLooper());
        } // MainThreadResult

        @Override
        public void success(final Object successResult) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    result.success(successResult);
                }
            }); // handler.post
        } // success

        @Override
        public void error(final String errorCode, final String errorMessage, final Object errorDetails) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    result.error(errorCode, errorMessage, errorDetails);
                }
            }); // handler.post
        } // error

        @Override
        public void notImplemented() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    result.notImplemented();
                }
            }); // handler.post
        } // notImplemented
    } // MainThreadResult

    /**
     * Does the same for outgoing calls; no reply callback is passed, so any answer Dart gives is
     * dropped.
     */
    private static class MainThreadMethodChannel {
        private MethodChannel mainThreadChannel;
        private Handler mainThreadHandler;

        MainThreadMethodChannel(MethodChannel mainThreadChannel) {
            this.mainThreadChannel = mainThreadChannel;
            mainThreadHandler = new Handler(Looper.getMainLooper());
        } // MainThreadMethodChannel

        public void invokeMethod(final String methodName, final Object methodArguments) {
            // Posts from one thread run in the order they were made, so events from a session
            // reach Dart in the order they were sent.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainThreadChannel.invokeMethod(methodName, methodArguments);
                }
            }); // mainThreadHandler.post
        } // invoke Method
    } // MainThreadMethodChannel

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Session objects cannot be built until this is set.
        mActivity = binding.getActivity();

        debug("onAttachedToActivity " + mActivity);

        // Session 1 is not retried here.
        initBluetooth(0);
    } // onAttachedToActivity

    @Override
    public void onDetachedFromActivity() {

    } // onDetachedFromActivity

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    } // onDetachedFromActivityForConfigChanges

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // Only objects created after this point receive the new activity, since existing ones are
        // kept as they are.
        mActivity = binding.getActivity();

        debug("onReattachedToActivityForConfigChanges " + mActivity);
    } // onReattachedToActivityForConfigChanges

    @Override
    public void bluetoothEventHappened(String stream, Map<String,Object> results) {
        // May be called from a session's own threads; the stream string becomes the Dart method
        // name.
        mMainThreadChannel.invokeMethod(stream, results);
    } // bluetoothEventHappened

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {

        mContext = flutterPluginBinding.getApplicationContext();

        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "cscope_bluetooth");
        channel.setMethodCallHandler(this);

        // Must exist before initBluetooth, since debug() posts through it.
        mMainThreadChannel = new MainThreadMethodChannel(channel);

        // Both calls create nothing unless an activity is already set.
        initBluetooth(0);
        initBluetooth(1);
     } // onAttachedToEngine

    /**
     * Does nothing if the object for the session's current mode exists or if the context or
     * activity is missing. For example, once setMode(1, 0) flips session 1 to Classic, the Classic
     * slot is empty, so the BLE object is stopped and a Classic object takes its place.
     */
    private void initBluetooth(int session) {
        if (useBle[session]) {
            // If BLE is to be initialized
            if (cscopeBluetoothBle[session] == null && mContext != null && mActivity != null) {
                debug("init BLE activity " + mActivity);

                // The other mode's object is stopped and dropped; its listener registration is no
                // longer reachable from here.
                stopSession(session);
                // Cleared before the BLE object is made, so dispatch can never see both.
                cscopeBluetoothClassic[session] = null;
                cscopeBluetoothBle[session] = new CscopeBluetoothBle(mContext, mActivity, session);
                cscopeBluetoothBle[session].addListener(this);
            }
        } else {
            // If Classic is to be initialized
            if (cscopeBluetoothClassic[session] == null && mContext != null && mActivity != null) {
                debug("init Classic activity " + mActivity);

                stopSession(session);
                cscopeBluetoothClassic[session] = new CscopeBluetoothClassic(mContext, mActivity, session);
                cscopeBluetoothBle[session] = null;
                cscopeBluetoothClassic[session].addListener(this);
            }
        }
    } // initBluetooth

    /**
     * Stops whichever session objects exist for the session, ending their links and discovery.
     */
    private void stopSession(int session) {
        if (cscopeBluetoothBle[session] != null)
            cscopeBluetoothBle[session].stop();
        if (cscopeBluetoothClassic[session] != null)
            cscopeBluetoothClassic[session].stop();
    } // stopSession

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Every case except getPlatformVersion and testListeners casts "session" to int: a missing
        // argument throws NullPointerException on unboxing, and any value other than 0 or 1 throws
        // ArrayIndexOutOfBoundsException.
        switch (call.method) {
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;

            // Note: argument must be called "session" as the plugin uses it to decide on session
            case "init":
                initBluetooth((int) call.argument("session"));
                result.success(true);
                break;

            case "start":
                // Replies 0 whatever start does.
                start((int) call.argument("session"));
                result.success(0);
                break;

            case "testListeners":
                HashMap<String, Object> testArgs = new HashMap<>();
                testArgs.put("testArgument", "testArgument value");
                // Lets Dart check that its incoming-call handler is wired up.
                mMainThreadChannel.invokeMethod("listenerTest", testArgs);
                result.success(true);
                break;

            case "getDemoState":
                result.success(getDemoState((int) call.argument("session")));
                break;

            case "setDemoState":
                int sessionSetDemoState = (int) call.argument("session");
                setDemoState(sessionSetDemoState, (boolean) call.argument("state"));
                // Replies with the value read back, not the one requested.
                result.success(getDemoState(sessionSetDemoState));
                break;

            case "getMode":
                result.success(getMode((int) call.argument("session")));
                break;

            case "setMode":
                int sessionSetMode = (int) call.argument("session");
                setMode(sessionSetMode, (int) call.argument("mode"));
                // setMode's own return is ignored and the mode is read again.
                result.success(getMode(sessionSetMode));
                break;

            case "getState":
                result.success(getState((int) call.argument("session")));
                break;

            case "setState":
                setState((int) call.argument("session"), (int) call.argument("state"));
                result.success(true);
                break;

            case "startDiscovery":
                result.success(startDiscovery((int) call.argument("session")));
                break;

            case "getName":
                result.success(getName((int) call.argument("session")));
                break;

            case "getAddress":
                result.success(getAddress((int) call.argument("session")));
                break;

            case "connect":
                connectDevice((int) call.argument("session"), call.argument("id"));
                result.success(true);
                break;

            case "pairDevice":
                // Pairing waits for bond broadcasts that arrive on the main thread, so it runs off
                // it and replies through the main looper.
                final int sessionPair = (int) call.argument("session");
                final String pin = call.argument("pin");
                // Wrapped before the thread starts, because the reply will come from that thread.
                final Result pairResult = new MainThreadResult(result);
                // A new thread is started for each pairing call.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        pairResult.success(pairDevice(sessionPair, pin));
                    }
                }).start();
                break;

            case "forgetDevice":
                result.success(forgetDevice((int) call.argument("session")));
                break;

            case "write":
                // The message argument is read as a byte array.
                write((int) call.argument("session"), call.argument("message"));
                result.success(true);
                break;

            case "stopDiscovery":
                stopDiscovery((int) call.argument("session"));
                result.success(true);
                break;

            case "stop":
                stop((int) call.argument("session"));
                result.success(true);
                break;

            default:
                // Any unknown method name gets a not-implemented reply.
                result.notImplemented();
                break;
        } // switch
    } // onMethodCall

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // After this, calls from Dart no longer reach this instance, and no session keeps a link.
        channel.setMethodCallHandler(null);
        stopSession(0);
        stopSession(1);
    } // onDetachedFromEngine

    /**
     * Like every per-session helper below, picks the object by useBle[session] and calls it
     * directly, so the object for the current mode must already exist.
     */
    public void setDemoState(int session, boolean state) {
        if (useBle[session])
            cscopeBluetoothBle[session].setDemoState(state);
        else
            cscopeBluetoothClassic[session].setDemoState(state);
    } // setDemoState

    public boolean getDemoState(int session) {
        if (useBle[session])
            return cscopeBluetoothBle[session].getDemoState();
        else
            return cscopeBluetoothClassic[session].getDemoState();
    } // getDemoState

    /**
     * Any mode other than 1 means Classic: setMode(0, 2) leaves session 0 on Classic and returns
     * 0. initBluetooth runs only when the flag actually changes; if the context or activity is
     * missing, the flag still flips but no new object is made.
     */
    public int setMode(int session, int mode) {
        if (mode == 1) {
            if (!useBle[session]) {
                // if the mode has just changed from classic to BLE
                useBle[session] = true;

                initBluetooth(session);
            }
        } else {
            if (useBle[session]) {
                // if the mode has just changed from BLE to classic
                useBle[session] = false;

                initBluetooth(session);
            }
        }

        return getMode(session);
    } // setMode

    public int getMode(int session) {
        return useBle[session] ? 1 : 0;
    } // getMode

    public int getState(int session) {
         if (useBle[session])
            return cscopeBluetoothBle[session].getState();
        else
            return cscopeBluetoothClassic[session].getState();
    } // getState

    public void setState(int session, int state) {
        if (useBle[session])
            cscopeBluetoothBle[session].setState(state);
        else
            cscopeBluetoothClassic[session].setState(state);
    } // setState

    private Boolean startDiscovery(int session) {
        if (useBle[session])
            return cscopeBluetoothBle[session].startDiscovery();
        else
            return cscopeBluetoothClassic[session].startDiscovery();
    } // startDiscovery

    public String getName(int session) {
        if (useBle[session])
            return cscopeBluetoothBle[session].getName();
        else
            return cscopeBluetoothClassic[session].getName();
    } // getName

    public String getAddress(int session) {
        if (useBle[session])
            return cscopeBluetoothBle[session].getAddress();
        else
            return cscopeBluetoothClassic[session].getAddress();
    } // getAddress

    public void connectDevice(int session, String id) {
        if (useBle[session])
            cscopeBluetoothBle[session].connectDevice(id);
        else
            cscopeBluetoothClassic[session].connectDevice(id);
    } // connectDevice

    /**
     * Stops the link but leaves the object in its slot, so start() can use it again; stopSession()
     * is the one that stops both modes' objects.
     */
    public void stop(int session) {
        if (useBle[session])
            cscopeBluetoothBle[session].stop();
        else
            cscopeBluetoothClassic[session].stop();
    } // stop

    private void start(int session) {
        if (useBle[session])
            cscopeBluetoothBle[session].start();
        else
            cscopeBluetoothClassic[session].start();
    } // start

    /**
     * Called from initBluetooth and onAttachedToActivity, so both need mMainThreadChannel to be
     * set.
     */
    public void debug(String message) {
        if (DBG) Log.d(LCAT, message);

        HashMap<String, Object> debugArgs = new HashMap<>();
        debugArgs.put("message", message);

        mMainThreadChannel.invokeMethod("debug", debugArgs);
    } // debug

    public void stopDiscovery(int session) {
        if (useBle[session])
            cscopeBluetoothBle[session].stopDiscovery();
        else
            cscopeBluetoothClassic[session].stopDiscovery(false);
    } // stopDiscovery

    public void write(int session, byte [] message) {
        if (useBle[session])
            cscopeBluetoothBle[session].write(message);
        else
            cscopeBluetoothClassic[session].write(message);
    } // write

    public Boolean forgetDevice(int session) {
        if (useBle[session])
            return cscopeBluetoothBle[session].forgetDevice();
        else
            return cscopeBluetoothClassic[session].forgetDevice();
    } // forgetDevice

    /**
     * Runs on the worker thread started in onMethodCall, not on the main thread.
     */
    public Boolean pairDevice(int session, String pin) {
        if (useBle[session])
            return cscopeBluetoothBle[session].pairDevice(pin);
        else
            return cscopeBluetoothClassic[session].pairDevice(pin);
    } // pairDevice



} // CscopeBluetoothPlugin
