/*
 * Scans for nearby Bluetooth LE peripherals and manages their GATT connections, reporting each
 * event to the host as a method name and a string message through SendMessageCallback. Public
 * methods post their work to one HandlerThread, and most GATT callbacks are reposted there too, so
 * the scan flags, the connection map and each device's operation queue are changed in order on
 * that thread. evalScanFSM decides whether the scanner should run, from the paused, scanNotWanted,
 * busy and connecting flags and the adapter state. Each connected device has a BTDeviceInfo that
 * acts as its GATT callback and runs queued LEOperations one at a time; a request only continues
 * the queue when its callback clears the device's busy flag. After service discovery the device
 * queues notification setup, an optional MTU request and then the connected announcement, and
 * writes through its fifo characteristic are split into chunks of fifoSize bytes.
 */
package com.dalvavia.ble;

import android.Manifest;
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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public class BluetoothWorker {
    /**
     * Pattern that findArray looks for in each raw scan record; records that do not match are
     * dropped before anything is reported to the host.
     */
    static byte[] dalvaViaManufacturerSpecificData = { 0x08, (byte)0xFF, 0x45, 0x4C };
    /**
     * Lowercase hex digits that ReportData uses to render each byte as two characters.
     */
    final static private char[] HEX_CHARS = "0123456789abcdef".toCharArray();
    /**
     * Cached once in the constructor. It decides whether the long fifo characteristic is used and
     * whether an MTU request is queued after discovery.
     */
    private boolean supportsCodedPHY = false;
    /**
     * When true, a connect marks the device bAppIsConnecting so the scan state machine leaves
     * Scanning, and the GATT connect waits 500 ms. Each connect outcome then clears the mark and
     * re-evaluates the scan.
     */
    boolean stopScanDuringConnect = false;
    /**
     * Uptime in milliseconds when the scanner was last started; scheduleRestart times the next
     * periodic restart from it.
     */
    long lastScanStart;

    /**
     * Starts the worker thread, caches the adapter and logs its PHY and offload capabilities.
     * Scanning does not begin here, because paused and scanNotWanted both start true.
     */
    public BluetoothWorker(Context context, SendMessageCallback del) {
        sendMessage = del;

        handlerThread = new HandlerThread("BluetoothWorker");
        handlerThread.start();
        // Every runnable posted to this handler, including the bodies of most GATT callbacks, runs
        // in posting order on this single thread.
        mHandler = new Handler(handlerThread.getLooper());
        mContext = context;
        stopScanDuringConnect = false;

        BluetoothManager mgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = mgr.getAdapter();
        // 1000 * 60 * 30 = 1,800,000 ms, so a running scan is restarted every 30 minutes.
        restartInterval = (1000*60*30);

        LogMessage("isLe2MPhySupported: " + mBtAdapter.isLe2MPhySupported());
        LogMessage("isLeCodedPhySupported: " + mBtAdapter.isLeCodedPhySupported());
        supportsCodedPHY = mBtAdapter.isLeCodedPhySupported();

        LogMessage("isOffloadedFilteringSupported: " + mBtAdapter.isOffloadedFilteringSupported());
        LogMessage("isOffloadedScanBatchingSupported: " + mBtAdapter.isOffloadedScanBatchingSupported());
    }

    /**
     * Filter and formatter shared by the scan paths: onScanResult forwards every result here, so
     * only records containing the pattern reach the host.
     */
    BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(-1 == findArray(scanRecord, dalvaViaManufacturerSpecificData)) {
                return;
            }
            // The message is the 17-character colon-separated address followed directly by the
            // Base64 of the whole scan record, so the host can split it at a fixed offset. DEFAULT
            // encoding can add newline characters to the Base64 part.
            String message = device.getAddress() + Base64.encodeToString(scanRecord, Base64.DEFAULT);
            SendMessageToBTLEInterface("OnPeripheralDiscovered",message);
        }
    };

    /**
     * Periodic restart. After stopLEScan, isScanning is false, so scheduleRestart takes its
     * not-scanning branch and posts the next restart at now + restartInterval before the scan
     * starts again.
     */
    Runnable mReStartTask = new Runnable() {
        @Override
        public void run() {
            try {
                DebugMessage("Restarting scanning");
                stopLEScan();
                scheduleRestart();
                startLEScan();
            }
            catch (Exception e) {
                ErrorMessage("Le Scan Restart failed with: " + (e.toString()));
            }
        }
    };

    /**
     * Posted 6000 ms after entering PendingStop. It only marks the grace period as over;
     * evalScanFSM then goes to Inactive unless a device is busy, and pendingStopEnded stays true
     * until a later evaluation finds no device busy.
     */
    Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            try {
                DebugMessage("Stop scanning task");
                pendingStopEnded = true;
                evalScanFSM();
            }
            catch (Exception e) {
                ErrorMessage("Stop failed with: " + (e));
           }
        }
    };

    /**
     * Registered by the start method. When the adapter turns off, the state machine drops to
     * Inactive; when it turns on again, a scan can start from Inactive.
     */
    BroadcastReceiver mBtReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The state value is only logged; evalScanFSM reads isEnabled itself.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                LogMessage("ACTION_STATE_CHANGED new state " + state);
                // The scan state belongs to the worker's thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        evalScanFSM();
                    }
                });
            }
        }
    };

    /**
     * Clears paused on the worker thread. Because paused starts true, no scan can begin until this
     * has run at least once.
     */
    public void onResume()
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                paused = false;
                evalScanFSM();
            }
        });
    }

    /**
     * Sets paused. A running scan moves to PendingStop and keeps running for up to 6000 ms, so a
     * quick pause and resume does not restart the scanner.
     */
    public void onPause() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                paused = true;
                evalScanFSM();
            }
        });
    }

    public void onDestroy()
    {
        try {
            mContext.unregisterReceiver(mBtReceiver);
        } catch (IllegalArgumentException e) {
            // DalvaViaStartBluetooth was never called.
        }
        // Runs ahead of queued work: the scan is stopped and every GATT handle closed before
        // quitting drops runnables still queued on the handler.
        mHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                // The lock matches the synchronized methods that also read and change
                // mGattConnections.
                synchronized (BluetoothWorker.this) {
                    stopLEScan();
                    // Closes the GATT handle of every device still in the map; the entries
                    // themselves stay, and no disconnect messages are sent to the host.
                    for (Object info : mGattConnections.values()) {
                        BluetoothGatt gatt = ((BTDeviceInfo) info).Gatt;
                        if (gatt != null) {
                            gatt.close();
                        }
                    }
                }
                // After quit, runnables still queued are dropped and later posts fail, so public
                // calls made after onDestroy have no effect.
                handlerThread.quit();
            }
        });
    }

    /**
     * Keeps at most one restart pending by removing any earlier one first. Example: scan started
     * at uptime 1,000,000 gives when = 2,800,000; at now = 2,000,000 it posts for 2,800,000, and
     * if now were already past when, the restart runs at once. postAtTime uses the same uptime
     * clock as SystemClock.uptimeMillis.
     */
    void scheduleRestart()
    {
        mHandler.removeCallbacks(mReStartTask);
        long now = SystemClock.uptimeMillis();
        if(isScanning) {
            long when = (lastScanStart + restartInterval);
            DebugMessage("scheduleRestart, isScanning is true. when = " + when + " now = " + now);
            if (when < now) {
                mHandler.post(mReStartTask);
            } else  {
                mHandler.postAtTime(mReStartTask, when);
            }
        } else
        {
            mHandler.postAtTime(mReStartTask, (now + restartInterval));
        }
    }

    /**
     * True from startLEScan until stopLEScan. It blocks a second start and gates the call to
     * stopScan.
     */
    boolean isScanning = false;

    long restartInterval;
    /**
     * Starts true; only onResume clears it.
     */
    boolean paused = true;
    /**
     * The OR of every device's busy flag, recomputed by updateBusy on each evaluation.
     */
    boolean busy = false;
    /**
     * The OR of every device's bAppIsConnecting flag, recomputed by updateBusy.
     */
    boolean connecting = false;
    /**
     * Starts true, so the host must call StartScanning before any scan runs.
     */
    boolean scanNotWanted = true;

    /**
     * Set by stopTask when the 6000 ms grace period ends; cleared each time PendingStop is
     * entered.
     */
    boolean pendingStopEnded = false;

    /**
     * Starts the scanner only when it is not already running and the adapter is enabled. A fresh
     * ScanCallback is built for each start and kept in mScanCallback so that stopLEScan can pass
     * the same instance. isScanning and lastScanStart are set even when no scanner is returned, so
     * the periodic restart tries again later.
     */
    void startLEScan()
    {
        DebugMessage("StartLEScan: " + isScanning);
        if(!isScanning && mBtAdapter.isEnabled()) {
            BluetoothLeScanner scanner = mBtAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                mScanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult scanResult) {
                        BluetoothDevice scanDevice = scanResult.getDevice();
                        byte[] bytes = scanResult.getScanRecord().getBytes();

                        mLeScanCallback.onLeScan(scanDevice, scanResult.getRssi(), bytes);
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        ErrorMessage("onScanFailed: " + errorCode);
                        super.onScanFailed(errorCode);
                    }
                };

                // Filter on manufacturer data under the given ID; findArray then checks each
                // result again.
                ScanFilter p = new ScanFilter.Builder().setManufacturerData(0x4C45,
                        new byte[] { 0, 0, 0, 0, 0 },
                        new byte[] { 0, 0, 0, 0, 0 }
                ).build();

                // Low-latency mode with every match reported gives one callback for each
                // advertisement received.
                ScanSettings.Builder builder = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);

                builder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);

                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                filters.add(p);
                scanner.startScan(filters, builder.build() , (ScanCallback)mScanCallback);
            }
            lastScanStart = SystemClock.uptimeMillis();
            isScanning = true;
        }
    }

    /**
     * Always cancels a pending restart first, so a scan stopped here is not restarted by the
     * timer. The scanner is told to stop only while the adapter is enabled, but isScanning is
     * cleared either way so a later start is not blocked.
     */
    void stopLEScan() {
        DebugMessage("StopLEScan");
        mHandler.removeCallbacks(mReStartTask);
        if(isScanning && mBtAdapter.isEnabled()) {
            BluetoothLeScanner scanner = mBtAdapter.getBluetoothLeScanner();
            if (scanner!= null) {
                if (mScanCallback!= null) {
                    scanner.stopScan((ScanCallback)mScanCallback);
                }
            }
            isScanning = false;
        }
        else
        {
            isScanning = false;
        }
    }

    /**
     * Returns the first index where the first two bytes of search match, or -1. Example: large
     * {7,3,4,9,9} and search {3,4,5} give i from 0 to 2, and i = 1 matches. A search shorter than
     * two bytes, or longer than largeBytes, never matches.
     */
    static public int findArray(byte[] largeBytes, byte[] search) {
        int largeBytesLength = largeBytes.length;
        int searchLength = search.length;

        if (searchLength == 0) {
            return -1;
        }

        for (int i = 0; i <= largeBytesLength - searchLength; i++) {
            // only the first two bytes of the pattern are compared
            if (search[0] == largeBytes[i] && 1 < searchLength && search[1] == largeBytes[i + 1]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Both entry points only post, so scanNotWanted changes on the worker thread like every other
     * scan flag.
     */
    public void StartScanning() { mHandler.post(startScanning);  }

    public void StopScanning() { mHandler.post(stopScanning);  }

    Runnable stopScanning = new Runnable() {
        @Override
        public void run() {
            scanNotWanted = true;
            evalScanFSM();
        }
    };

    Runnable startScanning = new Runnable() {
        @Override
        public void run() {
            scanNotWanted = false;
            evalScanFSM();
        }
    };


    /**
     * PendingStop keeps the scanner running while it waits for stopTask, for a new start request
     * or for a connect.
     */
    enum ScanState
    {
        Inactive,
        Scanning,
        PendingStop
    }
    ScanState currentState = ScanState.Inactive;

    /**
     * The busy value seen at the last transition or busy change. It lets evalScanFSM detect a
     * change in busy while the state itself stays the same.
     */
    boolean busySubState = false;
    /**
     * Recomputes both aggregate flags from every device in the map; with no devices both are
     * false. It is synchronized on the worker, like the map's other users.
     */
    synchronized void updateBusy()
    {
        connecting = false;
        busy = false;
        Iterator it = mGattConnections.values().iterator();
        while(it.hasNext())
        {
            BTDeviceInfo info = (BTDeviceInfo) it.next();
            connecting |= info.bAppIsConnecting;
            busy |= info.busy;
        }
    }

    /**
     * Scan state machine driven by flags. A scan starts only from Inactive, and only when enabled,
     * !paused, !scanNotWanted, !busy, !connecting and canScan all hold. A stop first waits in
     * PendingStop, where the scan keeps running, so a start request within 6000 ms resumes without
     * restarting the scanner.
     */
    void evalScanFSM()
    {
        try {
            // From API level S on, canScan is always true; on older levels it requires coarse
            // location permission.
            boolean canScan = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            boolean enabled = mBtAdapter.isEnabled();
            updateBusy();
            ScanState newState = currentState;

            // A disabled adapter forces Inactive from any state, which also runs stopLEScan on the
            // transition.
            if (!enabled) {
                newState = ScanState.Inactive;
            } else {
                switch (currentState) {
                    case Inactive:
                        if (!paused && !scanNotWanted && !busy && canScan) {
                            if (!connecting) {
                                newState = ScanState.Scanning;
                            }
                        }
                        break;
                    case Scanning:
                        // A connect in progress stops the scan at once, with no grace period, but
                        // only when no device operation is in flight; while busy, the state stays
                        // Scanning.
                        if (connecting && !busy) {
                            newState = ScanState.Inactive;
                        } else if (scanNotWanted || paused) {
                            newState = ScanState.PendingStop;
                        }
                        break;
                    case PendingStop:
                        // A start request during the grace period resumes directly. On entering
                        // Scanning, startLEScan returns early because isScanning is still true,
                        // and scheduleRestart keeps the original lastScanStart.
                        if (!scanNotWanted && !paused) {
                            newState = ScanState.Scanning;
                        } else if ((pendingStopEnded || connecting) && !busy) {
                            newState = ScanState.Inactive;
                        }
                        break;
                }
            }
            DebugMessage("evalFSM: isScanning:" + isScanning + " canScan:" + canScan
                + " stopScanDuringConnect: " + stopScanDuringConnect
                + " connecting: " + connecting
                + " busy:" + busy + " scanNotWanted:" + scanNotWanted + " paused:" + paused + " enabled:" + enabled + " current:" + currentState + " target:" + newState);
            // Only PendingStop has an exit action: cancelling stopTask so that an old timer cannot
            // set pendingStopEnded after the state has changed.
            if (currentState != newState) {
                switch (currentState) {
                    case Inactive:
                        break;
                    case Scanning:
                        break;
                    case PendingStop:
                        mHandler.removeCallbacks(stopTask);
                        break;
                }
                switch (newState) {
                    case Scanning:
                        // Scanning is entered while busy only from PendingStop, where the scanner
                        // is still running, so only the restart timer is left unscheduled until
                        // busy clears.
                        busySubState = busy;
                        if (!busy) {
                            scheduleRestart();
                            startLEScan();
                        }
                        break;
                    case Inactive:
                        stopLEScan();
                        break;
                    case PendingStop:
                        busySubState = busy;
                        pendingStopEnded = false;
                        // The scanner keeps running during the 6000 ms wait. If a device is busy,
                        // the periodic restart is cancelled so the scanner is not restarted during
                        // a GATT operation.
                        mHandler.postDelayed(stopTask, 6000);
                        if (busy) {
                            mHandler.removeCallbacks(mReStartTask);
                        }
                        break;

                }
                currentState = newState;
            } else {
                // Same state but busy changed: the restart timer is paused while any device has a
                // request in flight and scheduled again when none does. Example: Scanning with
                // busy going from false to true removes the restart; the next evaluation with busy
                // false calls scheduleRestart.
                if (busy != busySubState && currentState != ScanState.Inactive) {
                    busySubState = busy;
                    if (busy) {
                        mHandler.removeCallbacks(mReStartTask);
                    } else {
                        scheduleRestart();
                    }
                }
            }
        }
        catch(Exception se) {
            Log.e("BTLE", "evalScanFSM: "+se);
        }
    }

    /**
     * Per-device state and GATT callback. Most callbacks repost their work to the worker thread
     * and then continue the operation queue; onCharacteristicChanged instead reports directly on
     * the thread that delivered it.
     */
    class BTDeviceInfo extends BluetoothGattCallback {
        /**
         * Set while a connect started with stopScanDuringConnect waits for its outcome. updateBusy
         * ORs it into connecting.
         */
        public boolean bAppIsConnecting = false;
        BluetoothDevice device;
        /**
         * Keyed by UUID.toString(), which is lowercase, so the read and write methods only find a
         * uuid that the host passes in that form.
         */
        Map mCharacteristics = new HashMap();
        public BluetoothGatt Gatt;
        /**
         * Set during discovery; a non-null Fifo also marks the device as fully set up when a later
         * disconnect is classified.
         */
        public BluetoothGattCharacteristic Fifo;
        /**
         * Largest chunk WritePeripheralData sends in one write: 20, or 247 lowered to fit the
         * negotiated MTU.
         */
        public int fifoSize;
        /**
         * FIFO of pending LEOperations; NextOperation takes them from the head.
         */
        public Queue Operations = new LinkedList();
        /**
         * True while a started request waits for its callback. Unqualified busy in this class, and
         * in the anonymous operations created inside it, refers to this field, not to the worker's
         * aggregate flag.
         */
        private boolean busy = false;

        public BTDeviceInfo(BluetoothDevice dev) {
            device = dev;
        }

        public void connect() {
            // autoConnect false requests a direct connection; Gatt is only assigned once this runs
            // on the worker thread.
            Gatt = device.connectGatt(mContext, false, this, BluetoothDevice.TRANSPORT_LE);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            final BTDeviceInfo dev = this;
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    LogMessage("onConnectionStateChange mac: " + gatt.getDevice().getAddress() + " status: " + status + " newState: " + newState);
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTING) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        // Discovery continues setup in onServicesDiscovered; the host is not told
                        // anything until the queued setup finishes.
                        gatt.discoverServices();
                    }
                    else {
                        if (dev.Fifo != null) {
                            if (dev.getWorker().RemoveGatt(dev)) {
                                String mac = gatt.getDevice().getAddress();
                                LogMessage("OnPeripheralDisconnected( " + mac + " )");
                                SendMessageToBTLEInterface("OnPeripheralDisconnected", mac);
                            }
                            // Closed in both branches so the stack's client handle is released
                            // whether or not the device was still registered.
                            gatt.close();

                            BluetoothWorker worker = dev.getWorker();
                            if(worker.stopScanDuringConnect) {
                                dev.bAppIsConnecting = false;
                                worker.evalScanFSM();
                            }
                        } else
                        {
                            if (dev.getWorker().RemoveGatt(dev)) {
                                String mac = gatt.getDevice().getAddress();
                                LogMessage("OnPeripheralConnectFail( " + mac + " )");
                                SendMessageToBTLEInterface("OnPeripheralConnectFail", mac);
                            }
                            gatt.close();

                            BluetoothWorker worker = dev.getWorker();

                            if(worker.stopScanDuringConnect) {
                                dev.bAppIsConnecting = false;
                                worker.evalScanFSM();
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            super.onServicesDiscovered(gatt, status);
            final BTDeviceInfo dev = this;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        ErrorMessage("onServicesDiscovered failed");
                        gatt.disconnect();
                        return;
                    }
                    LogMessage("onServicesDiscovered(" + gatt.getDevice().getAddress() + ").");

                    BluetoothGattCharacteristic FifoTPI = null;
                    // Cleared so that a repeated discovery does not keep characteristics from an
                    // earlier pass.
                    dev.mCharacteristics.clear();
                    for (BluetoothGattService service : gatt.getServices()) {
                        for (final BluetoothGattCharacteristic gattchar : service.getCharacteristics()) {
                            LogMessage("onServicesDiscovered(" + gatt.getDevice().getAddress() + "), getCharacteristic: " + gattchar.getUuid());

                            // Notifying characteristics get local notification enabled here, and
                            // their descriptor writes are queued; others are stored straight into
                            // mCharacteristics.
                            if ((gattchar.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                                gatt.setCharacteristicNotification(gattchar, true);
                                // For notifying characteristics the fifo is chosen here.
                                // EL_SERVICE_SUPPORT_LONG is skipped entirely when coded PHY is
                                // unsupported. When it is supported, that characteristic always
                                // becomes the fifo with size 247, which the MTU answer lowers to fit,
                                // and overrides an earlier choice.
                                // Otherwise the first EL_SERVICE_SUPPORT or TPI_RESULT_DATA seen
                                // becomes the fifo with size 20. A candidate replaced this way is
                                // not added to mCharacteristics.
                                if (supportsCodedPHY || !EL_SERVICE_SUPPORT_LONG.equals(gattchar.getUuid())) {
                                    if (!supportsCodedPHY || !EL_SERVICE_SUPPORT_LONG.equals(gattchar.getUuid())) {
                                        if ((FifoTPI == null) && (EL_SERVICE_SUPPORT.equals(gattchar.getUuid()) || TPI_RESULT_DATA.equals(gattchar.getUuid()))) {
                                            // Only queues the descriptor write; nothing is sent
                                            // until NextOperation runs the queue.
                                            enableNotification(gatt, gattchar);
                                            dev.Fifo = gattchar;
                                            dev.fifoSize = 20;
                                            FifoTPI = gattchar;
                                        } else {
                                            enableNotification(gatt, gattchar);
                                            dev.mCharacteristics.put(gattchar.getUuid().toString(), gattchar);
                                        }
                                    } else {
                                        enableNotification(gatt, gattchar);
                                        dev.Fifo = gattchar;
                                        dev.fifoSize = 247;
                                        FifoTPI = gattchar;
                                    }

                                }
                            } else {
                                dev.mCharacteristics.put(gattchar.getUuid().toString(), gattchar);
                            }
                        }
                    }
                    // Added after the loop, so the chosen fifo is always readable by its UUID.
                    if (FifoTPI != null) {
                        dev.mCharacteristics.put(FifoTPI.getUuid().toString(), FifoTPI);
                    }
                    if (dev.Fifo != null) {
                        // Queued after every descriptor write, so the MTU exchange runs only once
                        // notification setup has finished.
                        if (dev.getWorker().supportsCodedPHY) {
                            dev.AddOperation(new LEOperation() {
                                @Override
                                public void run() {
                                    // busy is set before the request so that NextOperation stops
                                    // and waits for onMtuChanged.
                                    busy = true;
                                    if (!gatt.requestMtu(247)) {
                                        // No callback follows, and the MTU stays at 23.
                                        busy = false;
                                        dev.fifoSize = 20;
                                    }
                                }

                                @Override
                                public void onMtuChanged(BluetoothGatt gatt2, int mtu, int status2) {
                                    busy = false;
                                    if (status2 == BluetoothGatt.GATT_SUCCESS) {
                                        LogMessage("OnMtuChanged: MTU = " + mtu);
                                    } else {
                                        ErrorMessage("(" + status2 + ") Failed to request MTU 247. Reverting to: " + mtu);
                                    }
                                    // A chunk fits the MTU in force less the 3-byte header.
                                    dev.fifoSize = Math.min(dev.fifoSize, mtu - 3);
                                }
                            });
                        }
                        // Last setup step. It does not set busy, and the announcement is posted,
                        // so the host hears OnPeripheralConnected only after every earlier queued
                        // step has completed.
                        dev.AddOperation(new LEOperation() {
                            @Override
                            void run() {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        LogMessage("OnPeripheralConnected " + gatt.getDevice().getAddress());

                                        String mac = dev.Gatt.getDevice().getAddress();
                                        SendMessageToBTLEInterface("OnPeripheralConnected", mac);
                                        BluetoothWorker worker = dev.getWorker();
                                        if (worker.stopScanDuringConnect) {
                                            dev.bAppIsConnecting = false;
                                            worker.evalScanFSM();
                                        }
                                    }
                                });
                            }
                        });
                        // Starts the queue; each step with a callback continues it from that
                        // callback.
                        dev.NextOperation();

                    } else {
                        // Queued descriptor writes are dropped. The device is removed before
                        // disconnecting, so the later disconnect callback finds RemoveGatt false
                        // and stays silent; the failure is reported here instead.
                        dev.Operations.clear();
                        ErrorMessage("no fifo found...");
                        dev.getWorker().RemoveGatt(dev);
                        gatt.disconnect();

                        String mac = gatt.getDevice().getAddress();
                        LogMessage("OnPeripheralConnectFail( " + mac + " )");
                        SendMessageToBTLEInterface("OnPeripheralConnectFail", mac);

                        BluetoothWorker worker = dev.getWorker();
                        if (worker.stopScanDuringConnect) {
                            dev.bAppIsConnecting = false;
                            worker.evalScanFSM();
                        }

                    }
                }
            });
        }
        /**
         * Queues a write of ENABLE_NOTIFICATION_VALUE to the characteristic's client configuration
         * descriptor, the Bluetooth standard 0x2902 descriptor. The step stays busy until
         * onDescriptorWrite.
         */
        private void enableNotification(final BluetoothGatt gatt, final BluetoothGattCharacteristic gattchar) {
            final BluetoothGattDescriptor desc =
                    gattchar.getDescriptor(BT_CLIENTCONFIG);
            AddOperation(new LEOperation() {
                @Override
                public void run() {
                    busy = true;
                    desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(desc)) {
                        ErrorMessage("writeDescriptor failed");
                        // No callback follows a refused request, so the step ends here.
                        busy = false;
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt2, BluetoothGattDescriptor descriptor, int status) {
                    busy = false;
                }
            });
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            super.onMtuChanged(gatt, mtu, status);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(current != null) {
                        current.onMtuChanged(gatt, mtu, status);
                    }
                    NextOperation();
                }
            });
        }


        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        LogMessage("onCharacteristicRead: " + (status == BluetoothGatt.GATT_SUCCESS ? "GATT_SUCCESS" : "GATT_FAILURE") + " ( " + status + " )on " + gatt.getDevice().getAddress());
                    }
                    if (current != null) {
                        current.onCharacteristicRead(gatt, characteristic, status);
                    }
                    NextOperation();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        LogMessage("onCharacteristicWrite: " + (status == BluetoothGatt.GATT_SUCCESS ? "GATT_SUCCESS" : "GATT_FAILURE") + " ( " + status + " )on " + gatt.getDevice().getAddress());
                    }
                    if (current != null) {
                        current.onCharacteristicWrite(gatt, characteristic, status);
                    }
                    NextOperation();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            ReportData(gatt,characteristic);
        }

        /**
         * Message is the address, then the UUID string, then the value in lowercase hex. Example:
         * bytes 0x1A, 0xF0 give "1af0"; 0xF0 is -16 as a byte, -16 >> 4 is -1, and masking with
         * 0x0f gives 15, which is 'f'. Null or empty values are not reported.
         */
        private void ReportData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic != null && characteristic.getValue() != null) {
                if (characteristic.getValue().length > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(gatt.getDevice().getAddress());
                    sb.append(characteristic.getUuid().toString());
                    for (byte b : characteristic.getValue()) {
                        sb.append(HEX_CHARS[(b >> 4) & 0x0f]);
                        sb.append(HEX_CHARS[b & 0x0f]);
                    }

                    SendMessageToBTLEInterface("OnPeripheralData", sb.toString());
                }
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogMessage("onDescriptorWrite: " + (status == BluetoothGatt.GATT_SUCCESS ? "GATT_SUCCESS" : "GATT_FAILURE"));
                    if (current != null) {
                        current.onDescriptorWrite(gatt, descriptor, status);
                    }
                    NextOperation();
                }
            });
        }

        @Override
        public void onReliableWriteCompleted(final BluetoothGatt gatt, final int status) {
            super.onReliableWriteCompleted(gatt, status);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogMessage("onReliableWriteCompleted: " + (status == BluetoothGatt.GATT_SUCCESS ? "GATT_SUCCESS" : "GATT_FAILURE"));
                    if (current != null) {
                        current.onReliableWriteCompleted(gatt, status);
                    }
                    NextOperation();
                }
            });
        }
                
        /**
         * Only enqueues; the caller must run NextOperation for the step to start.
         */
        private synchronized void AddOperation(LEOperation op) {
            Operations.add(op);
        }

        /**
         * Stays set after its step finishes, so any callback goes to the most recently started
         * operation.
         */
        private LEOperation current;
        /**
         * Starts operations back to back until one sets busy. One that does not set busy, or whose
         * request is refused, lets the next run at once. The scan state is re-evaluated every
         * time, so a change in busy is seen right away.
         */
        private synchronized void NextOperation() {
            while ((!busy) && (!Operations.isEmpty())) {
                current = (LEOperation) Operations.remove();
                current.run();
            }
            getWorker().evalScanFSM();
        }

        final BluetoothWorker getWorker() {
            return BluetoothWorker.this;
        }
    }

    /**
     * Base for queued GATT steps. A step that sets busy must override the callback its request
     * produces, since these defaults only log and leave busy set, which keeps that device's queue
     * stopped.
     */
    abstract class LEOperation {
        abstract void run();
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            ErrorMessage("onCharacteristicWrite, but no handler is implemented");
        }
       public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            ErrorMessage("onCharacteristicRead, but no handler is implemented");
        }
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            ErrorMessage("onDescriptorWrite, but no handler is implemented");
        }
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            ErrorMessage("onReliableWriteCompleted, but no handler is implemented");
        }

        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            ErrorMessage("onMtuChanged, but no handler is implemented");
        }
    }

    private HandlerThread handlerThread;
    private Handler mHandler;

    private BluetoothAdapter mBtAdapter;
    private Context mContext;
    private SendMessageCallback sendMessage;
    final UUID EL_MEASUREMENT_SERVICE = UUID.fromString("b9666cfa-52fd-11e5-885d-feff819cdc9f");
    final UUID EL_SERVICE_SUPPORT = UUID.fromString("b9667132-52fd-11e5-885d-feff819cdc9f");

    final UUID EL_SERVICE_SUPPORT_LONG = UUID.fromString("b96670ed-52fd-11e5-885d-feff819cdc9f");

    final UUID EL_MEASUREMENT_DATA = UUID.fromString("b9666f98-52fd-11e5-885d-feff819cdc9f");
    /**
     * Standard client characteristic configuration descriptor, written to turn notifications on.
     */
    final UUID BT_CLIENTCONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    final UUID TPI_RESULT_DATA = UUID.fromString("e998947b-a696-4137-9115-7a68bd234ace");
    /**
     * Address string to BTDeviceInfo; it is read and changed under the worker's lock.
     */
    Map mGattConnections = new HashMap();

    /**
     * Registers the adapter-state receiver. onDestroy tolerates the case where this never ran.
     */
    public synchronized void DalvaViaStartBluetooth()
    {
        LogMessage("DalvaViaStartBluetooth");
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mBtReceiver, filter);
    }

    /**
     * The callback of the current scan, kept so that stopLEScan can stop exactly that scan.
     */
    Object mScanCallback;

    /**
     * Returns true once the connect is queued; the outcome arrives later as OnPeripheralConnected
     * or OnPeripheralConnectFail. checkBluetoothAddress accepts only uppercase hex, so the map key
     * from getAddress matches the mac passed in.
     */
    public boolean ConnectPeripheral(final String mac) {
        synchronized (this) {

            if (BluetoothAdapter.checkBluetoothAddress(mac)) {
                // A known address is removed from the map and disconnected instead of connected
                // again. Because it is removed first, its later disconnect callback sends nothing,
                // and the host must call again to reconnect.
                if (mGattConnections.containsKey(mac)) {
                    ErrorMessage("ConnectPeripheral, already known mac: " + mac);

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (BluetoothWorker.this) {
                                BTDeviceInfo info = (BTDeviceInfo) mGattConnections.get(mac);
                                mGattConnections.remove(mac);
                                info.Gatt.disconnect();
                            }
                        }
                    });

                    return false;
                }
                if (!mBtAdapter.isEnabled()) {
                    ErrorMessage("BT adapter is NOT enabled");
                    return false;
                }

                LogMessage("ConnectPeripheral( " + mac + " )");
                BluetoothDevice dev = mBtAdapter.getRemoteDevice(mac);


                final BTDeviceInfo info = new BTDeviceInfo(dev);
                mGattConnections.put(dev.getAddress(), info);
                if(stopScanDuringConnect) {
                    // The connecting mark is posted first and the connect 500 ms later, so the
                    // state machine can stop the scan before the GATT connect begins.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            info.bAppIsConnecting = true;
                            evalScanFSM();
                        }
                    });
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            info.connect();
                        }
                    }, 500);
                } else {

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            info.connect();
                        }
                    });
                }
                return true;
            } else {
                ErrorMessage("wrong mac address supplied: " + mac);
                return false;
            }
        }
    }

    void LogMessage(String msg)
    {
        Log.i("BTLE", msg);
    }
    /**
     * Discards its argument, so the state machine trace text is built but never logged.
     */
    void DebugMessage(String msg)
    {
    }
    void ErrorMessage(String msg)
    {Log.e("BTLE", msg);}

    /**
     * Only requests the disconnect; the entry is removed and OnPeripheralDisconnected is sent
     * later, from onConnectionStateChange.
     */
    public void DisconnectPeripheral(final String mac) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BluetoothWorker.this) {
                    LogMessage("DisconnectPeripheral( " + mac + " )");
                    if (mGattConnections.containsKey(mac)) {
                        BTDeviceInfo dev = (BTDeviceInfo) mGattConnections.get(mac);
                        dev.Gatt.disconnect();
                    } else {
                        ErrorMessage("DisconnectPeripheral, unknown mac: " + mac);
                    }
                }
            }
        });
    }

    /**
     * Removes the entry and reports OnPeripheralDisconnected at once, so the later state-change
     * callback finds the device gone and stays silent.
     */
    public void CancelConnectPeripheral(final String mac)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BluetoothWorker.this) {
                    LogMessage("CancelConnectPeripheral( " + mac + " )");
                    if (mGattConnections.containsKey(mac)) {
                        BTDeviceInfo info = (BTDeviceInfo) mGattConnections.get(mac);
                        RemoveGatt(info);
                        info.Gatt.disconnect();
                        LogMessage("OnPeripheralDisconnected( " + mac + " )");
                        SendMessageToBTLEInterface("OnPeripheralDisconnected", mac);
                    } else {
                        ErrorMessage("CancelConnectPeripheral, unknown mac: " + mac);
                    }
                }
            }
        });
    }

    /**
     * Splits data into fifoSize chunks, each queued as its own write. Example: with fifoSize 20,
     * 45 bytes become pieces of 20, 20 and 5, written in that order.
     */
    public void WritePeripheralData(final String mac, final byte[] data, int length)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BluetoothWorker.this) {
                    if (mGattConnections.containsKey(mac)) {
                        if (data.length != length) {
                            ErrorMessage("TODO: fix length mismatch");
                        }
                        BTDeviceInfo state = (BTDeviceInfo) mGattConnections.get(mac);
                        // Fifo is set only by a successful discovery, so writes before setup are
                        // rejected.
                        if (state.Fifo == null) {
                            ErrorMessage("WritePeripheralData, fifo is not configured yet");
                            return;
                        }
                        if (data.length >= state.fifoSize) {
                            for (int i = 0; i < data.length; i += state.fifoSize) {
                                byte[] piece = new byte[Math.min(state.fifoSize, data.length - i)];
                                System.arraycopy(data, i, piece, 0,piece.length);
                                AddWriteOperation(state, piece);
                            }
                        } else {
                            AddWriteOperation(state, data);
                        }
                        // Starts the writes if the device is idle; otherwise they run after the
                        // operations already queued.
                        state.NextOperation();
                    } else {
                        ErrorMessage("WritePeripheralData, unknown mac: " + mac);
                    }
                }
            }
        });
    }

    /**
     * One fifo write. busy is cleared on the write callback whatever its status, so a failed chunk
     * does not stop the chunks after it.
     */
    private void AddWriteOperation(final BTDeviceInfo state, final byte[] data) {
        state.AddOperation(new LEOperation() {
            @Override
            public void run() {
                state.busy = true;
                state.Fifo.setValue(data);
                if (!state.Gatt.writeCharacteristic(state.Fifo)) {
                    ErrorMessage("WritePeripheralData, writeCharacteristic failed");
                    state.busy = false;
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                state.busy = false;
            }
        });
    }

    /**
     * The uuid is checked when the request is handled and looked up again when the read runs.
     */
    public void ReadCharacteristicValue(final String mac, final String uuid) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BluetoothWorker.this) {
                    if (mGattConnections.containsKey(mac)) {
                        final BTDeviceInfo state = (BTDeviceInfo) mGattConnections.get(mac);
                        if (!state.mCharacteristics.containsKey(uuid)) {
                            ErrorMessage("ReadCharacteristicValue, unknown uuid: " + uuid);
                            return;
                        }
                        state.AddOperation(new LEOperation() {
                            @Override
                            public void run() {
                                state.busy = true;
                                if (!state.Gatt.readCharacteristic((BluetoothGattCharacteristic) state.mCharacteristics.get(uuid))) {
                                    ErrorMessage("ReadCharacteristicValue, readCharacteristic failed");
                                    state.busy = false;
                                }
                            }

                            @Override
                            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                                LogMessage("onCharacteristicRead: " + (status == BluetoothGatt.GATT_SUCCESS ? "GATT_SUCCESS" : "GATT_FAILURE") + " on " + gatt.getDevice().getAddress());
                                state.busy = false;
                                // Successful read results reach the host as OnPeripheralData, the
                                // same as notifications.
                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    state.ReportData(gatt,characteristic);
                                }
                            }

                        });
                        state.NextOperation();
                    } else {
                        ErrorMessage("ReadCharacteristicValue, unknown mac: " + mac);
                    }
                }
            }
        });
    }

    /**
     * Writes to any recorded characteristic by its lowercase UUID string, queued behind the
     * device's other operations.
     */
    public void WriteCharacteristicValue(final String mac, final String uuid, final byte[] data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BluetoothWorker.this) {
                    if (mGattConnections.containsKey(mac)) {
                        final BTDeviceInfo state = (BTDeviceInfo) mGattConnections.get(mac);
                        if (!state.mCharacteristics.containsKey(uuid)) {
                            ErrorMessage("WriteCharacteristicValue, unknown uuid: " + uuid);
                            return;
                        }
                        state.AddOperation(new LEOperation() {
                            @Override
                            public void run() {
                                BluetoothGattCharacteristic characteristic =(BluetoothGattCharacteristic) state.mCharacteristics.get(uuid);
                                characteristic.setValue(data);
                                state.busy = true;
                                if (!state.Gatt.writeCharacteristic(characteristic)) {
                                    ErrorMessage("WriteCharacteristicValue, writeCharacteristic failed");
                                    state.busy = false;
                                }
                            }

                            @Override
                            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                                LogMessage("onCharacteristicWrite: " + (status == BluetoothGatt.GATT_SUCCESS ? "GATT_SUCCESS" : "GATT_FAILURE") + " on " + gatt.getDevice().getAddress());
                                state.busy = false;
                            }

                        });
                        state.NextOperation();
                    } else {
                        ErrorMessage("WriteCharacteristicValue, unknown mac: " + mac);
                    }
                }
            }
        });
    }
    /**
     * Synchronized so that messages from the worker thread and from notification callbacks are
     * delivered one at a time. With no callback set, messages are dropped.
     */
    synchronized void SendMessageToBTLEInterface(String method,String message){
        if(sendMessage != null)sendMessage.onMessage(  method,message);
    }

    /**
     * Removes by value, because callers hold the device and not its key. The return value tells
     * the caller whether the device was still registered, so only the first of several competing
     * paths reports to the host.
     */
    private synchronized boolean RemoveGatt(BTDeviceInfo dev) {
        boolean bRemoved = mGattConnections.containsValue(dev);
        DebugMessage("RemoveGatt on mac " + dev.device.getAddress() + ": " + bRemoved);
        if (bRemoved) {
            mGattConnections.values().remove(dev);
        }
        return bRemoved;
    }
}
