/*
 * Coordinates one shared cycled BLE scanner for several result listeners, each registered with its
 * own BleScanConfig. Registering or removing a listener updates the map under lock and
 * reconfigures on the calling thread. The first registration schedules the receiver and listener
 * hookups on the worker thread, and removing the last listener schedules their teardown.
 * Bluetooth, location, screen and feature-state callbacks start, stop or reconfigure the scanner.
 * Reconfiguration checks permissions and services first, then merges all listener configs into one
 * and pushes it to the scanner only when it differs from the last applied config. Scan results are
 * fanned out to every listener on the worker thread.
 */
package com.brabevel

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Process

import com.brabevel.core.feature.FeatureAvailabilityCoordinator
import com.brabevel.core.management.AppStateManager
import com.brabevel.core.management.Pointr
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.receiver.BluetoothStateChangeReceiver
import com.brabevel.core.receiver.ScreenOnOffReceiver

import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

internal class BleScanCoordinator(
        private val context: Context,
        private val cycledLeScanner: CycledLeScanner,
        private val appStateManager: AppStateManager,
        private val featureAvailabilityCoordinator: FeatureAvailabilityCoordinator
) : FeatureAvailabilityCoordinator.Listener,
        BluetoothStateChangeReceiver.Listener,
        ScreenOnOffReceiver.Listener,
        ScanStateListener {

    /**
     * Maps each listener to the config it registered with, so registering the same listener again
     * replaces its config; reads and iterations in this class are wrapped in synchronized(lock).
     */
    private val listenerConfigs: MutableMap<ScanResultListener, BleScanConfig> =
            Collections.synchronizedMap(HashMap<ScanResultListener, BleScanConfig>())
    /**
     * Guards listener-map iteration and pairs each empty check with its put or remove, so only one
     * caller sees the empty-to-non-empty transition.
     */
    private val lock = Any()
    private val workerThread = BackgroundExecutor(BleScanCoordinator::class.java.toString(), Process.THREAD_PRIORITY_URGENT_AUDIO)

    /**
     * Holds the last result of checkScanPrerequisites; feature-state callbacks reconfigure only
     * when this value flips.
     */
    private val permissionsGranted = AtomicBoolean(false)

    /**
     * True while a result dispatch is queued or running; results that arrive meanwhile are dropped
     * rather than queued.
     */
    private val scanResultPending = AtomicBoolean(false)

    /**
     * Holds the merged config last handed to the scanner, or null when there is none;
     * updateScanConfig compares against it to decide whether the scanner must be reconfigured.
     */
    private var lastScanConfig: BleScanConfig? = null

    /**
     * Starts false and changes only through registerScreenReceiver or screen callbacks, so without
     * a registered receiver updateScanConfig takes the null-filter branch.
     */
    private var screenOn = false
    private var screenReceiverRegistered = false

    private val isCoreLocationEnabled: Boolean
        get() {
            // Returns true only when every link from the Pointr instance down to the position
            // manager configuration is present and that configuration enables core location; any
            // missing link yields false.
            val instance = Pointr.getPointr()
            if (instance != null) {
                val configManager = instance.configurationManager
                if (configManager != null) {
                    val globalConfig = configManager.globalConfiguration
                    if (globalConfig != null) {
                        val config = globalConfig.positionManagerConfiguration
                        if (config != null && config.isCoreLocationEnabled) {
                            return true
                        }
                    }
                }
            }

            return false
        }

    fun registerListener(config: BleScanConfig, listener: ScanResultListener) {
        // Checked before the put, under the same lock, so that only the first listener schedules
        // startScanning on the worker thread.
        synchronized(lock) {
            if (isListenersEmpty) {
                workerThread.execute { this.startScanning() }
            }
            listenerConfigs.put(listener, config)
        }
        // Runs right away on the caller's thread, not on the worker, so it can run before
        // startScanning has hooked up the receivers.
        reconfigureScanning()
    }

    fun unregisterListener(listener: ScanResultListener) {
        var previous: BleScanConfig? = null
        synchronized(lock) { previous = listenerConfigs.remove(listener) }
        if (previous != null) {
            reconfigureScanning()
        } else {
            Plog.v("Removed listener is not registered previously. Won't update scan configuration")
        }
        // Runs even when the listener was unknown, so stopScanning may be scheduled again while
        // already stopped. Under the lock, a listener registered meanwhile is seen.
        synchronized(lock) {
            if (isListenersEmpty) {
                Plog.v("Last listener is removed.")
                workerThread.execute { this.stopScanning() }
            }
        }
    }

    override fun onScanResult(scanResult: ScanResult) {
        if (scanResultPending.compareAndSet(false, true)) {
            workerThread.execute {
                synchronized(lock) {
                    for (listener in listenerConfigs.keys) {
                        listener.onScanResult(scanResult)
                    }
                }
                // Cleared only after every listener has been called, so the next result arriving
                // after this point starts a new dispatch.
                scanResultPending.set(false)
            }
        }
    }

    override fun onScanStopped() {
        synchronized(lock) {
            for (listener in listenerConfigs.keys) {
                listener.onScanStopped()
            }
        }
    }

    override fun onBluetoothStateChanged(state: Int) {
        when (state) {
            // Bluetooth turning on restarts the scanner only when core location is enabled;
            // intermediate states such as turning on or turning off are ignored.
            BluetoothAdapter.STATE_ON -> {
                if (isCoreLocationEnabled) {
                    cycledLeScanner.start()
                }
            }
            BluetoothAdapter.STATE_OFF -> cycledLeScanner.stop()
        }
    }

    public override fun onLocationDisabled() {
        cycledLeScanner.stop()
    }

    public override fun onLocationEnabled() {
        if (isCoreLocationEnabled) {
            cycledLeScanner.start()
        }
    }

    override fun onScreenStateChanged(isOn: Boolean) {
        // Stored even when core location is off, so a later reconfiguration picks up the current
        // screen state.
        screenOn = isOn
        if (isCoreLocationEnabled) {
            reconfigureScanning()
        }
    }

    public override fun onFeatureAvailabilityCoordinatorFeatureStateChanged(feature: Int, state: Int) {
        val scanPrerequisitesGranted = checkScanPrerequisites()
        // compareAndSet(!new, new) succeeds only when the stored value differs from the new one,
        // so false to true or true to false triggers a reconfigure, while repeated callbacks with
        // an unchanged state do nothing.
        if (permissionsGranted.compareAndSet(!scanPrerequisitesGranted, scanPrerequisitesGranted)) {
            Plog.i("System service and permissions state is updated. Reconfigure scanning!")
            reconfigureScanning()
        }
    }

    val isListenersEmpty: Boolean
        get() {
            synchronized(lock) { return listenerConfigs.isEmpty() }
        }

    /**
     * Hooks this coordinator into the Bluetooth receiver, scanner, screen receiver and feature
     * coordinator, then seeds permissionsGranted so later feature changes are compared against a
     * real value.
     */
    private fun startScanning() {
        BluetoothStateChangeReceiver.instance.registerListener(context, this)
        cycledLeScanner.addListener(this)
        registerScreenReceiver()
        featureAvailabilityCoordinator.registerListener(this)
        permissionsGranted.set(checkScanPrerequisites())
    }

    /**
     * Undoes startScanning; the screen receiver is unregistered only if it was registered, and
     * clearing the flag stops updateScanConfig from choosing the merged-filter branch.
     */
    private fun stopScanning() {
        BluetoothStateChangeReceiver.instance.unregisterListener(context, this)
        cycledLeScanner.removeListener(this)
        featureAvailabilityCoordinator.unregisterListener(this)
        if (screenReceiverRegistered) ScreenOnOffReceiver.instance.unregisterListener(context, this)
        screenReceiverRegistered = false
    }

    /**
     * Prerequisites are re-read first; when any is missing the config is left untouched, and the
     * feature-state callback runs this again once the prerequisite state flips.
     */
    private fun reconfigureScanning() {
        Plog.d("Reconfiguring ble scanning")
        permissionsGranted.set(checkScanPrerequisites())
        if (!permissionsGranted.get()) {
            Plog.w("Missing permissions or system services to start bluetooth scanning. Will be trigger once required permissions granted and services enabled!")
            return
        }
        if (updateScanConfig()) {
            Plog.v("Scan config updated. Restarting the scanning!")
            applyScanConfig()
        }
    }

    /**
     * Returns false at the first failing check, in the order permission, location service,
     * Bluetooth, core location; a permission that is neither always-granted nor denied only logs a
     * warning.
     */
    private fun checkScanPrerequisites(): Boolean {
        // Feature 3 is the location permission; state 5 means granted always, 8 means denied
        val locationPermission = featureAvailabilityCoordinator.getFeatureState(3)
        if (locationPermission != 5) {
            Plog.w("Location permission is not granted as always. Please ensure to obtain Always granter permission for better performance")
        }
        if (locationPermission == 8) {
            Plog.w("Location permission is denied. Bluetooth scanning won't work!")
            return false
        }
        // Feature 1 is the location service, state 3 means enabled
        if (featureAvailabilityCoordinator.getFeatureState(1) != 3) {
            Plog.w("Location services are not enabled. Bluetooth scanning won't work")
            return false
        }
        // Feature 2 is bluetooth
        if (featureAvailabilityCoordinator.getFeatureState(2) != 3) {
            Plog.w("Bluetooth is not enabled. Bluetooth scanning won't work")
            return false
        }
        if (!isCoreLocationEnabled) {
            Plog.w("Core location is disabled. Bluetooth scanning won't work")
            return false
        }
        Plog.v("All system services enabled and permissions granted. Bluetooth scanning is good to work")
        return true
    }

    //region =========== Scan Configuration

    private fun updateScanConfig(): Boolean {
        var maxScanDuration: Long
        var minSilenceDuration: Long
        Plog.d("Checking scan config changes")
        val filters = ArrayList<ScanFilter>()
        // With no listeners, clearing a previous config returns true so applyScanConfig sees null
        // and stops the scanner; with no previous config there is nothing to change.
        if (isListenersEmpty) {
            if (lastScanConfig != null) {
                Plog.v("There are no active listeners and there is a previously valid scan config. Invalidating scan config")
                lastScanConfig = null
            } else {
                Plog.v("Previous scan config is invalid and listeners is empty. Won't update the scanning")
                return false
            }
            return true
        }
        // A concurrent removal of the last listener leaves nothing to merge; its own
        // reconfiguration clears the config.
        val first = synchronized(lock) { listenerConfigs.values.firstOrNull() } ?: return false
        // Seeded from one config so the loop keeps the longest scan and the shortest silence. For
        // example, configs (4000 ms scan, 1000 ms silence) and (2000 ms, 500 ms) merge to 4000 ms
        // and 500 ms. Filter lists are concatenated as-is, and a null list adds nothing.
        maxScanDuration = first.scanDurationInMillis
        minSilenceDuration = first.silenceDurationInMillis
        synchronized(lock) {
            for (config in listenerConfigs.values) {
                //Update scanning duration
                if (config.scanDurationInMillis > maxScanDuration) {
                    maxScanDuration = config.scanDurationInMillis
                }
                //Update silence duration
                if (config.silenceDurationInMillis < minSilenceDuration) {
                    minSilenceDuration = config.silenceDurationInMillis
                }
                //Add scan filters
                filters.addAll(config.scanFilters.orEmpty())
            }
        }

        // Screen on with the receiver registered uses the merged filters; screen on without it
        // uses a single empty ScanFilter, which matches any device; screen off passes null
        // filters.
        val updatedConfig: BleScanConfig?
        if (screenOn && screenReceiverRegistered) {
            updatedConfig = BleScanConfig(maxScanDuration, minSilenceDuration, filters)
        } else if (screenOn) {
            updatedConfig = BleScanConfig(maxScanDuration, minSilenceDuration, listOf(ScanFilter.Builder().build()))
        } else {
            updatedConfig = BleScanConfig(maxScanDuration, minSilenceDuration, null)
        }

        // Relies on BleScanConfig equality; an unchanged merge returns false and avoids
        // restarting the scanner.
        if (updatedConfig == lastScanConfig) {
            Plog.v("Previous configuration is same as the updated configuration. Scan config = |$lastScanConfig|")
            return false
        } else {
            Plog.v("Scan configuration is updated. Previous Configuration = |$lastScanConfig|. Update Configuration = |$updatedConfig|")
            lastScanConfig = updatedConfig
            return true
        }
    }

    /**
     * Pushes lastScanConfig to the scanner as durations and filters followed by applyConfig, with
     * the foreground flag taken from the app state. When lastScanConfig is null the let yields
     * null and the block given to FallbackRunner.ifNull stops the scanner instead.
     */
    private fun applyScanConfig() {
        Plog.d("Updating BLE scan configuration")

        // 3: app is in foreground
        val applied = lastScanConfig?.let { config ->
            cycledLeScanner.configure(config.scanDurationInMillis, config.silenceDurationInMillis, appStateManager.appState == 3)
            cycledLeScanner.setFilters(config.scanFilters)
            cycledLeScanner.applyConfig()
        }
        FallbackRunner.ifNull(applied) {
            Plog.i("Scan configuration is null. Stop Ble scanning")
            cycledLeScanner.stop()
        }
    }

    private fun registerScreenReceiver() {
        // On API 27 and above the screen receiver is registered and screenOn is seeded from the
        // current screen state, so the first reconfiguration sees the real value; below that,
        // screenOn and the flag keep their current values.
        if (ApiLevelChecker.isAtLeastApi27()) {
            Plog.v("Device API level is at least 27. Registering screen on/off receiver")
            ScreenOnOffReceiver.instance.registerListener(context, this)
            screenOn = ScreenStateReader.isScreenOn(context)
            screenReceiverRegistered = true
        } else {
            Plog.v("Device is not samsung and it's API level is less then 27. Won't register screen on/off receiver.")
        }
    }

    /**
     * onScanResult is delivered from the worker thread while the coordinator's lock is held.
     */
    interface ScanResultListener {
        fun onScanResult(scanResult: ScanResult)

        fun onScanStopped()
    }

    //endregion
}
