package com.brabevel

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.brabevel.core.management.ConfigurationManager
import com.brabevel.core.nativecore.wrappers.Plog
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Scans for BLE advertisements in cycles, a scan window of scanDuration ms then a silence of
 * silenceDuration ms, and hands every result to its ScanStateListeners.
 */
class CycledLeScanner private constructor(
    private val context: Context,
    private var scanDuration: Long,
    private var silenceDuration: Long,
    private var isForeground: Boolean
) {
    /**
     * Copy-on-write, so listeners may be added or removed while a scan callback iterates over
     * them.
     */
    private val listeners = CopyOnWriteArraySet<ScanStateListener>()
    /**
     * scanLock guards scanner. This object's monitor guards scheduler and the configured values.
     */
    private val scanLock = Any()
    private var filters: List<ScanFilter>? = null
    /**
     * Volatile because startScan reads it under scanLock, not under this object's monitor.
     */
    @Volatile
    private var scheduler: CycleScheduler? = null
    private var scanner: BluetoothLeScanner? = null

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            listeners.forEach { it.onScanResult(result) }
        }

        override fun onBatchScanResults(results: List<ScanResult>) {
            // Batched results reach listeners one at a time, the same way single results do.
            results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
        }

        override fun onScanFailed(errorCode: Int) {
            Plog.w("BLE scan failed, error code $errorCode")
        }
    }

    fun addListener(listener: ScanStateListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ScanStateListener) {
        listeners.remove(listener)
    }

    /**
     * The durations take effect when start or applyConfig next creates the cycle. isForeground is
     * read at every scan start.
     */
    @Synchronized
    fun configure(scanDuration: Long, silenceDuration: Long, isForeground: Boolean) {
        this.scanDuration = scanDuration
        this.silenceDuration = silenceDuration
        this.isForeground = isForeground
    }

    /**
     * Read at every scan start. Null scans without filters.
     */
    fun setFilters(filters: List<ScanFilter>?) {
        this.filters = filters
    }

    /** Restarts the cycles with the configured durations and filters. */
    fun applyConfig() {
        // stop must run first, because start does nothing while a scheduler exists.
        stop()
        start()
    }

    /** Does nothing while the cycles already run. */
    fun start() {
        // Only the null check and the creation happen under the lock. Starting the cycle runs
        // outside it.
        val cycle = synchronized(this) {
            if (scheduler != null) return
            // The scheduler starts a scan after startDelay (the silence) and stops it after stopDelay
            CycleScheduler(CycledLeScanner::class.java.simpleName, silenceDuration, scanDuration, ::startScan, ::stopScan)
                    .also { scheduler = it }
        }
        cycle.start()
        cycle.restartCycle()
    }

    fun stop() {
        // Clearing scheduler under the lock makes a startScan that runs later return early.
        val cycle = synchronized(this) { scheduler.also { scheduler = null } }
        cycle?.stop()
        // Ends a scan that is running right now. If none is running, nothing happens.
        stopScan()
    }

    private fun startScan() {
        synchronized(scanLock) {
            // A cycle step that was already due when stop() ran starts nothing
            if (scheduler == null) return
            // No scanner while Bluetooth is off; the next cycle tries again
            val leScanner = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)
                    ?.adapter?.bluetoothLeScanner ?: return
            // Any scan left from the previous window is stopped before a new one starts on the
            // same callback.
            scanner?.stopScan(callback)
            val mode = if (isForeground) ScanSettings.SCAN_MODE_LOW_LATENCY else ScanSettings.SCAN_MODE_LOW_POWER
            leScanner.startScan(filters, ScanSettings.Builder().setScanMode(mode).build(), callback)
            // Remembered so that stopScan stops this same scanner instance.
            scanner = leScanner
        }
    }

    private fun stopScan() {
        synchronized(scanLock) {
            // With no scan running, it returns here, so listeners get onScanStopped only after a
            // real scan.
            val leScanner = scanner ?: return
            scanner = null
            try {
                leScanner.stopScan(callback)
            } catch (e: IllegalStateException) {
                Plog.v("Bluetooth is off, the scan has already ended")
            }
        }
        // Listeners are told outside scanLock, so a listener may call back into this scanner.
        listeners.forEach { it.onScanStopped() }
    }

    companion object {
        /**
         * scanPeriod becomes the scan window and betweenScanPeriod the silence, both in ms.
         */
        @JvmStatic
        fun create(context: Context, scanPeriod: Long, betweenScanPeriod: Long, isForeground: Boolean,
                   geofenceEventHandler: GeofenceEventHandler, configurationManager: ConfigurationManager) =
                CycledLeScanner(context, scanPeriod, betweenScanPeriod, isForeground)
    }
}
