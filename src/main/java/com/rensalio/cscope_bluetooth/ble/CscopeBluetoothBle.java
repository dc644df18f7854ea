/*
 * Scans for Bluetooth Low Energy devices whose name starts with "CS", connects to one by address,
 * and exchanges line-based text with it over a GATT characteristic. Every outcome goes to
 * registered listeners as a named event tagged with the session number. After a link comes up,
 * gatt callbacks run in a fixed chain: service discovery, an MTU request, choosing the write and
 * notify characteristics, descriptor writes that enable notifications, and a PHY request. The
 * write queue only drains once every descriptor write has finished and a PHY update has arrived.
 * Outgoing bytes are split into MTU-sized chunks and sent one at a time, each next chunk started
 * from the write-complete callback, with timed retries when the stack refuses a write. Connecting
 * or stopping while a link is open first disconnects, and the disconnect callback finishes the job
 * according to the current state value.
 */
package com.rensalio.cscope_bluetooth.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.ParcelUuid;

import com.rensalio.cscope_bluetooth.MyListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * bluetooth Comm Interface
 */

public class CscopeBluetoothBle {

    /**
     * When true, debug() sends every message to the listeners as a "debug" event, so each debug
     * call here produces an event.
     */
    private static final boolean DBG = true;

    // BT States
    public static final int BT_NO_STATE  = 0;
    /**
     * These values are stored by setState and reported in statusChange events; on a disconnect,
     * the gatt callback chooses between reconnecting, closing or reporting a drop by which of them
     * is current.
     */
    public static final int BT_PRECONNECT  = 1;
    public static final int BT_CONNECTING  = 2; // now initiating an outgoing connection
    public static final int BT_CONNECTED = 3;  // now connected to a remote device
    public static final int BT_STOPPING = 4;  // now stopping to a remote device

    /**
     * Request code passed with the enable-Bluetooth intent in startDiscovery.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    // BT Server Identifiers

    private final UUID TX_UUID_WRITE_COMMAND = UUID.fromString("009c2b69-7bf1-4b74-82ec-4eaae6c51350");
    /**
     * Same UUID as TX_UUID_WRITE_COMMAND, so on a device offering the TX service a single
     * characteristic both takes writes and sends notifications.
     */
    private final UUID TX_UUID_READ_NOTIFY = UUID.fromString("009c2b69-7bf1-4b74-82ec-4eaae6c51350");
    private final UUID TX_UUID_SERVICE = UUID.fromString("6c2ae483-941d-41d8-a261-ffb4f3259b46");
    /**
     * These two service UUIDs are used only as scan filters, never when picking services after
     * connection.
     */
    private final UUID TX_UUID_DISC_SERVICE_1 =  UUID.fromString("0000180a-0000-1000-8000-00805F9B34FB");
    private final UUID TX_UUID_DISC_SERVICE_2 =  UUID.fromString("0000180f-0000-1000-8000-00805F9B34FB");

    /**
     * As with the TX pair, the write and notify UUIDs here are identical, so one characteristic
     * serves both roles.
     */
    private final UUID UUID_WRITE_COMMAND = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    private final UUID UUID_READ_NOTIFY = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");

    private final UUID CHARACTERISTIC_UUID = UUID.fromString("49535343-6daa-4d02-abf6-19569aca69fe");
    private final UUID CHARACTERISTIC_UUID_1 = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private final UUID CHARACTERISTIC_UUID_2 = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    private final UUID CHARACTERISTIC_UUID_3 = UUID.fromString("49535343-026e-3a9b-954c-97daef17e26e");
    private final UUID CHARACTERISTIC_UUID_4 = UUID.fromString("49535343-4c8a-39b3-2f49-511cff073b7e");
    private final UUID CHARACTERISTIC_UUID_5 = UUID.fromString("49535343-aca3-481c-91ec-d85e28a60318");
    /**
     * Characteristics with this UUID also get notifications enabled in getCscopeCharacteristics,
     * though their values are not routed to sendInLines.
     */
    private final String CHARACTERISTIC_UUID_DEVICE_NAME_STRING = "b8670a90-ebb3-452c-a03b-cf8a91b79e6a";
    private final UUID CHARACTERISTIC_UUID_DEVICE_NAME = UUID.fromString(CHARACTERISTIC_UUID_DEVICE_NAME_STRING);
    /**
     * Used both as a scan filter and as one of the two services whose characteristics are examined
     * once the MTU is set.
     */
    private final UUID UUID_SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");



