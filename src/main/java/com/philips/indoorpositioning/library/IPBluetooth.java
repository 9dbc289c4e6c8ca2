/*
 * Scans for Bluetooth LE advertisements and hands them to native code in 200 ms batches, through a
 * direct buffer that native code receives once at construction. start() posts to a single worker
 * thread, which sets running and asks for fine-location permission. The permission callback then
 * registers a Bluetooth state receiver and starts a low-latency scan. Scan callbacks and state
 * changes only post runnables, so the batch array, the window end time and the clock reference are
 * touched on the worker thread alone. Each posted runnable checks running, so work queued before
 * stop() is dropped, and failures reach native code as integer codes.
 */
package com.philips.indoorpositioning.library;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.philips.codedlightcommon.PermissionRequest;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class IPBluetooth implements PermissionRequest.Callback {

    private static final String TAG = IPBluetooth.class.getSimpleName();
    private static final boolean DEBUG = false;

    /*
     * Maximum number of advertisements kept per batch
     */
    static final int MAX_NUM_RSSI = 200;

    /*
     * Length of one batch: 200ms in nanoseconds
     */
    static final long MAX_RSSI_DT_NS = 200000000;

    static {
        System.loadLibrary("indoorpositioning");
    }

    private boolean isBleSupported = false;
    private BluetoothAdapter btAdapter;
    private BluetoothLeScanner btLeScanner;
    /**
     * True between StartRunnable and StopRunnable; each worker runnable returns early when it is
     * false.
     */
    private boolean running;
    /**
     * True once the state receiver is registered, so StopRunnable unregisters only a receiver that
     * was registered.
     */
    private boolean started;

    /*
     * Reference points that map Bluetooth timestamps onto the system clock
     */
    private long btTimestampFrame0, systemTimestampFrame0;

    /**
     * Shared with native code via initBatchBuffer. A batch is a 4-byte count plus 44 bytes per
     * entry (8-byte timestamp, 4-byte RSSI, 32 advertisement bytes), so a full batch of 200 takes
     * 8,804 bytes and fits the 10,240 allocated.
     */
    private ByteBuffer batchBuffer = ByteBuffer.allocateDirect(10240);

    /**
     * End of the current window in nanoseconds on the corrected clock; the first advertisement
     * stamped after it closes the batch.
     */
    long batch_stop_time;
    /**
     * Number of entries filled in rssis for the current window, from 0 to MAX_NUM_RSSI.
     */
    int rssi_index;

    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (final ScanResult result : results) {
                receivedAdvertisement(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d(TAG, "errorCode:" + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            receivedAdvertisement(result);
        }

    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // Power-off is reported via the worker thread, and power-on restarts scanning
                    // there, so the check of running happens on that thread in both cases.
                    case BluetoothAdapter.STATE_OFF:
                        errorAsync(Error.IPBLUETOOTH_ERROR_POWERED_OFF);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        handler.post(new StartBleScan());
                        break;
                }
            }
        }
    };

    /*
     * Set once the timestamp reference points have been taken
     */
    private boolean once = false;

    /**
     * One advertisement: corrected timestamp in ns, RSSI value, and the first 32 bytes of the raw
     * scan record, zero-padded when shorter.
     */
    class iprssi_t {
        long timestamp;
        int value;
        byte advData[] = new byte[32];
    }

    /**
     * Entries of the open window; slots at or past rssi_index may hold objects from earlier
     * windows and are never written to the buffer.
     */
    iprssi_t rssis[] = new iprssi_t[MAX_NUM_RSSI];

    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Passed as the first argument to each native method.
     */
    private long nativeCookie;

    private PermissionRequest permission;

    /* jni */
    private native void initBatchBuffer(long nativeCookie, ByteBuffer batchBuffer);
    private native void receivedAdvertisements(long nativeCookie);
    private native int error(long nativeCookie, int error);
    /* jni */

    public static Context context;

    /**
     * Requires the static context to be set first. Starts the worker, gives native code the batch
     * buffer before any scan can fill it, and registers this object as the permission callback.
     */
    public IPBluetooth(long nativeCookie) {
        if (context == null) {
            throw new RuntimeException("A context should have been provided to the IPBle wrapper before it is instantiated");
        }

        /*
         * Worker thread that serializes all Bluetooth handling
         */
        handlerThread = new HandlerThread("ipbluetooth-worker");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        this.nativeCookie = nativeCookie;

        initBatchBuffer(nativeCookie, batchBuffer);

        permission = new PermissionRequest(context, Manifest.permission.ACCESS_FINE_LOCATION, this);
    }

    public void deinit() {
        // quitSafely lets messages already due run before the looper stops; join then waits for
        // the thread to end.
        handlerThread.quitSafely();
        try {
            handlerThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted while joining worker thread!");
        }
    }

    private boolean isBleAvailable() {
        // The assignment stores the feature check; the adapter is looked up only when BLE is
        // supported, and a null default adapter also counts as unavailable.
        if (isBleSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        return isBleSupported && btAdapter != null;
    }

    public void start() {
        handler.post(new StartRunnable());
    }

    public void stop() {
        handler.post(new StopRunnable());
    }

    private void startBLEScanning() {
        try {
            // With the adapter off no scan starts and a powered-off error is sent; a later
            // STATE_ON broadcast posts StartBleScan to try again.
            if (btAdapter.isEnabled()) {
                btLeScanner = btAdapter.getBluetoothLeScanner();
                ScanSettings settings;
                List<ScanFilter> filters;
                filters = new ArrayList<>();
                // A single empty filter matches every advertisement.
                filters.add((new ScanFilter.Builder()).build());

                settings = (new ScanSettings.Builder())
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                btLeScanner.startScan(filters, settings, scanCallback);
            } else {
                error(Error.IPBLUETOOTH_ERROR_POWERED_OFF);
            }
        } catch (SecurityException e) {
            error(Error.IPBLUETOOTH_ERROR_NO_ACCESS);
        }
    }

    @Override
    public void onPermissionResult(final boolean result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skipped if stop() ran before the permission answer arrived. The batch count is
                // reset and the window end set to now, so entries from an earlier run are not
                // sent.
                if (running) {
                    rssi_index = 0;
                    batch_stop_time = SystemClock.elapsedRealtimeNanos();
                    if (result) {
                        if (isBleAvailable()) {
                            context.registerReceiver(receiver,
                                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

                            /*
                             * Start BLE scanning
                             */
                            startBLEScanning();
                            // Set even when the adapter was off and no scan began, because the
                            // receiver is registered either way and must be unregistered on stop.
                            started = true;
                        } else {
                            error(Error.IPBLUETOOTH_ERROR_UNAVAILABLE);
                        }
                    } else {
                        error(Error.IPBLUETOOTH_ERROR_NO_ACCESS);
                    }
                }
            }
        });
    }

    private class StartBleScan implements Runnable {
        @Override
        public void run() {
            if (running) {
                //Start BLE scanning
                startBLEScanning();
            }
        }
    }

    private void errorAsync(Error error) {
        handler.post(new BluetoothError(error));
    }

    /**
     * Calls native code directly, for use on the worker thread; errorAsync posts the same report
     * instead.
     */
    private void error(Error error) {
        error(nativeCookie, error.getValue());
    }

    private class BluetoothError implements Runnable {

        private Error error;

        public BluetoothError (Error error) {
            this.error = error;
        }

        @Override
        public void run() {
            if (running) {
                error(nativeCookie, error.getValue());
            }
        }
    }


    private void receivedAdvertisement(ScanResult result) {

        // Runs on the scanner's callback thread; the values are read here and handed to the
        // worker, which owns the batch state.
        ScanRecord scanRecord = result.getScanRecord();

        dump(scanRecord);

        handler.post(new AdvertisementRunnable(
                result.getTimestampNanos(),
                result.getRssi(),
                scanRecord.getBytes()));
    }

    private class AdvertisementRunnable implements Runnable {

        private long timestamp;
        private int rssi;
        private byte advData[];

        public AdvertisementRunnable(long timestamp, int rssi, byte advData[]) {
            this.timestamp = timestamp;
            this.rssi = rssi;
            this.advData = advData;
        }

        @Override
        public void run() {

            if (running) {

                // Maps the Bluetooth timestamp onto the elapsed-realtime clock so it can be
                // compared with batch_stop_time.
                long correctedTimestamp = getCorrectedTimestamp(timestamp);

                iprssi_t iprssi = new iprssi_t();
                iprssi.timestamp = correctedTimestamp;
                // Copies at most 32 bytes; a longer scan record is cut, a shorter one leaves the
                // rest zero.
                System.arraycopy(advData, 0, iprssi.advData, 0, Math.min(advData.length, iprssi.advData.length));
                iprssi.value = rssi;

                /*
                 * Hand the collected batch to native code every 200ms of data
                 */
                if (iprssi.timestamp > batch_stop_time) {

                    // The batch is written before the new advertisement is stored, so that
                    // advertisement opens the next window. ByteBuffer writes big-endian by
                    // default: count first, then each entry in order.
                    batchBuffer.rewind();
                    batchBuffer.putInt(rssi_index);

                    for (int i=0; i < rssi_index; i++) {
                        batchBuffer.putLong(rssis[i].timestamp);
                        batchBuffer.putInt(rssis[i].value);

                        batchBuffer.put(rssis[i].advData, 0, rssis[i].advData.length);
                    }

                    // After native code reads the batch, the window end moves to the next 200 ms
                    // boundary. Example: timestamp 1,234,567,890 ns gives 1,234,567,890 -
                    // 34,567,890 + 200,000,000 = 1,400,000,000.
                    receivedAdvertisements(nativeCookie);

                    /*
                     * The new stop time is the timestamp - orphan timestamp (that is not a multiple
                     * of 200ms):
                     */
                    batch_stop_time = (iprssi.timestamp - (iprssi.timestamp % MAX_RSSI_DT_NS)) + MAX_RSSI_DT_NS;

                    /*
                     * Reset rssi index
                     */
                    rssi_index = 0;
                }

                // Past 200 entries in one window, further advertisements are dropped until the
                // next flush.
                if (rssi_index < MAX_NUM_RSSI) {
                    rssis[rssi_index++] =  iprssi;
                }
            }
        }
    }


    private static void reverse(byte[] array) {
        if (array == null) {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    /**
     * The first call pins both reference points; later results keep the Bluetooth-clock spacing.
     * Example: references 5,000 and 9,000 map Bluetooth time 5,300 to 9,300.
     */
    private long getCorrectedTimestamp(long btTimestamp) {
        if (!once) {
            once = true;

            btTimestampFrame0 = btTimestamp;
            systemTimestampFrame0 = SystemClock.elapsedRealtimeNanos();
        }
        return (btTimestamp - btTimestampFrame0) + systemTimestampFrame0;
    }

    private class StartRunnable implements Runnable {
        @Override
        public void run() {
            // Set before asking for permission, so the check in onPermissionResult sees it.
            running = true;
            permission.request();
        }
    }

    private class StopRunnable implements Runnable {
        @Override
        public void run() {
            // Cleared first, so advertisement or error runnables still queued after this do
            // nothing.
            running = false;
            if (isBleAvailable() && started) {
                context.unregisterReceiver(receiver);
                started = false;

                try {
                    // Scanning is only stopped while the adapter is on; a SecurityException here
                    // is ignored.
                    if (btAdapter.isEnabled()) {
                        btLeScanner = btAdapter.getBluetoothLeScanner();
                        btLeScanner.stopScan(scanCallback);
                    }
                } catch (SecurityException ignored) {

                }
            }
        }
    }

    private void dump(ScanRecord scanRecord) {}

    /**
     * Codes reach native code as their int value.
     */
    private enum Error {
        IPBLUETOOTH_ERROR_NO_ACCESS(0),
        IPBLUETOOTH_ERROR_POWERED_OFF(1),
        IPBLUETOOTH_ERROR_UNAVAILABLE(2);

        private final int VALUE;

        Error(int value) {
            this.VALUE = value;
        };

        public int getValue() {
            return this.VALUE;
        }
    }
}
