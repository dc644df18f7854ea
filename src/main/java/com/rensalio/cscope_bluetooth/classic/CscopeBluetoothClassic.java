/*
 * Runs one classic Bluetooth RFCOMM link for an Android activity: discovery, pairing, outgoing
 * connection, incoming listening and line-based reading. Each step is reported as a named event
 * with a parameter map to every registered MyListener. startDiscovery registers btReceiver, which
 * fills mDevicesFound; setDevice picks an entry by index and pairs it through pairDevice, which
 * waits on mReceiver. connectDevice and connect build a ConnectThread that opens the socket under
 * a timeout, while start runs an AcceptThread that waits for a remote device; both hand the socket
 * to connected, which starts a ConnectedThread to read lines and serve writes. mBluetoothState is
 * shared by the caller, the receivers and the worker threads, and each change of it fires
 * statusChange; fireEvent stamps every event with the session number.
 */
package com.rensalio.cscope_bluetooth.classic;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.rensalio.cscope_bluetooth.MyListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * Holds the whole state of one link. The synchronized methods (start, connected) lock this
 * instance, while writeBytes locks the class object, so the two kinds of lock do not exclude each
 * other.
 */
public class CscopeBluetoothClassic {
    // Name for the SDP record when creating server socket
    private static final String SDP_RECORD_NAME = "CScopeBluetoothLink";
    // Default UUID used for RFCOMM connections
    private static final UUID MY_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Member fields
    private int mBluetoothState = 0;
    /**
     * Service UUID for the RFCOMM socket. It is set to the default in the constructor and cleared
     * by setDevice and connectDevice. ConnectThread refills it for outgoing links and start
     * refills it for listening, because AcceptThread cannot open a server socket without one.
     */
    private UUID mUuid;
    /**
     * Only stored and returned by setDemoState and getDemoState; no other shown code reads it.
     */
    private boolean isDemo = false;
    private BluetoothAdapter mAdapter;
    /**
     * Set to this by connectDevice, connect, start, connected and startDiscovery, and null until
     * one of them runs. btReceiver reports found devices and the end of discovery only when it is
     * set, and AcceptThread and flushBuffer read the link state through it.
     */
    private CscopeBluetoothClassic mBluetoothLink;
    /**
     * Devices seen by the current discovery, in the order found; the position of an entry is the
     * index that setDevice takes. It is cleared at each startDiscovery, and the receivers cast
     * every element to BluetoothDevice.
     */
    private Vector<Object> mDevicesFound;
    private Context mContext;
    private Activity mActivity;
    private ConnectThread mConnect; // Used when connecting to remote device
    private ConnectedThread mConnected; // Used when connected to remote device
    private AcceptThread mAccept; // Listening for a remote connection
    /**
     * The selected remote device. setDevice and connectDevice set it; connect, pairDevice,
     * forgetDevice and flushBuffer read it. connected does not change it, so a link accepted by
     * AcceptThread leaves it as it was.
     */
    private BluetoothDevice mDevice;
    /**
     * Works as three states. true means the next discovery-finished broadcast restarts discovery,
     * false means it does not, and null is what btReceiver leaves after every finish so the
     * following finish ends normally.
     */
    private Boolean restartDiscoOnFinish = false;
    /**
     * Written by mReceiver when the bond state changes and polled once a second by the wait loop
     * in pairDevice, which resets it to BOND_NONE before each pairing.
     */
    private int mPairingState = 0;
    /**
     * Passed to every event as a string by fireEvent, so listeners can tell instances apart.
     */
    private int session;
    private final List<MyListener> listeners = new ArrayList<>();

    /**
     * startDiscovery resets it to DISCOVERY_NOT_RUN; no other value is assigned to it in this
     * class.
     */
    public int discoveryState = DISCOVERY_NOT_RUN;

    // constants that indicate the current connection state
    public static final int BT_NO_STATE = 0;                            //inactive
    public static final int BT_LISTENING = 1;        // listening for incoming connections
    public static final int BT_CONNECTING = 2;       // initiating an outgoing connection
    public static final int BT_CONNECTED = 3;        // connected to a remote device
    public static final int BT_STOPPING = 4;         // shutting down

    // constants that indicate the pairing state
    public static final int BOND_NONE = 0;
    /**
     * Plugin values, not the BluetoothDevice BOND_ constants (10, 11, 12). mReceiver sets
     * BOND_MADE when the device reaches BOND_BONDED.
     */
    public static final int BOND_MADE = 1;
    /**
     * Set by mReceiver only when the bond falls from BOND_BONDING back to BOND_NONE; this ends the
     * wait in pairDevice with false.
     */
    public static final int BOND_CANCELLED = 2;

    /**
     * The only discovery state defined; it is held in discoveryState and kept apart from the
     * connection states, even though its number equals BT_CONNECTED.
     */
    public static final int DISCOVERY_NOT_RUN = 3;

    // Log tag
    private static final String LCAT = "CScopeBluetoothPlugin";

    // Timeout waiting for connection to device
    private static final int CONNECTION_TIMEOUT = 10000;
    // Timeout waiting for response to data read request
    private static final int READ_TIMEOUT = 90000;
    /**
     * While true, every debug call both logs and fires a "debug" event, so listeners receive one
     * event per log line.
     */
    private static final boolean DBG = true;
    /**
     * writeBytes sleeps this long after each byte, so a 20-byte message takes about 20 × 50 = 1000
     * ms to send.
     */
    private static final int DELAY_BETWEEN_BYTES = 50;  // milliseconds

    /** Return the state of the Bluetooth connection. */
    public int getState() {
        return mBluetoothState;
    }

    /**
     * Sends a message only when the link is BT_CONNECTED. Otherwise the message is logged and
     * dropped, and the caller gets no error back.
     */
    public void write(byte[] message) {
        debug("Bluetooth link write " + new String(message, StandardCharsets.UTF_8));
        debug("Checking Bluetooth state is BT_CONNECTED(3) " + this.getState());
        if (this.getState() != BT_CONNECTED)
        {
            debug("Not connected. Message '" + new String(message, StandardCharsets.UTF_8) + "' not sent");
        }
        else {
            debug("Check length of message " + message.length);
            // An empty array is ignored, so writeBytes is never called with nothing to send.
            if (message.length > 0) {
                // writeBytes runs on the calling thread and sends the copy one byte at a time.
                this.writeBytes(Arrays.copyOf(message, message.length));
            }
        }
    }

