package com.brabevel.core.interaction.ble

import com.brabevel.core.configuration.InteractionManagerConfiguration
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Watches scanner and advertiser cycles. Bluetooth is in a bad state once the scanner has run
 * deviceScannerSanityCycleThresholdAndroid cycles in a row without a scan result or a successful
 * connection, or the advertiser deviceAdvertiseSanityCycleThresholdAndroid cycles in a row without a
 * successful start (a threshold of 0 never trips). The state is restored by the next result or
 * successful start.
 */
class BluetoothSanityCoordinator(private var configuration: InteractionManagerConfiguration) {

    interface Listener {
        fun onBluetoothEnteredBadState()
        fun onBluetoothBadStateRestored()
        fun onBluetoothDisabled() {}
        fun onBluetoothEnabled() {}
    }

    private val listeners = CopyOnWriteArraySet<Listener>()
    /**
     * Set by any scan result or successful connection in the current scan cycle, and cleared again
     * at each scan start.
     */
    private var scanSeen = false
    private var idleScanCycles = 0
    private var advertiseSucceeded = false
    private var failedAdvertiseCycles = 0
    private var badState = false

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    @Synchronized
    fun onConfigurationUpdate(configuration: InteractionManagerConfiguration) {
        this.configuration = configuration
    }

    @Synchronized
    fun onScanStart() {
        scanSeen = false
    }

    /**
     * A cycle that ends with no result counts as idle. With a threshold of 3, the third idle stop
     * in a row trips the bad state.
     */
    fun onScanStop() = update { if (!scanSeen) idleScanCycles++ }

    /**
     * Queued connections and connection errors leave the counters unchanged.
     */
    fun onConnectionQueued() = Unit

    fun onConnectionSuccess() = onScan()

    fun onConnectionError() = Unit

    fun onScan() = update {
        scanSeen = true
        idleScanCycles = 0
    }

    @Synchronized
    fun onAdvertiserStart() {
        advertiseSucceeded = false
    }

    fun onAdvertiserStop() = update { if (!advertiseSucceeded) failedAdvertiseCycles++ }

    fun onAdvertiseSuccess() = update {
        advertiseSucceeded = true
        failedAdvertiseCycles = 0
    }

    fun onAdvertiseError() = Unit

    // Listeners are told outside the lock, since they stop and start the scanner and advertiser.
    private fun update(change: () -> Unit) {
        val bad: Boolean
        synchronized(this) {
            change()
            // `in 1..n` is false for a threshold of 0, so 0 turns the check off. A threshold of 3
            // is met once 3 or more cycles have been counted.
            bad = configuration.deviceScannerSanityCycleThresholdAndroid in 1..idleScanCycles ||
                    configuration.deviceAdvertiseSanityCycleThresholdAndroid in 1..failedAdvertiseCycles
            // Listeners hear only transitions, not every counter change.
            if (bad == badState) return
            badState = bad
        }
        listeners.forEach { if (bad) it.onBluetoothEnteredBadState() else it.onBluetoothBadStateRestored() }
    }
}
