package com.brabevel.core.feature

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.brabevel.KeyValueStore
import com.brabevel.SessionTracker
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.PTRAdvertiserImpl

/**
 * Features: 1 location service, 2 bluetooth, 3 location permission. States: 3 enabled, 4
 * disabled, 5 permission granted always, 6 granted while in use, 8 denied. Between enable and
 * disable, system changes of location and bluetooth reach the listeners.
 */
class FeatureAvailabilityCoordinator(
    nativeRef: CppSharedPtr,
    private val context: Context,
    keyValueStore: KeyValueStore,
    sessionTracker: SessionTracker
) {

    private val listeners = PTRAdvertiserImpl<Listener>()
    /**
     * Unregistering a receiver that is not registered throws, so this flag keeps enable and
     * disable paired.
     */
    private var enabled = false

    /**
     * Set between onFeatureUnavailable and onFeatureAvailable, while bluetooth is in a bad state.
     */
    private var bluetoothUnavailable = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A Bluetooth change reports only feature 2. Every other action is the location
            // providers change.
            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                advertise(2)
                return
            }
            // A location change reports feature 1 first, then the plain enabled or disabled call.
            val state = advertise(1)
            listeners.advertise { if (state == 3) it.onLocationEnabled() else it.onLocationDisabled() }
        }
    }

    /**
     * Feature numbers other than 1, 2 and 3 answer 0.
     */
    fun getFeatureState(feature: Int): Int = when (feature) {
        // LocationManagerCompat also covers API levels that lack
        // LocationManager.isLocationEnabled.
        1 -> if (LocationManagerCompat.isLocationEnabled(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)) 3 else 4
        // Reported as disabled while marked unavailable, even with the adapter on. A missing
        // adapter also counts as disabled.
        2 -> if (!bluetoothUnavailable && (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter?.isEnabled == true) 3 else 4
        3 -> when {
            // Granting neither fine nor coarse location means denied.
            !granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION) -> 8
            // Below API 29 there is no separate background permission, so a foreground grant
            // counts as always.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION) -> 5
            else -> 6
        }
        else -> 0
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun advertise(feature: Int): Int {
        val state = getFeatureState(feature)
        // Reports every call, even when the state has not changed.
        listeners.advertise { it.onFeatureAvailabilityCoordinatorFeatureStateChanged(feature, state) }
        return state
    }

    fun registerListener(listener: Listener) = listeners.addListener(listener)

    fun unregisterListener(listener: Listener) = listeners.removeListener(listener)

    /**
     * Synchronized with disable, so the flag and the receiver registration change together.
     */
    @Synchronized
    fun enable() {
        if (enabled) return
        enabled = true
        // The application context keeps the registration independent of whichever context was
        // passed in.
        context.applicationContext.registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            .apply { addAction(LocationManager.PROVIDERS_CHANGED_ACTION) })
    }

    @Synchronized
    fun disable() {
        if (!enabled) return
        enabled = false
        context.applicationContext.unregisterReceiver(receiver)
    }

    fun onFeatureUnavailable() {
        // Set before advertising, so listeners already read state 4.
        bluetoothUnavailable = true
        advertise(2)
    }

    fun onFeatureAvailable() {
        // Cleared first, so the advertised state reflects the adapter again.
        bluetoothUnavailable = false
        advertise(2)
    }

    interface Listener {
        fun onFeatureAvailabilityCoordinatorFeatureStateChanged(feature: Int, state: Int)
        fun onLocationDisabled()
        fun onLocationEnabled()
    }
}