    /**
     * Ten seconds: the delay of the timer that ends a scan, and also the minimum age a scan must
     * reach before stopScanning will end it.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * A refused chunk is retried every 100 ms up to 10 times, giving 11 attempts over about one
     * second; after that the whole write queue is discarded.
     */
    private static final long WRITE_RETRY_DELAY = 100;
    private static final long WRITE_RETRY_LIMIT = 10;
    /**
     * Reset on every accepted write and in connectDevice, so the retry limit counts consecutive
     * refusals only.
     */
    private int writeRetryCount = 0;

    private int status = BT_NO_STATE;

    private Boolean isDemo = false;

    private Context mContext;
    private Activity mActivity;
    /**
     * Copied into the data of every event by fireEvent, so listeners can tell instances apart.
     */
    private int session;

    private BluetoothManager bluetoothManager;
    private BluetoothDevice bluetoothDevice;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothScanner;
    private BluetoothGatt bluetoothGatt;
    /**
     * Stays null until onMtuChanged finds the write characteristic; it is cleared on every connect
     * and stop, and writeNextMessage sends nothing while it is null.
     */
    private BluetoothGattCharacteristic bluetoothWriteCharacteristic;
    /**
     * Set in onServicesDiscovered and read in onMtuChanged, which relies on discovery having run
     * first.
     */
    private List<BluetoothGattService> bluetoothServices;
    /**
     * The MTU requested after service discovery; chunk size comes from the MTU actually granted,
     * not from this value.
     */
    private final int MAX_BLE_WRITE_LENGTH = 185;
    /**
     * Chunk size for write(); it stays at 20 until a successful MTU change replaces it with mtu -
     * 6.
     */
    private int bluetoothDataSize = 20;

    /**
     * Created without a looper argument, so it posts to the looper of the thread that built this
     * object; the scan timer and write retries run there.
     */
    private Handler mHandler = new Handler();

    /**
     * Cleared at the start of each discovery; its size after each add becomes the "index" in
     * "found" events.
     */
    private Vector<Object> bluetoothDeviceList;

    private List<MyListener> listeners = new ArrayList<>();
    
    /**
     * Holds the characters of an unfinished line between notifications until a line end arrives.
     */
    private StringBuilder readBuffer = new StringBuilder();
    /**
     * FIFO of chunks waiting to be sent; the head is removed only after the stack accepts it.
     * add() throws IllegalStateException once 5000 chunks are queued.
     */
    ArrayBlockingQueue<ByteArrayOutputStream> writeBuffer = new ArrayBlockingQueue<>(5000);

    /**
     * Start time of the current scan; null after stopDiscovery, which lets stopScanning skip its
     * age check.
     */
    private Date scanStart;
    private boolean isScanning = false;

    /**
     * Keyed by descriptor UUID; false while a notification-enable write is pending. Writes are
     * blocked while any value is false.
     */
    private Map<UUID, Boolean> descriptorsFinished = new ConcurrentHashMap<>();
    /**
     * Starts false, so nothing is written before the first PHY update; each descriptor write
     * completion sets it back to false.
     */
    private Boolean phyFinished = false;
    /**
     * Set by bleWrite when a write is handed to the stack and cleared by onCharacteristicWrite or
     * a refused write, so only one characteristic write is ever outstanding.
     */
    private Boolean writeInProgress = false;
    /**
     * Running total of bytes handed to bleWrite, used only in debug output.
     */
    private int writeCount = 0;

    /**
     * Only stores the context, activity and session; no Bluetooth objects are obtained until
     * startDiscovery or connectDevice.
     */
    public CscopeBluetoothBle(Context context, Activity activity, int sess) {
        mContext = context;
        mActivity = activity;
        session = sess;
        bluetoothDeviceList = new Vector<Object>();
        bluetoothDevice = null;
        bluetoothWriteCharacteristic = null;
        writeInProgress = false;
        }

    /**
     * Listeners are called in the order added, on whatever thread raises the event: a gatt or scan
     * callback, a background task or the handler.
     */
    public void addListener(MyListener listener) {
        listeners.add(listener);
    }