    // This class listens for bond state and name change broadcasts while pairing
    private final BroadcastReceiver mReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            Log.i(LCAT, "pairing event " + intent.toString() + " " + context.toString());
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
            {
                // A missing extra reads as 0, which matches none of the BluetoothDevice bond
                // constants, so such a broadcast changes nothing.
                final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
                int prevbondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, 0);
                Log.i(LCAT, "Bond changed from " + prevbondState + " to "
                        + bondState + " BOND_NONE 10 "
                        + "BOND_BONDING 11 BOND_BONDED 12");
                if (bondState == BluetoothDevice.BOND_BONDED)
                {
                    mPairingState = BOND_MADE;
                }
                // Only a fall from BONDING to NONE counts as a cancel; NONE reached from any other
                // previous state is ignored.
                if ((bondState == BluetoothDevice.BOND_NONE)
                        && (prevbondState == BluetoothDevice.BOND_BONDING))
                {
                    mPairingState = BOND_CANCELLED;
                }
            }
            // This path fires "name changed" with a space, while btReceiver fires "nameChanged",
            // so listeners see two different event names.
            if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)){
                String newName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("newName", newName);
                params.put("errorMessage", "Name changed");
                fireEvent("name changed", params);
                for (int i = 0; i < mDevicesFound.size(); i++)
                {
                    String addr = ((BluetoothDevice) mDevicesFound.elementAt(i)).getAddress();
                    // An exception on any entry, such as a null device in the intent, is
                    // swallowed, and the scan goes on to the next entry.
                    try {
                        if (addr.equals(dev.getAddress())) {
                            // Replace the stored device with the updated one
                            mDevicesFound.setElementAt(dev, i);
                            // Stops at the first entry with a matching address, so only that entry
                            // is replaced.
                            return;
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        };
    };

    // This class listens for discovery broadcasts
    private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            debug("Received broadcast " + context + ", " + intent);
            final String action = intent.getAction();

            // A class change only replaces the stored device with the fresh one from the intent;
            // no event is fired.
            if (BluetoothDevice.ACTION_CLASS_CHANGED.equals(action)) {
                debug("ACTION_CLASS_CHANGED");
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                for (int i = 0; i < mDevicesFound.size(); i++) {
                    if (((BluetoothDevice) mDevicesFound.elementAt(i)).getAddress().equals(dev.getAddress()))
                    {
                        mDevicesFound.setElementAt(dev, i);
                        break;
                     }
                }
            }

            if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                debug("ACTION_NAME_CHANGED");
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // -1 means the device is not in the list; the nameChanged event is then skipped.
                int devIdx = -1;
                for (int i = 0; i < mDevicesFound.size(); i++)
                {
                    if (((BluetoothDevice) mDevicesFound.elementAt(i)).getAddress().equals(dev.getAddress()))
                    {
                        mDevicesFound.setElementAt(dev, i);
                        devIdx = i;
                        break;
                    }
                }
                if ((dev != null) && (devIdx != -1))
                {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("name", dev.getName());
                    params.put("address", dev.getAddress());
                    params.put("index", devIdx);
                    params.put("errorMessage", "Name changed " + dev);
                    fireEvent("nameChanged", params);
                }
            }
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                debug("ACTION_FOUND");
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    debug("Found and device is not null");
                    // Devices that report no name are neither stored nor reported, so setDevice
                    // can never select them.
                    if (device.getName() != null) {
                        debug("Found and name is not null");
                        // A live link keeps its state while discovery runs.
                        if (getState() != BT_CONNECTED) {
                            CscopeBluetoothClassic.this.setState(CscopeBluetoothClassic.BT_NO_STATE);
                        }
                        // startDiscovery sets mBluetoothLink before it registers this receiver, so
                        // this check passes for any discovery that startDiscovery began.
                        if (mBluetoothLink != null) {
                            debug("found event " + device.getAddress() + " "
                                    + device.getName());
                            // The list is not checked for duplicates, so a device reported twice
                            // gets two entries, each with its own index.
                            mDevicesFound.add(device);
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("name", device.getName());
                            params.put("id", device.getAddress());
                            // The index is the zero-based position in the list, the one that
                            // setDevice and nameChanged use.
                            params.put("index", mDevicesFound.size() - 1);
                            // The type extra is the BluetoothDevice type constant (classic, LE,
                            // dual or unknown).
                            params.put("type", device.getType());
                            params.put("errorMessage", "Device found " + device);
                            fireEvent("found", params);
                        }
                    }
               }
            }
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                debug("Discovery finished");
                // As with ACTION_FOUND, an open link keeps BT_CONNECTED when discovery ends.
                if (getState() != BT_CONNECTED) {
                    CscopeBluetoothClassic.this.setState(CscopeBluetoothClassic.BT_NO_STATE);
                }
                // A restart request comes from stopDiscovery(true) cancelling a running discovery.
                // startDiscovery is called again: it clears the list, registers the receiver again
                // and starts discovery through stopDiscovery(true), which sets
                // restartDiscoOnFinish to false. The next line then sets it to null. No
                // discoveryFinished event is fired and the receiver stays registered.
                if ((restartDiscoOnFinish != null) && restartDiscoOnFinish)
                {
                    debug("Discovery finished - restart discovery");
                    startDiscovery();
                    restartDiscoOnFinish = null;
                    return;
                }
                // Reset after each finish, so the next finish does not restart unless
                // stopDiscovery asks again.
                restartDiscoOnFinish = null;
                if (mBluetoothLink != null) {
                    debug("discoveryFinished event being sent");
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("errorMessage", "Discovery finished");
                    fireEvent("discoveryFinished", params);
                }
                if (mActivity != null) {
                    debug("Discovery finished unregister receiver");
                    try {
                        // Unregistering removes all four filters registered for this receiver. A
                        // second finish with the receiver already gone throws, and the throw is
                        // caught below.
                        mActivity.unregisterReceiver(this);
                    } catch(Exception e) {
                        debug("Oops already unregistered");
                    }
                }
            }
        }
    };

    /**
     * Set the state of the connection
     *
     * Possible values are:
     * <ul>
     * <li>{@link #BT_NO_STATE}</li>
     * <li>{@link #BT_LISTENING}</li>
     * <li>{@link #BT_CONNECTING}</li>
     * <li>{@link #BT_CONNECTED}</li>
     * <li>{@link #BT_STOPPING}</li>
     * </ul>
     *
     * @param state
     *            An integer defining the current state
     */
    public void setState(int state) {
        // Fires statusChange only on a real change, and before the field is updated, so a listener
        // calling getState during the event still sees the old state. Example: the ConnectThread
        // constructor sets BT_CONNECTING first, so the later setState(BT_CONNECTING) in connect
        // fires nothing.
        if (state != mBluetoothState) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("state", state);
            fireEvent("statusChange", params);
        }
        mBluetoothState = state;
    }

    // Constructor. Setup stuff, but don't start up yet
    public CscopeBluetoothClassic(Context context, Activity act,
            int session) {
            // Looks up no adapter and starts no thread. Every worker reference starts null and the
            // UUID starts at the default; startDiscovery, connectDevice or start must run before
            // the link does anything.
            debug("mDevice null");
            mContext = context;
            mActivity = act;
            mUuid = MY_UUID_SECURE;
            mBluetoothLink = null;
            mDevicesFound = new Vector<>();
            mDevice = null;
            debug("constructor mDevice null");
            mConnect = null;
            mConnected = null;
            mAccept = null;
            mAdapter = null;
            this.session = session;
    }

    /**
     * Get a device from the default adapter by its address.
     *
     * @param id    The address of the remote device
     *
     * @return  The device, or null if it cannot be obtained
     */
    public BluetoothDevice getRemoteDevice(String id) {
        // Both a missing default adapter and an address the adapter rejects end up in the catch,
        // so the caller only ever sees a device or null.
        try {
            return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(id);
        } catch (Exception e) {
            debug("get remote device " + e.getMessage());
            return null;
        }
    }

    /**
     * Set the device to use.
     *
     * The selection of a device from the list returned by a discovery is made by
     * putting its index in the list as the parameter to this method.
     *
     * @param deviceIndex   The device index in the Vector
     * @param pin   The code to use in pairing
     *
     * @return  Boolean true if paired and device set
     */
    public boolean setDevice(int deviceIndex, String pin) {
        // Selects an entry of the last discovery by index and pairs it if it is not already
        // bonded. It blocks until pairing succeeds or fails.
        debug("setDevice " + deviceIndex);
        if (mDevicesFound == null) {
            debug("No device list to choose from. Cannot set device");
            return false;
        }
        // Only a null entry returns false here; elementAt throws for an index outside the list.
        if (mDevicesFound.elementAt(deviceIndex) == null) {
            debug("No device at selected slot. Cannot set device");
            return false;
        }
        mDevice = (BluetoothDevice) mDevicesFound.elementAt(deviceIndex);
        // The UUID is cleared so that ConnectThread or start chooses one for this device later.
        mUuid = null;
        // A device that is already bonded skips pairing, and the pin is then not used.
        if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED)
        {
            // pairDevice sleeps in a loop until mReceiver reports. The receiver is registered
            // without a handler, so its callbacks run on the main thread, which therefore must not
            // be the thread waiting here.
            boolean resp = pairDevice(pin);
            if (!resp) {
                debug("Cannot pair device");
                return false;
            }
        }
        debug("device set to " + deviceIndex);
        return true;
    }

    /**
     * Forget the remembered device.
     *
     * @return  boolean true if forgot the device.
     */
    public boolean forgetDevice() {
        // Calls removeBond on mDevice through reflection. With no device set, the null call throws
        // inside the try, so false comes back. A true result means only that the call was made,
        // because its boolean return value is not read.
        BluetoothDevice dev = mDevice;
        try {
            dev.getClass().getMethod("removeBond", (Class[]) null).invoke(dev, (Object[]) null);
            return true;
        } catch (Exception e) {
            debug("forget device " + e.getMessage());
            return false;
        }
    }

    /**
     * Pair the locator.
     *
     * @param pin   The pin code to set before pairing
     *
     * @return  boolean true if paired
     */
    public boolean pairDevice(String pin) {
        // Pairs mDevice and blocks until the bond completes, is cancelled or leaves BONDING. It
        // polls once a second with no overall time limit.
        BluetoothDevice dev = mDevice;

        // Reset the pairing state; the broadcast receiver updates it as the
        // bond state changes
        mPairingState = BOND_NONE;
        // Set the pin and passkey before pairing
        mySetPasskey(dev, pin);
        // Both the passkey and the pin are set before createBond, so they are in place when the
        // system asks for them.
        mySetPin(dev, pin);

        // Register for broadcasts when a bond state is changed
        Log.i(LCAT, "Register for broadcasts when a bond state is changed");
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The same receiver gets two filters, one per register call; each unregisterReceiver below
        // removes both.
        this.mActivity.registerReceiver(this.mReceiver, filter);

        // Register for broadcasts when a name is changed
        Log.i(LCAT, "Register for broadcasts when a name is changed");
        filter = new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED);
        this.mActivity.registerReceiver(this.mReceiver, filter);

        // false means the bond process did not start, so the function returns at once without
        // waiting.
        boolean ret = dev.createBond();
        if (!ret) {
            debug("Pairing of locator failed");
            this.mActivity.unregisterReceiver(this.mReceiver);
            return false;
        }

        Log.i(LCAT, "Wait for pairing of locator");
        // Example: createBond starts BONDING, the loop sleeps and logs, the receiver sees BONDED
        // and sets BOND_MADE, and the next pass returns true. If the user rejects instead, the
        // receiver sets BOND_CANCELLED and the while condition ends the loop with false.
        do {
            if ((this.mPairingState == BOND_MADE)
                    && (dev.getBondState() == BluetoothDevice.BOND_BONDED)) {
                this.mActivity.unregisterReceiver(this.mReceiver);
                return true;
            }
            Log.i(LCAT, "Waiting for pairing, state is: " +
                    this.mPairingState + " BOND_CANCELLED " + BOND_CANCELLED +
                    " BOND_NONE " + BOND_NONE + " BOND_MADE " + BOND_MADE);
            Log.i(LCAT, "Waiting for pairing, device state is: " +
                    dev.getBondState() + " BOND_CANCELLED " + BOND_CANCELLED +
                    " BOND_NONE " + BOND_NONE + " BOND_MADE " + BOND_MADE);

            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                // An interrupt gives up the wait; the receiver is removed before returning.
                debug("Pairing of locator interrupted " + e);
                this.mActivity.unregisterReceiver(this.mReceiver);
                return false;
            }
            // A BONDED device keeps the loop going until the receiver has reported BOND_MADE, so
            // that the check at its top returns true.
        } while ((this.mPairingState != BOND_CANCELLED)
                && ((dev.getBondState() == BluetoothDevice.BOND_BONDING)
                || (dev.getBondState() == BluetoothDevice.BOND_BONDED)));
        // Reached when the receiver saw a cancelled bond, or when the device left BONDING and is
        // not bonded.
        Log.i(LCAT, "Pairing of locator cancelled");
        this.mActivity.unregisterReceiver(this.mReceiver);
        return false;
    }

    /**
     * Sets the passkey through the reflective setPasskey(int) call. The pin must parse as a
     * decimal int: "1234" becomes 1234, while null or "12ab" makes the method return at once
     * without touching the device.
     */
    private void mySetPasskey(BluetoothDevice dev, String pin)
    {
        int passInt;
        try {
            passInt = Integer.parseInt(pin);
        }
        catch (Exception ex) {
            return;
        }

        debug("set passkey " + dev.toString());
        debug("Passkey parsed as int");

        // Find the setPasskey method and invoke it
        java.lang.Class classHack = null;
        try {
            classHack = java.lang.Class.forName("android.bluetooth.BluetoothDevice");
        }
        catch (Exception e) {
            debug("Cannot find class" + e);
            return;
        }

        debug("get method");
        java.lang.reflect.Method method = null;
        try {
            // getDeclaredMethod finds the method whatever its visibility; a lookup failure is only
            // logged, and pairing goes on without a passkey.
            method = classHack.getDeclaredMethod("setPasskey", new Class[]{int.class});
        }
        catch (Exception e) {
            debug("Cannot find method " + e);
            return;
        }
        debug("set Passkey");

        try {
            if (classHack == null) {
                debug("Class is null");
                return;
            }
            if (method == null) {
                debug("Method is null");
                return;
            }
            if (dev == null) {
                debug("Device is null");
                return;
            }
            Log.d(LCAT, "set Passkey " + dev + " " + method.getName() + " " + classHack.getName());
            // The return value is discarded and any failure is only logged, so pairDevice learns
            // nothing about whether the passkey was accepted.
            method.invoke(dev, passInt);
        }
        catch (Exception e) {
            debug("Set passkey locator failed " + e);
        }
    }

    /**
     * Sets the pin through the reflective setPin(byte[]) call using the UTF-8 bytes of the pin. A
     * null pin is only logged, and pairing then relies on the user entering the code.
     */
    private void mySetPin(BluetoothDevice dev, String pin)
    {
        debug("set pin " + dev.toString());
        byte[] pinBytes;
        if (pin != null)
        {
            try {
                pinBytes = pin.getBytes(StandardCharsets.UTF_8);
            }
            catch (Exception e)
            {
                debug("UTF8 not supported?!?");
                return;
            }

            debug("PIN converted to bytes");

            // Find the setPin method and invoke it
            java.lang.Class classHack = null;
            try {
                classHack = java.lang.Class.forName("android.bluetooth.BluetoothDevice");
            } catch (Exception e) {
                debug("Cannot find class " + e);
                return;
            }

            debug("get method");
            java.lang.reflect.Method method = null;
            try {
                method = classHack.getDeclaredMethod("setPin", new Class[]{byte[].class});
            } catch (Exception e) {
                debug("Cannot find method " + e);
                return;
            }
            debug("set pin");

            try {
                if (classHack == null) {
                    debug("Class is null");
                    return;
                }
                if (method == null) {
                    debug("Method is null");
                    return;
                }
                if (dev == null) {
                    debug("Device is null");
                    return;
                }
                debug("set pin " + dev + " " + method.getName() + " " + classHack.getName());
                // Failures are logged only; the caller gets no result back.
                method.invoke(dev, pinBytes);
            } catch (Exception e) {
                debug("Set pin of locator failed " + e);
            }
        }
        else {
            debug("PIN is null. Can't pair automatically");
        }
    }

    /**
     * Confirms a pairing request by calling setPairingConfirmation(true) through reflection. Every
     * lookup or call failure is only logged.
     */
    private void mySetPairingConfirmation(BluetoothDevice dev)
    {
        debug("setPairingConfirmation " + dev.toString());
        // Find the setPairingConfirmation method and invoke it
        java.lang.Class classHack = null;
        try {
            classHack = java.lang.Class.forName("android.bluetooth.BluetoothDevice");
        }
        catch (Exception e) {
            debug("Cannot find class " + e);
            return;
        }

        debug("get setPairingConfirmation method");
        java.lang.reflect.Method method = null;
        try {
            method = classHack.getDeclaredMethod("setPairingConfirmation", new Class [] {boolean.class});
        }
        catch (Exception e) {
            debug("Cannot find method " + e);
            return;
        }
        debug("setPairingConfirmation");

        try {
            if (classHack == null) {
                debug("Device class is null");
                return;
            }
            if (method == null) {
                debug("Method is null");
                return;
            }
            if (dev == null) {
                debug("Device is null");
                return;
            }
            debug("setPairingConfirmation " + dev + " " + method.getName() + " " + classHack.getName());
            method.invoke(dev, true);
        }
        catch (Exception e) {
            debug("setPairingConfirmation of locator failed " + e);
        }
    }

    /**
     * Starts bonding by calling createBond through reflection. The boolean result of the call is
     * discarded, so a caller cannot tell whether bonding started.
     */
    private void myCreateBond(BluetoothDevice dev)
    {
        debug("pair device " + dev.toString());
        // Find the createBond method and invoke it
        java.lang.Class classHack = null;
        try {
            classHack= java.lang.Class.forName("android.bluetooth.BluetoothDevice");
        }
        catch (Exception e) {
            debug("Cannot find class " + e);
            return;
        }

        debug("get pair method");
        java.lang.reflect.Method method = null;
        try {
            method = classHack.getDeclaredMethod("createBond");
        }
        catch (Exception e) {
            debug("Cannot find method " + e);
            return;
        }
        debug("pair");

        try {
            if (classHack == null) {
                debug("Device class is null");
                return;
            }
            if (method == null) {
                debug("Method is null");
                return;
            }
            if (dev == null) {
                debug("Device is null");
                return;
            }
            debug("Pair " + dev + " " + method.getName() + " " + classHack.getName());
            method.invoke(dev);
        }
        catch (Exception e) {
            debug("Pairing of locator failed " + e);
        }
    }

    /**
     * Name of the current device
     *
     * @return  The name, or null if no device is set
     */
    public String getName() {
        // Reads the field once into a local, so the null check and the name call use the same
        // device.
        BluetoothDevice dev = mDevice;
        if (dev == null) {
            return null;
        }
        return dev.getName();
    }

    /**
     * Address of the current device
     *
     * @return  The address, or null if no device is set
     */
    public String getAddress() {
        if (mDevice == null) {
            return null;
        }
        debug("Bluetooth getAddress " + mDevice.getAddress());
        return mDevice.getAddress();
    }

    /**
     * Writes to the ConnectedThread in an unsynchronized manner
     *
     * @param bytes
     *            An array of bytes to write
     * @see ConnectedThread#write(byte[])
     */
    public void writeBytes(byte[] bytes) {
        // Sends bytes through the current ConnectedThread. The lock is held only to read the state
        // and the thread reference, so the slow write loop runs outside it.
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (CscopeBluetoothClassic.class) {
            // A link that is not BT_CONNECTED sends nothing, and nothing is reported to the
            // caller.
            if (this.getState()!=BT_CONNECTED)
            {
                return;
            }
            debug("synchronise and connected");
            r = mConnected;
        }
        // Perform the write unsynchronized
        if (r != null)
        {
            // Send one byte at a time
            for (int i=0; i<bytes.length; i++) {
                // Example: {0x41, 0x0a} becomes two one-byte writes 50 ms apart, which suits a
                // device that reads slowly.
                byte[] buffer = new byte[1];
                buffer[0] = bytes[i];
                debug("write byte " + new String(buffer, StandardCharsets.UTF_8) + " " + buffer[0]);
                // ConnectedThread.write swallows its own errors, so a failed byte does not stop
                // the loop.
                r.write(buffer);
                try {
                    Thread.sleep(DELAY_BETWEEN_BYTES);
                } catch (InterruptedException e) {
                    debug("write sleep interrupted");
                }
            }
        }

    }

    /**
     * Adds an additional listening plugin
     *
     * @param listener Listener to be fired
     */
    public void addListener(MyListener listener) {
        // No duplicate check is made: a listener added twice receives each event twice.
        listeners.add(listener);
    }

    /**
     * Send an event to all listeners
     *
     * @param event  The event name
     * @param params The event parameters
     */
    void fireEvent(String event, Map<String, Object> params) {
        // The session goes into the caller's map, so the map is changed in place. Listeners run
        // one after another on whichever thread fired the event: a broadcast callback, a worker
        // thread or the caller.
        params.put("session", String.valueOf(session));
        for (MyListener oneListener : listeners) {
            oneListener.bluetoothEventHappened(event, params);
        }
    }

    /**
     * Logs under LCAT and also sends the text to listeners as a "debug" event.
     */
    public void debug(String toLog) {
        if (DBG) {
            Log.d(LCAT, toLog);

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("message", toLog);

            fireEvent("debug", params);
        }

    }

    /**
     * Connect to a device with the id
     *
     * @param id
     *            The address of the remote device to connect to.
     */
    public void connectDevice(String id) {
        // Connects to the device with the given address, looking it up again only when it differs
        // from mDevice. An unknown address returns silently.
        mBluetoothLink = this;
        debug("connectDevice id " + id);
        if ((mDevice == null) || (!id.equals(mDevice.getAddress()))) {
            debug("connectDevice getRemoteDevice id " + id);
            mDevice = this.getRemoteDevice(id);
        }
        if (mDevice == null) {
            return;
        }
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null) {
            debug("Bluetooth not available");
            return;
        }
        // Asks the user to turn Bluetooth on with request code 3 but does not wait for the answer,
        // so connect runs anyway.
        if (!mAdapter.isEnabled()) {
            debug("!isEnabled");
            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mActivity.startActivityForResult(enableBluetooth, 3);
        }
        // Clearing the UUID leaves the choice to the ConnectThread constructor, which tries the
        // default first and then the device's own UUIDs.
        mUuid = null;
        connect();
    }

    // Public: Connect to the remote device
    public void connect() {
        // Replaces any open or pending link with a new ConnectThread for mDevice. The old threads
        // are cancelled and each gets 200 ms to close before the new attempt.
        debug("connect()");
        debug("connect to: " + mDevice + " state:" + this.getState() + " mConnect: " + mConnect);
        if (mDevice == null) {
            debug("connect called with null device");
            return;
        }
        // The old ConnectedThread is cancelled but its reference stays; connected later cancels it
        // again and replaces it.
        if (mConnected != null) {
            debug("bluetooth is already connected so cancel this connection 3 " + this.getState());
            mConnected.cancel();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
        if (mConnect != null) {
            debug("bluetooth is already connecting so cancel the old request 2 " + this.getState());
            mConnect.cancel();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
        mBluetoothLink = this;
        // Create connect thread which will make the connection
        debug("create connect thread");
        // The constructor creates the socket on this calling thread, including the getUuids
        // fallback; only the blocking connect runs on the new thread.
        mConnect = new ConnectThread(mDevice);
        // The state is set before the thread starts, since a link that comes up at once moves it
        // on to BT_CONNECTED.
        debug("state is now BT_CONNECTING 2");
        this.setState(BT_CONNECTING);
        // Create a new thread and attempt to connect to the remote device
        debug("start connect thread");
        mConnect.start();
    }

    /**
     * Stop all threads
     */
    public void stop() {
        // Shuts down the link and stops discovery without a restart. Setting BT_STOPPING first
        // makes a reader that ends during the shutdown report "stopped" rather than "dropped" or
        // "endofstream".
        debug("stop bluetooth link");
        this.setState(BT_STOPPING);
        debug("Stop mConnected " + mConnected);
        if (mConnected != null) {
            debug("bluetooth is connected so cancel this request 3 " + this.getState());
            // cancel closes the socket and sets BT_NO_STATE. The pending read then fails, and
            // connectionDropped sees BT_NO_STATE and fires "stopped".
            mConnected.cancel();
            mConnected = null;
        }
        debug("Stop mConnect " + mConnect);
        if (mConnect != null) {
            debug("bluetooth is connecting so cancel this request 2 " + this.getState());
            mConnect.cancel();
            mConnect = null;
        }
        debug("Stop mAdapter " + mAdapter);
        this.stopDiscovery(false);
        if (mDevice == null) {
            debug("stop called with null device");
        }
        // The state ends at BT_NO_STATE whether or not there was anything to stop.
        this.setState(BT_NO_STATE);
    }

    /**
     * Cancels any outgoing attempt or open link and listens for an incoming connection. A new
     * AcceptThread is created only when none exists; connected clears mAccept once a link is made.
     */
    public synchronized void start() {
        debug("start " + mConnect + " " + mConnected);
        // Cancel any thread attempting to make a connection
        if (mConnect != null) {
            debug("connect is not null so cancel it");
            mConnect.cancel();
            mConnect = null;
        }
        // Cancel any thread currently running a connection
        if (mConnected != null) {
            debug("connected is not null so cancel it");
            mConnected.cancel();
            mConnected = null;
        }
        debug("state is now BT_LISTENING 1");
        this.setState(BT_LISTENING);
        mBluetoothLink = this;
        // An AcceptThread already running keeps its server socket and UUID.
        if (mAccept == null) {
            debug("starting accept thread");
            if (mAdapter == null) {
                mAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            // setDevice clears the UUID; listening then takes the default one, as a new session
            // does, since accept() has no server socket without one.
            if (mUuid == null) {
                mUuid = MY_UUID_SECURE;
            }
            mAccept = new AcceptThread();
            mAccept.start();
        }
    }

    // This thread runs while listening for incoming connections. It behaves
    // like a server-side client. It runs until a connection is accepted
    // (or until cancelled).
    private class AcceptThread extends Thread {
        // The local server socket
        private BluetoothServerSocket mmServerSocket;

        /**
         * Opens the server socket with the current UUID in the constructor. If that fails,
         * mmServerSocket stays null and the failure is only logged.
         */
        public AcceptThread() {
            debug("Accept Thread");
            // Create a new listening server socket
            try {
                if (mUuid == null) {
                    debug("UUID is null, can't open accept socket");
                } else {
                    // Publishes an SDP record under SDP_RECORD_NAME so remote devices can find the
                    // service by the UUID.
                    mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(
                        SDP_RECORD_NAME, mUuid);
                }
            } catch (IOException e) {
                debug("listen failed" + e);
            }
        }

        /**
         * Accepts connections until the link becomes BT_CONNECTED or accept fails. Cancelling
         * closes the server socket, which makes accept throw, and that ends the loop.
         */
        public void run() {
            int state;
            debug("mAcceptThread - run");
            BluetoothSocket socket = null;
            // Listen to the server socket if we're not connected
            setName("AcceptThread");
            while (mBluetoothLink.getState() != BT_CONNECTED) {
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    debug("accept failed" + e);
                    break;
                }
                // If a connection was accepted
                if (socket != null) {
                    synchronized (this) {
                        state = mBluetoothLink.getState();
                        switch (state) {
                            // connected takes over the socket, cancels this thread's server socket
                            // and sets BT_CONNECTED, so the while loop then ends.
                            case BT_LISTENING:
                            case BT_CONNECTING:
                                // Situation normal. Start the connected thread.
                                connected(socket, socket.getRemoteDevice());
                                break;
                            case BT_NO_STATE:
                            // Incoming sockets are closed when the link is idle or already
                            // connected, so one link is kept at a time.
                            case BT_CONNECTED:
                                // Either not ready or already connected. Terminate new socket.
                                try {
                                    socket.close();
                                } catch (IOException e) {
                                    debug("Could not close unwanted socket" + e);
                                } // inner catch
                                break;
                        } // end switch
                    } // end synch
                } // end if socket not null
            } // end while not connected
            debug("done mAcceptThread");
        } // end run

        /**
         * Closing the server socket unblocks a pending accept with an IOException, which ends run.
         */
        public void cancel() {
            debug("cancel " + this);
            try {
                mmServerSocket.close();
            } catch (IOException e) {
                debug("cancel failed" + e);
            }
        }
    }

    // This thread runs while attempting to make an outgoing connection
    // with a device. It runs straight through; the connection either
    // succeeds or fails.
    private class ConnectThread extends Thread {
        private BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private final ConnectThread mmConnect;

        /**
         * Creates the socket on the calling thread. The default UUID is tried first, then the
         * first UUID the device reports. If neither gives a socket, mmSocket stays null and run
         * fails.
         */
        public ConnectThread(BluetoothDevice device) {
            debug("ConnectThread device " + device);
            mmSocket = null;
            mmDevice = device;
            boolean connected = false;
            mmConnect = this;
            if (device == null) {
                debug("Connect thread cannot be created, device is null");
            }
            else {
                debug("try using default UUID for connection. mConnect " + mConnect);
                mUuid = MY_UUID_SECURE;
                // connectSocket only creates the socket object and does not connect, so the
                // fallback runs only when socket creation with the default UUID fails.
                connected = connectSocket();
                // Fall back to the UUIDs reported by the device
                if (!connected) {
                    debug("try requesting UUID synchronously for connection");
                    // Reads the outer mDevice rather than mmDevice; connect always passes mDevice,
                    // so both refer to the same device.
                    mUuid = getUuid(mDevice);
                    if (mUuid != null)
                    {
                        connected = connectSocket();
                    }
                }
                if (!connected)
                {
                    mmSocket = null;
                }
            }
        }

        /**
         * Creates an RFCOMM socket if none exists and a UUID is known. The UUID-based factory is
         * tried first; if it fails, createRfcommSocket on channel 1 is called through reflection.
         */
        private boolean connectSocket()
        {
            debug("connectSocket()");
            if ((mUuid != null) && (mmSocket == null)) {
                debug("UUID used " + mUuid + " Device " + mmDevice);
                if (mmSocket == null) {
                    debug("secure socket create()");
                    try {
                        mmSocket = mmDevice.createRfcommSocketToServiceRecord(mUuid);
                    } catch (Exception e) {
                        debug("socket create() failed " + e);
                        mmSocket = null;
                    }
                }
                // The channel-1 fallback ignores mUuid entirely and only needs the device.
                if (mmSocket == null) {
                    debug("reflection secure socket create()");
                    try {
                        mmSocket = (BluetoothSocket) mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class}).invoke(mmDevice, 1);
                    } catch (Exception e) {
                        debug("socket create() failed using reflection" + e);
                        mmSocket = null;
                    }
                }
                // A created socket moves the link to BT_CONNECTING even though nothing has
                // connected yet.
                if (mmSocket != null) {
                    debug("connect thread socket creation done, state is " + this.getState() + " Socket " + mmSocket + " mmConnect " + mmConnect);
                    debug("state is now BT_CONNECTING 2");
                    CscopeBluetoothClassic.this.setState(BT_CONNECTING);
                }
            }
            else
            {
                debug("No UUID so no connection");
            }
            return (mmSocket != null);
        }

        // Get the service UUID for the device
        private UUID getUuid(BluetoothDevice dev) {
            // Calls getUuids through reflection, logs each UUID and returns the first.
            Object[] param = new Object[0];
            debug("get UUID extract class");
            java.lang.Class classHack = null;
            try {
                classHack = java.lang.Class.forName("android.bluetooth.BluetoothDevice");
            } catch (Exception e) {
                debug("Cannot find class to extract UUID for locator " + e);
                return null;
            }
            debug("get UUID extract method");
            java.lang.reflect.Method method = null;
            try {
                method = classHack.getDeclaredMethod("getUuids");
            } catch (Exception e) {
                debug("Cannot find method to extract UUID for locator " + e);
                return null;
            }
            debug("get UUID");

            UUID u;
            try {
                if (classHack == null) {
                    debug("Device class is null");
                    return null;
                }
                if (method == null) {
                    debug("get UUID method is null");
                    return null;
                }
                if (dev == null) {
                    debug("Device is null");
                    return null;
                }
                debug("Ask for UUID " + dev + " " + method.getName() + " "
                        + classHack.getName());
                Object ret = method.invoke(dev, param);
                android.os.ParcelUuid[] items = (android.os.ParcelUuid[]) ret;
                for (int i = 0; i < items.length; i++) {
                    debug("UUID " + i + " is " + items[i].getUuid().toString());
                }
                // A null array throws at items.length and an empty one throws at items[0]; both
                // are caught below and return null.
                u = items[0].getUuid();
                debug("UUID used " + u.toString());
            } catch (Exception e) {
                debug("Requesting UUID of locator failed " + e);
                return null;
            }
            debug("UUID extraction done");
            return u;
        }

        /**
         * Watchdog: a helper thread connects while this thread sleeps, and the helper interrupts
         * it when connect returns. Example with a 10000 ms timeout: success at 3 s wakes the sleep
         * with no exception and returns the socket; failure at 2 s rethrows; no answer in 10 s
         * lets the sleep end and returns a socket that is not connected.
         */
        public BluetoothSocket makeConnectionWithTimeout(int timeout) throws InterruptedException {
            MakeConnectionThread makeConnectionThread = new MakeConnectionThread(Thread.currentThread());
            try {
                makeConnectionThread.start();
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                debug("MakeConnectionWithTimeout interrupted " + e + " result " + makeConnectionThread.getCaughtException() + "'");
                if (makeConnectionThread.getCaughtException() != null) {
                    debug("MakeConnectionWithTimeout Exception on MakeConnection " + e);
                    throw e;
                }
            }
            // The helper is interrupted on every path, including after it has finished.
            makeConnectionThread.interrupt(); //ensure the thread is interrupted in any case
            return makeConnectionThread.getResults();
        }

        /**
         * Runs the blocking connect for makeConnectionWithTimeout and records any exception for
         * the waiting thread.
         */
        public class MakeConnectionThread extends Thread {
            private Exception mmmCaught;
            private final Thread mmmWatcher;

            public MakeConnectionThread(Thread watcher) {
                debug("MakeConnection thread");
                mmmCaught = null;
                mmmWatcher = watcher;
            }

            /**
             * Returns the enclosing ConnectThread's socket; this helper has no socket of its own.
             */
            public BluetoothSocket getResults() {
                return mmSocket;
            }

            public java.lang.Exception getCaughtException() {
                debug("MakeConnection thread getCaughtException returning " + mmmCaught);
                return mmmCaught;
            }

            public void run() {
                debug("MakeConnection thread - run.");
                mmmCaught = null;
                try {
                    debug("MakeConnection thread connecting, state is " + this.getState() + " Socket " + mmSocket + " mmConnect " + mmConnect);
                    // A null socket throws here as well, and that is recorded as a failed connect.
                    mmSocket.connect();
                } catch (Exception e1) {
                    mmmCaught = e1;
                    debug("MakeConnection thread Exception on connect " + e1);
                }
                // The waiting thread is woken whether connect succeeded or failed.
                mmmWatcher.interrupt();
                debug("make connection thread done");
            }
        }

        /**
         * Cancels discovery, since a running discovery slows an RFCOMM connect, then connects
         * under CONNECTION_TIMEOUT. On success it hands the socket to connected, unless stop has
         * begun.
         */
        public void run() {
            debug("connect thread - run");
            setName("ConnectThread");
            debug("connect thread - cancel discovery");
            stopDiscovery(false);
            BluetoothSocket socket;
            try {
                socket = mmSocket = makeConnectionWithTimeout(CONNECTION_TIMEOUT);
            } catch (InterruptedException e) {
                // A failed connect closes the socket, sets BT_NO_STATE and fires connectionFailed.
                debug("connect thread - exception opening socket, closing " + e);
                if (mConnect != null) {
                    mConnect.cancel();
                }
                connectionFailed();
                return;
            }
            // A timeout only closes the socket and sets BT_NO_STATE; no connectionFailed event is
            // fired on this path.
            if (!socket.isConnected()) {
                debug("connect thread - timeout opening socket, closing");
                mConnect.cancel();
                return;
            }
            debug("connect thread - reset, we are done");
            synchronized (this) {
                debug("connect thread - set to null");
                mConnect = null;
            }
            // When stop has already set BT_STOPPING, the connected socket is not handed over.
            if ((mmSocket != null) && (mBluetoothLink.getState() != BT_STOPPING)) {
                debug("start connected thread");
                connected(mmSocket, mmDevice);
            }
            debug("connect thread done");
        }

        /**
         * The state becomes BT_NO_STATE even when there was no socket to close.
         */
        public void cancel() {
            try {
                debug("close connect thread");
                if (mmSocket != null) {
                    mmSocket.close();
                    mmSocket = null;
                    CscopeBluetoothClassic.this.setState(BT_NO_STATE);
                    debug("close socket in Connect.cancel() ");
                }
            } catch (IOException e) {
                debug("close connect failed" + e);
            }
            CscopeBluetoothClassic.this.setState(BT_NO_STATE);
        }
    }

    // This thread runs during a connection with a remote device.
    // It handles all incoming and outgoing transmissions.
    private class ConnectedThread extends Thread {
        private BluetoothSocket mmSocket;
        private final InputStream mmIn;
        private final OutputStream mmOut;
        /**
         * Collects characters until a newline or a 0x1a byte; each completed run goes out as one
         * "read" event.
         */
        private StringBuilder mmOutputBuffer = new StringBuilder();

        /**
         * If the streams cannot be obtained they stay null; the failure is only logged.
         */
        public ConnectedThread(BluetoothSocket socket) {
            debug("create ConnectedThread");
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                debug("temp create failed" + e);
            }
            mmIn = tmpIn;
            mmOut = tmpOut;
        }

        /**
         * Reads until the socket is cancelled or the stream ends. A null result ends the link as
         * end of stream, and that includes READ_TIMEOUT (90 s) passing with no data.
         */
        public void run() {
            debug("mConnectedThread - run");
            String buffer = null; // buffer store for the stream
                while (mmSocket != null) {
                    try {
                        // Read from the InputStream
                        buffer = this.readWithTimeout(READ_TIMEOUT);
                        if (buffer == null) {
                            debug("read with timeout returned null result, assume end of stream");
                            connectionEndOfStream();
                            break;
                        }
                        int size = buffer.length();
                        if (size != 0) {
                            this.sendInLines(buffer);
                        }
                    } catch (InterruptedException e) {
                        // A read error first sends any partial line, then reports the drop.
                        debug("connectedThread Exception on read " + e);
                        flushBuffer();
                        connectionDropped();
                        break;
                    }
                }
        } //end run

        /**
         * Same watchdog pattern as makeConnectionWithTimeout: ReadThread interrupts this thread
         * when read returns. A read error is rethrown; a timeout returns null, because mmmSize is
         * still -1.
         */
        public String readWithTimeout(int timeout) throws InterruptedException {
            debug("readWithTimeout " + timeout + " input " + mmIn);
            ReadThread readThread = new ReadThread(Thread.currentThread());
            try {
                readThread.start();
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                if (readThread.getCaughtException() != null) {
                    debug("readWithTimeout Exception on read " + e + " result '" + readThread.getResults() + "'");
                    throw e;
                }
            }
            readThread.interrupt(); //ensure the thread is interrupted in any case
            return readThread.getResults();
        }

        public class ReadThread extends Thread {
            /**
             * One read takes at most 1024 bytes; a longer burst arrives over several reads.
             */
            private final byte[] mmmResultBuffer;
            private final Thread mmmWatcher;
            private int mmmSize;
            private java.lang.Exception mmmCaught;

            public ReadThread(Thread watcher) {
                mmmResultBuffer = new byte[1024];
                // -1 stands for both "no read has finished" and "end of stream", so a timeout and
                // a closed stream give the same null.
                mmmSize = -1;
                mmmCaught = null;
                mmmWatcher = watcher;
            }

            public String getResults() {
                if (mmmSize == -1) {
                    debug("Read thread End of Stream on read() returning null result");
                    return null;
                }
                if (mmmSize == 0) {
                    debug("Read thread no data. read() returning null result");
                    return null;
                }
                // US-ASCII decoding turns each byte into one character, so the substring length
                // equals the byte count. Example: 5 bytes "AB\nCD" give "AB\nCD", and each byte
                // above 127 becomes a replacement character.
                String result = new String(mmmResultBuffer, StandardCharsets.US_ASCII).substring(0, mmmSize);
                debug("Read thread returning result " + mmmSize + " bytes " + result);
                return result;
            }

            public java.lang.Exception getCaughtException() {
                return mmmCaught;
            }

            public void run() {
                mmmCaught = null;
                try {
                    // Blocks until data, end of stream or an error; closing the socket in cancel
                    // makes this throw.
                    mmmSize = mmIn.read(mmmResultBuffer);
                    if (mmmSize == -1) {
                        debug("Read thread End of Stream on read()");
                    }
                } catch (IOException e) {
                    mmmCaught = e;
                    debug("Read thread Exception on read '" + mmmCaught + "' '" + this.getResults() + "'");
                }
                // Always wakes readWithTimeout, whether the read succeeded or failed.
                mmmWatcher.interrupt();
                debug("read thread done");
            }
        }

        /**
         * Splits the text into lines, keeping each delimiter in the line. Example: "12\n34" fires
         * a read with "12\n" and size 3, and "34" waits in the buffer for the next read.
         */
        private void sendInLines(String buffer) {
            if (buffer.length() != 0) {
                for (int i = 0; i < buffer.length(); i++) {
                    mmOutputBuffer.append(buffer.charAt(i));
                    if ((buffer.charAt(i) == '\n') || (buffer.charAt(i) == 0x1a)) {
                        flushBuffer();
                    }
                }
            }
        }

        /**
         * Text is sent only while connected with a device set; otherwise it is dropped, but the
         * buffer is cleared in both cases. The id and name come from mDevice, not from the socket.
         */
        private void flushBuffer() {
            if ((mBluetoothLink.getState() == BT_CONNECTED) && (mDevice != null)){
                // Send the obtained bytes to the listeners
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("errorMessage", "Read");
                params.put("id", mDevice.getAddress());
                params.put("name", mDevice.getName());
                params.put("data", mmOutputBuffer.toString());
                // size is the character count of the line, including its delimiter.
                params.put("size", mmOutputBuffer.length());
                fireEvent("read", params);
            }
            // start new buffer
            mmOutputBuffer = new StringBuilder();
        }

        // Send data to the remote device.
        public void write(byte[] buffer) {
            // Every exception, including a null stream, is logged and swallowed, so callers never
            // learn of a failed write.
            try {
                mmOut.write(buffer);
            } catch (IOException e) {
                debug("write failed " + e);
            } catch (Exception e) {
                debug("write failed " + e);
            }
        }

        /**
         * Closing the socket makes the pending read throw. run then calls connectionDropped, which
         * sees the BT_NO_STATE set here and fires "stopped".
         */
        public void cancel() {
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                    mmSocket = null;
                    CscopeBluetoothClassic.this.setState(BT_NO_STATE);
                    debug("closed socket in Connected.cancel()" );
                }
            } catch (IOException e) {
                debug("close failed" + e);
            }
        }

    }

    /**
     * Reports a failed outgoing connect; the state has already been reset by ConnectThread.cancel.
     */
    private  void connectionFailed() {
        debug("connection failed");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("errorMessage", "Unable to connect to device, you may want to retry");
        fireEvent("connectionFailed", params);
    }

    /**
     * End of stream during stop or when idle counts as "stopped". Otherwise the link is cancelled,
     * which sets BT_NO_STATE, and "endofstream" is fired after that.
     */
    private void connectionEndOfStream() {
        debug("end of stream " + this.getState());
        if ((this.getState() == BT_STOPPING) || (this.getState() == BT_NO_STATE)) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("errorMessage", "Connection end of stream while reading, and stopping or stopped");
            fireEvent("stopped", params);
        } else {
            if (mConnected != null) {
                mConnected.cancel();
                mConnected = null;
            }
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("errorMessage", "End of stream reached while reading, you may want to retry");
            fireEvent("endofstream", params);
        }
    }

    /**
     * Mirrors connectionEndOfStream, but "dropped" is fired before the link is cancelled, so
     * listeners still see the old state during the event.
     */
    private  void connectionDropped() {
        debug("connectionDropped() " + this.getState());
        if ((this.getState() == BT_STOPPING) || (this.getState() == BT_NO_STATE)){
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("errorMessage", "Connection stopped while reading");
            fireEvent("stopped", params);
        } else {
            this.debug("Dropped and not stopping so fire dropped event");
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("errorMessage", "Connection dropped while reading, you may want to retry");
            fireEvent("dropped", params);
            if (mConnected != null) {
                mConnected.cancel();
                mConnected = null;
            }
        }
    }

    // Start the ConnectedThread to begin managing a Bluetooth connection
    synchronized public void connected(BluetoothSocket socket,
            BluetoothDevice device) {
        // Any previous link is closed first, so only one ConnectedThread remains.
        if (mConnected != null) {
            mConnected.cancel();
            mConnected = null;
        }

        // Closing the server socket ends listening. When AcceptThread itself calls this, its own
        // accept loop stops, because the state becomes BT_CONNECTED.
        if (mAccept != null) {
            mAccept.cancel();
            mAccept = null;
        }

        mBluetoothLink = this;
        // Start the thread to manage the connection and perform transmissions
        mConnected = new ConnectedThread(socket);
        debug("Connected thread running state is BT_CONNECTED");

        HashMap<String, Object> params = new HashMap<String, Object>();
        // The device comes from the socket's remote end or from ConnectThread; mDevice is not
        // updated here.
        params.put("id", device.getAddress());
        params.put("name", device.getName());
        fireEvent("connected", params);

        this.setState(BT_CONNECTED);
        // Reading starts once the state is BT_CONNECTED, so the first lines are not discarded.
        mConnected.start();
    }

    // Stop any running discovery, optionally restarting it afterwards
    public void stopDiscovery(boolean restartAfterStop) {
        // Cancels a running discovery and keeps the restart flag for btReceiver, which restarts on
        // the finish broadcast. When nothing is running, true starts discovery at once, and false
        // leaves the flag unchanged.
        debug("stopDiscovery() ");
        // No adapter has been looked up yet, so there is nothing to stop; in that case a restart
        // is not started either.
        if (mAdapter==null)
        {
            debug("stopDiscovery adapter null - nothing to stop ");
            return;
        }

        if (mAdapter.isDiscovering()) {
            debug("Stop running discovery. Restart is " + restartAfterStop);
            mAdapter.cancelDiscovery();
            restartDiscoOnFinish = restartAfterStop;
        } else {
            debug("stopDiscovery discovery not running - nothing to stop ");
            if (restartAfterStop)
            {
                debug("Start discovery");
                restartDiscoOnFinish = false;
                mAdapter.startDiscovery();
            }
        }
    }



    /**
     * Clears the device list, turns on and waits for the adapter, registers btReceiver and starts
     * discovery. It blocks up to about 10 s. true means discovery was requested, not that it
     * began, because the adapter's own result is not read.
     */
    public Boolean startDiscovery() {
        debug("startDiscovery()");
        discoveryState = DISCOVERY_NOT_RUN;
        mBluetoothLink = this;
        mDevicesFound.clear();

        debug("get adapter");
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null) {
            debug("Bluetooth not available");
            return false;
        }

        debug("get state - is BT enabled?");
        int btState = mAdapter.getState();
        if (!mAdapter.isEnabled()) {
            debug("!isEnabled");
            Intent enableBluetooth = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mActivity.startActivityForResult(enableBluetooth, 3);
        }

        debug("is BT turning on now?");
        btState = mAdapter.getState();
        int count = 0;
        // Up to 100 passes of 100 ms each, about 10 000 ms in all. Example: an adapter that
        // reaches STATE_ON after 1.5 s ends the loop after about 15 passes.
        while ((count < 100) && (btState != BluetoothAdapter.STATE_ON)) {
            try {
                debug("waiting for BT switch on");
                btState = mAdapter.getState();
                Thread.sleep(100);
                count++;
            }
            catch (InterruptedException e) {
                debug("Bluetooth switch on cancelled");
                return false;
            }
        }
        debug("is BT on already?");
        // Still off after the wait, so no receiver is registered and false is returned.
        if (mAdapter.getState() != BluetoothAdapter.STATE_ON) {
             debug("Bluetooth off");
            return false;
        }

        debug("Register for broadcasts when a device is discovered");
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        mActivity.registerReceiver(btReceiver, filter);

        debug("Register for broadcasts when discovery has finished");
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mActivity.registerReceiver(btReceiver, filter);

        debug("Register for broadcasts when name has changed");
        filter = new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED);
        mActivity.registerReceiver(btReceiver, filter);

        debug("Register for broadcasts when name has changed");
        filter = new IntentFilter(BluetoothDevice.ACTION_CLASS_CHANGED);
        mActivity.registerReceiver(btReceiver, filter);

        // Stop any running discovery and start a new discovery when the stop
        // is complete
        debug("Check for running discovery");
        // A running discovery is cancelled, and its finish broadcast calls startDiscovery again.
        // Otherwise discovery starts now with the restart flag false.
        stopDiscovery(true);

        return true;
    }

    /**
     * Set the demo state
     *
     * @param demoState The demo state to set
     */
    public void setDemoState(boolean demoState) {
        isDemo = demoState;
    }

    /**
     * Get the current demo state
     *
     * @return demo state
     */
    public boolean getDemoState() {
        return isDemo;
    }

    public int getMode() {
        // Always returns 0.
        return 0;
    }

}
