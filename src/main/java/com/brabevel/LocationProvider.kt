package com.brabevel

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.brabevel.core.feature.FeatureAvailabilityCoordinator
import com.brabevel.core.management.AppStateManager
import com.brabevel.core.management.ConfigurationManager
import com.brabevel.core.nativecore.wrappers.Plog
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Hands the GPS fixes of the device's LocationManager, and the GPS provider being switched off or
 * on, to its listeners.
 */
class LocationProvider(
    configurationManager: ConfigurationManager,
    appStateManager: AppStateManager,
    private val localStorageProvider: LocalStorageProvider,
    featureAvailabilityCoordinator: FeatureAvailabilityCoordinator
) {
    /**
     * Copy-on-write, so listeners may change while location callbacks iterate over them.
     */
    private val listeners = CopyOnWriteArraySet<LocationProviderListener>()

    /**
     * Looked up from the context on every access, not cached.
     */
    private val locationManager: LocationManager
        get() = localStorageProvider.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * One listener object, so stopUpdates removes exactly what startUpdates registered.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) = listeners.forEach { it.onLocationChanged(location) }

        override fun onProviderDisabled(provider: String) = listeners.forEach { it.onLocationDisabled() }

        override fun onProviderEnabled(provider: String) = listeners.forEach { it.onLocationEnabled() }
    }

    fun addListener(listener: LocationProviderListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: LocationProviderListener) {
        listeners.remove(listener)
    }

    fun startUpdates() {
        try {
            // GPS only, at most one fix every 1000 ms, with no minimum distance. Callbacks run on
            // the main looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener, Looper.getMainLooper())
        } catch (e: SecurityException) {
            Plog.w("Location permission is not granted. Won't receive GPS locations")
        }
    }

    fun stopUpdates() {
        locationManager.removeUpdates(locationListener)
    }

    interface LocationProviderListener {
        fun onLocationChanged(location: Location)

        fun onLocationDisabled()

        fun onLocationEnabled()
    }
}