    /**
     * Adds the session to the caller's map before dispatch, so the map passed in must be mutable.
     */
    void fireEvent(String event, Map<String, Object> data) {
        data.put("session", String.valueOf(session));
        for (MyListener listener : listeners) {
            listener.bluetoothEventHappened(event, data);
        }
    }

    public void setDemoState(boolean demo) {
        isDemo = demo;
    }

    public boolean getDemoState() {
        return isDemo;
    }

    /**
     * The event fires before status is assigned, so a listener calling getState during
     * statusChange still sees the old state. Setting the same state again fires nothing.
     */
    public void setState(int s) {
        if (status != s) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("state", s);
            fireEvent("statusChange", data);
        }
        status = s;
    }

    /**
     * Returns null when no device is selected, and the device's name otherwise, which can itself
     * be null.
     */
    public String getName() {
        String n = null;
        if (bluetoothDevice != null) {
            n = bluetoothDevice.getName();
            debug("Bluetooth getName " + bluetoothDevice.getName());
        }
        return n;
    }

    public String getAddress() {
        String n = null;
        if (bluetoothDevice != null) {
            n = bluetoothDevice.getAddress();
            debug("Bluetooth getAddress " + bluetoothDevice.getAddress());
        }
        return n;
    }
    
    /**
     * Uses the default adapter rather than the field, so a connection can start without a prior
     * discovery. A malformed address makes getRemoteDevice throw IllegalArgumentException.
     */
    public void connectDevice(String mac) {
        // Get the BluetoothDevice object
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothDevice = mBluetoothAdapter.getRemoteDevice(mac);
        if (bluetoothDevice == null) {
            return;
        }
        debug("connecting to " + bluetoothDevice);
        writeRetryCount = 0;
        // Clearing both buffers keeps chunks or a partial line from a previous link from reaching
        // the new one.
        clearWriteBuffer();
        clearReadBuffer();
        connect();
    }
    
    /**
     * Sets PRECONNECT first so that the disconnect callback for an open link knows to continue
     * with connectPostDisconnect instead of reporting a drop.
     */
    public void connect() {
        debug("connect to: " + bluetoothDevice
                + " state:" + getState()
                + " context " + mContext);
        if (bluetoothDevice == null) {
            debug("connect called with null device");
            return;
        }

        // isScanning is left true, so the pending scan timer still runs stopScanning later, which
        // stops the scan again and fires discoveryFinished.
        if (isScanning && bluetoothScanner != null) {
            bluetoothScanner.stopScan(scanCallback);
        }

        setState(BT_PRECONNECT);

        // isConnected is false whenever bluetoothManager is null, which is the case until
        // startDiscovery runs and after every stopPostDisconnect.
        if (bluetoothGatt != null && isConnected()) {
            debug("connect - disconnect first");
            bluetoothGatt.disconnect();
            // wait for disconnect to finish before proceeding
        } else {
            connectPostDisconnect();
        }
    }

    /**
     * Closes any old gatt before opening a new one. autoConnect false asks for a direct connection
     * attempt, and TRANSPORT_LE forces the LE transport.
     */
    public void connectPostDisconnect() {
        debug("connect - disconnected");
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        bluetoothWriteCharacteristic = null;
        setState(BT_CONNECTING);
        bluetoothGatt = bluetoothDevice.connectGatt(mContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Sets STOPPING so the disconnect callback calls stopPostDisconnect and connectionDropped
     * stays silent.
     */
    public void stop() {
        setState(BT_STOPPING);
        debug("stop bluetooth link");
        if (bluetoothGatt != null && isConnected()) {
            bluetoothGatt.disconnect();
            // wait for disconnect to finish before proceeding
        } else {
            stopPostDisconnect();
        }
    }

    /**
     * Releases the gatt and drops the device, adapter and manager references; a later connect
     * needs connectDevice, and isConnected stays false until startDiscovery runs again.
     */
    public void stopPostDisconnect() {
        debug("stop bluetooth link - gatt disconnected");
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        bluetoothWriteCharacteristic = null;
        bluetoothDevice = null;
        bluetoothAdapter = null;
        bluetoothManager = null;
        setState(BT_NO_STATE);
    }

    /**
     * Asks the system for the devices with a GATT link and checks whether this gatt's device is
     * among them.
     */
    private Boolean isConnected() {
        Boolean connected =false;
        if (bluetoothManager != null) {
            List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            debug("connected device are " + devices.toString());
            // Only a link of this session's own gatt counts.
            if (devices.contains(bluetoothGatt.getDevice())) {
                connected = true;
            }
        }
        return connected;
    }

    /**
     * Example: "AB\nC" fires one read with "AB\n", including the terminator, and keeps "C" in
     * readBuffer for the next notification.
     */
    private void sendInLines(String a) {
        if (a.length() == 0) {
            return;
        }
        for (int i =0; i < a.length(); i++) {
            readBuffer.append(a.charAt(i));
            if (a.charAt(i) == '\n' || a.charAt(i) == '\u001A') {
                flushReadBuffer();
            }
        }
    }

    /**
     * Outside the connected state the line is discarded, but the buffer is still cleared. "size"
     * counts characters, not bytes.
     */
    private void flushReadBuffer() {
        if (getState() == BT_CONNECTED) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("errorMessage", "Read");
            data.put("id", bluetoothDevice.getAddress());
            if (bluetoothDevice.getName() != null) {
                data.put("name", bluetoothDevice.getName());
            } else {
                data.put("name", "");
            }
            data.put("data", readBuffer.toString());
            data.put("size", readBuffer.length());
            fireEvent("read", data);
        }
        clearReadBuffer();
    }

    private void clearReadBuffer() {
        readBuffer = new StringBuilder();
    }

    public void debug(String s) {
        if (DBG) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("message", s);
            fireEvent("debug", data);
        }
    }

    /**
     * The state becomes CONNECTED before service discovery starts, but writes stay blocked by the
     * descriptor and PHY checks until the rest of the setup chain finishes.
     */
    private void connected() {
        debug("connected");
        writeInProgress = false;
        setState(BT_CONNECTED);
        bluetoothGatt.discoverServices();
        HashMap<String, Object> data = new HashMap<>();
        data.put("id", bluetoothDevice.getAddress());
        if (bluetoothDevice.getName() != null) {
            data.put("name", bluetoothDevice.getName());
        }
        fireEvent("connected", data);
    }

    private void connectionFailed() {
        debug("connection failed");
         HashMap<String, Object> data = new HashMap<>();
        data.put("errorMessage", "Unable to connect to device, you may want to retry");
        fireEvent("connectionFailed", data);
    }

    /*
     * Pass failure event up
     */
    private void connectionDropped() {
        // After stopPostDisconnect the state is NO_STATE, so a deliberate stop never produces a
        // "dropped" event.
        debug("connectionDropped() " + getState());
        if (getState() != BT_STOPPING && getState() != BT_NO_STATE) {
            debug("Dropped and not stopping so fire dropped event");
            HashMap<String, Object> data = new HashMap<>();
            data.put("errorMessage", "Connection dropped while reading, you may want to retry");
            fireEvent("dropped", data);
        }
    }
    
    /**
     * A null adapter means startDiscovery has not run since the last stopPostDisconnect.
     */
    public void stopDiscovery() {
        debug("stopDiscovery() ");
        if (bluetoothAdapter == null) {
            debug("stopDiscovery adapter null - nothing to stop ");
            return;
        }
        // Cleared so that stopScanning stops the running scan at once.
        scanStart = null;
        stopScanning();
    }

    /**
     * Returns false only when no LE scanner is available; otherwise true, with results arriving
     * later as "found" events and the end as a "discoveryFinished" event.
     */
    public Boolean startDiscovery() {
        debug("startDiscovery()");
        bluetoothManager = mContext.getSystemService(BluetoothManager.class);
        bluetoothAdapter = bluetoothManager.getAdapter();
        bluetoothScanner = bluetoothAdapter.getBluetoothLeScanner();
        bluetoothWriteCharacteristic = null;
        debug("startDiscovery check BT activity " + mActivity + " adapter " + bluetoothAdapter);
        // Enabling Bluetooth is only requested, and this scan does not wait for the answer.
        if (mActivity != null && bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            debug("startDiscovery request enable");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        // With Bluetooth off there is no scanner, and no scan can start.
        if (bluetoothScanner == null) {
            debug("startDiscovery no scanner, Bluetooth off");
            return false;
        }

        // Indices restart at 1 for each scan.
        bluetoothDeviceList.clear();
        List<ScanFilter> filters = scanFilters();
        ScanSettings settings = scanSettings();

        // Post a delayed Runnable that will cancel a scan. scanStart is taken first, so the timer
        // finds the whole scan period gone.
        scanStart = new Date();
        mHandler.postDelayed(new Runnable(){
            @Override public void run() {
                stopScanning();
            }
        }, SCAN_PERIOD);

        // The scan starts on a background thread. isScanning is set there, not before this method
        // returns.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                debug("startDiscovery startScan " + filters + " " + settings);
                isScanning = true;
                bluetoothScanner.startScan(filters, settings, scanCallback);
            }
        });

        return true;
    }

    /**
     * Reports only devices whose name starts with "CS", taken from the device itself or, when that
     * is null, from the advertised name.
     */
    private ScanCallback scanCallback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
				super.onScanResult(callbackType, result);
            	BluetoothDevice device = result.getDevice();
				String n = device.getName();
                String scanName = getCscopeScanName(result);
                if (n == null && scanName != null) {
                    n = scanName;
                }
                // indexOf == 0 is a prefix test; a name such as "XCS1" is rejected.
                if (n != null && n.indexOf("CS") == 0) {
                    debug("name is OK " + n);
                    List<ParcelUuid> services = result.getScanRecord().getServiceUuids();
                    if (services != null) {
                        for (ParcelUuid u : services) {
                            debug("scanServices " + u.toString());
                        }
                    }
                    bluetoothDeviceList.add(device);
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("name", n);
                    data.put("id", device.getAddress());
                    // The size is read after the add, so the first device found has index 1.
                    data.put("index", bluetoothDeviceList.size());
                    data.put("type", device.getType());
                    data.put("errorMessage", "Device found " + device);
                    fireEvent("found", data);
                }
            }

            // Clearing isScanning makes the later timer call to stopScanning return early, so only
            // this "discoveryFinished" is sent for the failed scan.
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                isScanning = false;
                debug("scan failed " + errorCode);
                HashMap<String, Object> data = new HashMap<>();
                data.put("errorMessage", "Discovery failed");
                fireEvent("discoveryFinished", data);
            }

            // Report delay 0 in scanSettings asks for results one at a time through onScanResult,
            // so batches are simply passed to the base class.
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);

            }
        };

        /**
         * The scanner treats the filter list as alternatives, so a device advertising any one of
         * the three services matches.
         */
        private List<ScanFilter> scanFilters() {
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(TX_UUID_DISC_SERVICE_2)).build());
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(TX_UUID_DISC_SERVICE_1)).build());
	        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID_SERVICE)).build());
    		return filters;
    	}

        /**
         * FIRST_MATCH reports a device when it is first seen, and low latency trades battery use
         * for faster discovery.
         */
        private ScanSettings scanSettings() {
            return new ScanSettings.Builder().setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH)
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build();
        }

    /**
     * Steps after connection run in this order: connected → discoverServices → requestMtu →
     * getCscopeCharacteristics → descriptor writes → setPreferredPhy → onPhyUpdate, which starts
     * the writes.
     */
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    // An error with any state other than disconnected is dropped here; an error
                    // that ends in a disconnect goes on to the switch like a normal disconnect.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        debug("onConnectionStateChange Error " + status);
                        // Status 133 while connecting is reported as a drop. A link that ends with
                        // any other error status is handled below as a disconnect.
                        if (status == 133) {
                            if (getState() == BT_CONNECTING) {
                                connectionDropped();
		                        }
                        }
                        if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                            return;
                        }
                    }
                    debug("onConnectionStateChange Success " + status);
                    switch (newState) {
                        case BluetoothProfile.STATE_DISCONNECTED:
                            debug("disconnected");
                            // In PRECONNECT the old link was closed on purpose by connect(), so
                            // the new connection starts now.
                            if (getState() == BT_PRECONNECT) {
                                debug("disconnected - pre connecting");
                                connectPostDisconnect();
                            } else if (getState() == BT_CONNECTING) {
                                // A failed attempt while connecting lands here; with status 133 it
                                // has already been reported as a drop above, so it is reported
                                // only once.
                                debug("disconnected and connecting, ignoring");
                            } else {
                                // stopPostDisconnect sets NO_STATE, so the connectionDropped call
                                // that follows fires no event; for any other state it does fire
                                // "dropped".
                                if (getState() == BT_STOPPING) {
                                    debug("disconnected and stopping, closing");
                                    stopPostDisconnect();
                                }
                                connectionDropped();
                            }
                            break;
                        case BluetoothProfile.STATE_CONNECTING:
                            debug("connecting");
                            break;
                        case BluetoothProfile.STATE_CONNECTED:
                            // Covers a callback that arrives while bluetoothGatt is null, so later
                            // calls have a gatt to use.
                            if (bluetoothGatt == null) {
                                bluetoothGatt = gatt;
                            }
                            connected();
                            break;
                        case BluetoothProfile.STATE_DISCONNECTING:
                            debug("disconnecting");
                            break;
                        default:
                            debug("unsupported event");
                    }
                }

                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorRead(gatt, descriptor, status);
                    debug("onDescriptorRead " + status);
                }

                // Each completed descriptor write sends a new PHY request and blocks writes again
                // until onPhyUpdate, so the queue starts only after the last PHY answer.
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorWrite(gatt, descriptor, status);
                    debug("onDescriptorWrite " + status);
                    descriptorsFinished.put(descriptor.getUuid(), true);
                    phyFinished = false;
                    bluetoothGatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                }

                // Writes are unblocked whatever the status, and the queue is drained at once.
                public void onPhyUpdate(BluetoothGatt gatt, int txPHY, int rxPHY, int status) {
                    debug("onPhyUpdate " + txPHY + " " + rxPHY + " " + status);
                    phyFinished = true;
                    flushWriteBuffer();
                }

                // Characteristics are not chosen here; that waits for the MTU answer so the chunk
                // size is known first.
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);

                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        debug("onServicesDiscovered Failed " +  status);
                        return;
                    }
                    bluetoothServices = gatt.getServices();
                    debug("discovered services " +  status + " " + bluetoothServices.toString());
                    try {
                        debug("requestMtu 185");
                        // The exception is caught so the callback still returns; the setup chain
                        // then stops because no MTU answer follows.
                        bluetoothGatt.requestMtu(MAX_BLE_WRITE_LENGTH);
                    } catch (Exception e) {
                        debug("requestMtu exception " + e);
                    }
                }

                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        debug("onCharacteristicRead Failed " +  status);
                    }
                    debug("onCharacteristicRead " + status + " " + characteristic.getUuid().toString());
                }

                // The flag is cleared on failure too; the failed chunk was already taken off the
                // queue when the stack accepted it, so it is not sent again.
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        debug("onCharacteristicWrite Failed " +  status);
                    } else {
                        debug("onCharacteristicWrite Success " + status + " " + characteristic.getUuid().toString());
                    }
                    writeInProgress = false;
                    writeNextMessage();
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);
                    // Only the notify characteristics pass their value on as line data; others,
                    // such as the name characteristic, are only logged.
                    if (characteristic.getUuid().compareTo(UUID_READ_NOTIFY) == 0 || characteristic.getUuid().compareTo(TX_UUID_READ_NOTIFY) == 0 ) {
                        // Reads the whole value from offset 0 as a string, so each notification is
                        // handled as text.
                        String a = characteristic.getStringValue(0);
                        debug("read " + a + " " + a.length() + " " + a.getBytes().length);
                        sendInLines(a);
                    } else {
                        debug("onCharacteristicChanged " + characteristic.getStringValue(0));
                    }
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    super.onMtuChanged(gatt, mtu, status);
                    debug("onMtuChanged " + status + " " + mtu);
                    // On failure the write and notify characteristics are never set, and writes
                    // stay off for this link.
                    if (status !=  BluetoothGatt.GATT_SUCCESS) {
                        return;
                    }
                    // subract 3 (?) for att_mtu
                    // subtract 3 for op code and attribute handle
                    // Each link's chunk size is the one its own MTU allows.
                    bluetoothDataSize = mtu - 6;
                    // Needs bluetoothServices from onServicesDiscovered; both the main and TX
                    // services are searched.
                    for (BluetoothGattService s1 : bluetoothServices) {
                        if (s1.getUuid().compareTo(UUID_SERVICE) == 0 || s1.getUuid().compareTo(TX_UUID_SERVICE) == 0) {
                            debug("discovered correct service " + s1.getUuid());
                            getCscopeCharacteristics(gatt, s1);
                        }
                    }
                }
            };



    /**
     * Because the write and notify UUIDs are equal, one characteristic can become the write target
     * and have notifications enabled in the same pass. If several match, the last one found is the
     * write target.
     */
    public void getCscopeCharacteristics(BluetoothGatt gatt, BluetoothGattService bgs) {
        for (BluetoothGattCharacteristic ch : bgs.getCharacteristics()) {
            debug(ch.getUuid().toString());
            if ((ch.getUuid().compareTo(UUID_WRITE_COMMAND) == 0) || ch.getUuid().compareTo(TX_UUID_WRITE_COMMAND) ==0 ) {
                debug("Got correct write characteristic " + ch.getUuid().toString());
                bluetoothWriteCharacteristic = ch;
            }
            if ((ch.getUuid().compareTo(UUID_READ_NOTIFY) == 0) ||
                    ch.getUuid().compareTo(CHARACTERISTIC_UUID_DEVICE_NAME) == 0 ||
                    ch.getUuid().compareTo(TX_UUID_WRITE_COMMAND) ==0 ||
                    ch.getUuid().compareTo(TX_UUID_READ_NOTIFY) ==0) {
                debug("Got correct read characteristic " + ch.getUuid().toString());
                startNotify(gatt, ch);
            }
        }
    }

    /**
     * setCharacteristicNotification only makes the local stack deliver notifications; the
     * descriptor write is what asks the device to send them.
     */
    public void startNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        debug("bluetooth Notification on for Characteristic");
        gatt.setCharacteristicNotification(characteristic, true);
        for(BluetoothGattDescriptor descriptor: characteristic.getDescriptors()) {
            debug("bluetooth descriptor " + descriptor.getUuid());
            // Each descriptor is marked unfinished before its write is issued, so writes stay
            // blocked until onDescriptorWrite marks it done. A refused write gets no callback, so
            // it is marked done at once.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            descriptorsFinished.put(descriptor.getUuid(), false);
            if (!gatt.writeDescriptor(descriptor)) {
                descriptorsFinished.put(descriptor.getUuid(), true);
            }
        }
    }

    /**
     * Returns the advertised service UUIDs without duplicates, or an empty list when the result is
     * null or advertises none.
     */
    private List<UUID> getServiceUUIDsList(ScanResult result) {
        
        List<ParcelUuid> serviceUuids=new ArrayList<ParcelUuid>();
        if (result!=null) {
            serviceUuids = result.getScanRecord().getServiceUuids();
        }
        List<UUID> serviceUuidsList = new ArrayList<UUID>();
        
        UUID serviceUuidDetected;
        if (serviceUuids!=null){
            for (int i=0;i<serviceUuids.size();i++) {
                serviceUuidDetected=serviceUuids.get(i).getUuid();
                if (!serviceUuidsList.contains(serviceUuidDetected)) {
                    serviceUuidsList.add(serviceUuidDetected);
                    debug("service found " + serviceUuidDetected);
                }
            } 
        }
        return serviceUuidsList;
    }

    /**
     * A scan only ends when isScanning is true and its start is at least SCAN_PERIOD old, or
     * scanStart has been cleared.
     */
    public void stopScanning() {
        Date end = new Date();
        // A scan already stopped is not stopped again, and the scan-period timer of an earlier
        // scan returns here without stopping a newer one that started less than SCAN_PERIOD ago.
        if (!isScanning || (scanStart != null && end.getTime() - scanStart.getTime() < SCAN_PERIOD)) {
            return;
        }
        isScanning = false;
        // Stopping and reporting happen on a background thread, so the event reaches listeners
        // after this method returns.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (bluetoothScanner != null) {
                    bluetoothScanner.stopScan(scanCallback);
                }
                // Gives queued writes a chance to go out; writeNextMessage does nothing unless a
                // link is fully set up.
                flushWriteBuffer();
                HashMap<String, Object> data = new HashMap<>();
                data.put("errorMessage", "Discovery finished");
                fireEvent("discoveryFinished", data);
            }
        });
    }

    /**
     * Returns true without doing anything.
     */
    public Boolean forgetDevice() {
        return true;
    }

    /**
     * Returns true without pairing.
     */
    public Boolean pairDevice(String address) {
        //do nothing for now
        return true;
    }

    /**
     * Example: 400 bytes with a chunk size of 179 queue 179, 179 and 42 bytes. Empty input queues
     * nothing.
     */
    public void write(byte[] out) {
        Boolean inProcess = false;
        // A non-empty queue means a send chain is already running or waiting on a setup gate, and
        // its callbacks will drain the new chunks, so no new chain is started.
        if (writeBuffer.size() > 0 ) {
            inProcess = true;
        }
        //split into chunks of bluetoothDataSize bytes
        for (int i = 0; i < out.length; i+=bluetoothDataSize) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            if (i + bluetoothDataSize > out.length) {
                o.write(out, i, out.length - i);
            } else {
                o.write(out, i, bluetoothDataSize);
            }
            writeBuffer.add(o);
        }
        if (!inProcess) {
            writeNextMessage();
        }
    }
    
    /**
     * Sends at most one chunk per call. Later chunks are sent from onCharacteristicWrite,
     * onPhyUpdate, stopScanning's task or a retry.
     */
    public void writeNextMessage() {
        if(bluetoothWriteCharacteristic == null) {
            debug("write called but characteristic not set");
            return;
        }
        if (getState() != BT_CONNECTED) {
            debug("write called but not connected");
            return;
        }

        if (writeBuffer.size() == 0) {
            return;
        }

        // All descriptor writes must have completed; an empty map lets writes through.
        Boolean writeCanGo = true;
        for (Iterator<Boolean> it = descriptorsFinished.values().iterator(); it.hasNext(); ) {
            Boolean b = it.next();
            writeCanGo = writeCanGo && b;
        }

        if (!writeCanGo) {
            debug("write called but modifying descriptors");
            return;
        }

        if (!phyFinished) {
            debug("write called but requesting phy");
            return;
        }

        // The chunk is only peeked, so a refused chunk stays at the head to be tried again.
        if (bleWrite(writeBuffer.peek().toByteArray())) {
            try {
                ByteArrayOutputStream o = writeBuffer.take();
                if (o != null) {
                    o.close();
                }
            } catch (IOException | InterruptedException e) {
                // ignore errors
            }
            writeRetryCount = 0;
        } else if (writeRetryCount < WRITE_RETRY_LIMIT) {
            writeRetryCount++;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeNextMessage();
                }
            }, WRITE_RETRY_DELAY);
        } else {
            // After 11 refused attempts the whole queue is discarded, not just the head chunk.
            clearWriteBuffer();
            writeRetryCount = 0;
        }
    }

    /**
     * synchronized so that callers on different threads cannot both see writeInProgress false and
     * start two writes at once.
     */
    public synchronized boolean bleWrite(byte[] data) {
        if( writeInProgress ) {
            debug("writing writeInProgress");
            return false;
        }
        writeInProgress = true;
        writeCount += data.length;
        debug("writing " + data.length + " total " + writeCount + " " + data.toString());
        bluetoothWriteCharacteristic.setValue(data);
        // A default write type expects a response, and onCharacteristicWrite is what clears
        // writeInProgress and sends the next chunk. A refused write gets no callback, so the flag
        // is cleared here.
        bluetoothWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (!bluetoothGatt.writeCharacteristic(bluetoothWriteCharacteristic)) {
            writeInProgress = false;
            return false;
        }
        return true;
    }

    /**
     * Drops queued chunks only; a write already handed to the stack still completes.
     */
    public void clearWriteBuffer() {
        writeBuffer.clear();
    }

    /**
     * Sends one chunk through writeNextMessage; the write-complete callback carries on with the
     * rest.
     */
    public void flushWriteBuffer() {
        writeNextMessage();
    }

    /**
     * Returns the advertised name only if it starts with "CS" and has no character above 128;
     * otherwise null.
     */
    public String getCscopeScanName(ScanResult result) {
        String n = result.getScanRecord().getDeviceName();
        String scanName = null;
        if (n != null && n.indexOf("CS") == 0) {
            scanName = n;
        }
        if (scanName != null) {
            debug("scanName " + scanName);
            // reject names containing characters above 128
            for (int i = 0; i < scanName.length(); i++) {
                // The test is strictly greater, so a character with value 128 is still accepted.
                if (scanName.charAt(i) > 128) {
                    return null;
                }
            }
        }
        return scanName;
    }

    /**
     * Always returns 1.
     */
    public int getMode() {
        return 1;
    }

    /**
     * Does nothing; setup happens in startDiscovery and connectDevice.
     */
    public void start() {
    }

    /**
     * Returns the last value stored by setState; during a statusChange event this is still the
     * previous state.
     */
    public int getState() {
       return status;
    }
}
