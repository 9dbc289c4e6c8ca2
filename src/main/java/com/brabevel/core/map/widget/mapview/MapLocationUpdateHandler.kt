/*
 * Forwards positions from a LocationSupplier to a map fragment, which it holds weakly, so the user
 * pin is shown or hidden and the tracking handlers are told about each update. isStarted makes
 * listener registration happen once per start/stop cycle, and isEnabled controls whether start may
 * register. Each location callback is handled on a BackgroundExecutor. An invalid or lost location
 * clears lastCalculatedLocation and hides the pin, while a valid one updates tracking and decides
 * pin visibility. Pin changes go through post, and isLastLocationDisplayed records whether a pin
 * is up, so hiding reaches the drawable handler only when a pin is shown.
 */
package com.brabevel.core.map.widget.mapview

import com.brabevel.BackgroundExecutor
import com.brabevel.core.map.widget.location.LocationSupplier
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.positioning.model.CalculatedLocation
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

internal class MapLocationUpdateHandler(
    val locationSupplier: LocationSupplier,
    mapFragment: PTRMapFragment
) : LocationSupplier.Listener {

    private val mapViewFragment: WeakReference<PTRMapFragment> = WeakReference(mapFragment)
    private val executor: BackgroundExecutor = BackgroundExecutor(MapLocationUpdateHandler::class.java.toString())
    private val isStarted = AtomicBoolean(false)
    /**
     * Set when a pin is shown and cleared when one is hidden, so repeated hides do nothing.
     */
    private val isLastLocationDisplayed = AtomicBoolean(false)

    /**
     * Disabling while started unregisters from the supplier; either way any pin that is already
     * shown is hidden.
     */
    internal var isEnabled: Boolean = true
        set(value) {
            field = value
            if (value) {
                start()
            } else {
                if (isStarted.get()) {
                    stop()
                    hideUserPosition()
                } else {
                    hideUserPosition()
                }
            }
        }

    internal var lastCalculatedLocation: CalculatedLocation? = null

    /**
     * Registers at most once per start/stop cycle. If disabled, nothing is started; enabling
     * starts it then.
     */
    fun start() {
        if (isEnabled &&
            isStarted.compareAndSet(false, true)) {
            locationSupplier.addListener(this)
        }
    }

    fun stop() {
        if (isStarted.compareAndSet(true, false)) {
            locationSupplier.removeListener(this)
        }
    }

    /**
     * Null, invalid and LOST locations all count as losing the user.
     */
    override fun onLocationCalculated(calculatedLocation: CalculatedLocation?) {
        executor.execute {
            if (calculatedLocation == null
                || !calculatedLocation.isValid
                || calculatedLocation.state == CalculatedLocation.LocationState.LOST) {
                Plog.w("Calculated location is not valid. Will remove drawable if exist")
                lastCalculatedLocation = null
                hideUserPosition()
                mapViewFragment.get()?.mapTrackingModeHandler?.handleUserLocationLost()
                return@execute
            }
            executor.post {
                // A null previous location means either the first update or the first after a
                // loss, and both report a detected user.
                val isFirstLocation = lastCalculatedLocation == null
                lastCalculatedLocation = calculatedLocation

                if (isFirstLocation) {
                    mapViewFragment.get()?.mapTrackingModeHandler?.handleUserLocationDetected()
                }

                lastCalculatedLocation = calculatedLocation
                // We want to update tracking mode handler about the
                // location update even if we are not showing the location
                // pin on the map.
                mapViewFragment.get()?.mapTrackingModeCoordinator?.handleLocationUpdate(calculatedLocation)

                // The pin appears only when the location is on the fragment's current level and
                // the canvas reports it as visible. With no fragment, the visibility check is not
                // true, so the pin is hidden.
                if (shouldDisplayUserPosition(calculatedLocation)) {
                    showUserPosition(calculatedLocation)
                } else {
                    hideUserPosition()
                }
            }
        }
    }

    private fun shouldDisplayUserPosition(calculatedLocation: CalculatedLocation): Boolean {
        return (mapViewFragment.get()?.currentLevel == calculatedLocation.level
                && mapViewFragment.get()?.mapCanvas?.isLocationVisibleInMap(calculatedLocation) == true)
    }

    private fun showUserPosition(calculatedLocation: CalculatedLocation) {
        executor.post {
            isLastLocationDisplayed.set(true)
            mapViewFragment.get()?.mapDrawableHandler?.showUserPosition(calculatedLocation)
        }
    }

    private fun hideUserPosition() {
        executor.post {
            // compareAndSet lets only one hide reach the drawable handler for each shown pin.
            if (isLastLocationDisplayed.compareAndSet(true, false)) {
                mapViewFragment.get()?.mapDrawableHandler?.hideUserPosition()
            }
        }
    }
}
