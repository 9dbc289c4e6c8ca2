/*
 * Relays calculated locations from the position manager to this supplier's own listeners. The
 * position manager subscription is tied to listener presence: it starts with the first listener
 * and ends when the last one leaves. Only location updates are forwarded; level, fading, loss and
 * service-state callbacks do nothing.
 */
package com.brabevel.core.map.widget.location

import com.brabevel.AdvertiserDispatch
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.PositionManager
import com.brabevel.core.management.models.Level
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.positioning.model.PositioningTypes
import com.brabevel.core.util.PTRAdvertiserImpl

/**
 * Default [LocationSupplier] implementation.
 */
open class DefaultLocationSupplier() : PTRAdvertiserImpl<LocationSupplier.Listener>(),
    PositionManager.Listener, LocationSupplier {

    /**
     * Resolved on each access; while it is null, subscribing and unsubscribing are silently
     * skipped.
     */
    private val positionManager: PositionManager?
        get() = Pointr.getPointr()?.positionManager

    override fun addListener(listener: LocationSupplier.Listener) {
        // Subscribe to the position manager only when the first listener arrives
        if (isListenersEmpty()) {
            positionManager?.addListener(this)
        }
        super.addListener(listener)
    }

    override fun removeListener(listener: LocationSupplier.Listener) {
        // Removing first lets the emptiness check below detect that the last listener just left.
        super.removeListener(listener)
        if (isListenersEmpty()) {
            positionManager?.removeListener(this)
        }
    }

    override fun onPositionManagerCalculatedLocation(calculatedLocation: CalculatedLocation) {
        // Every registered listener receives the same location object.
        AdvertiserDispatch.dispatch(this) { it.onLocationUpdated(calculatedLocation) }
    }

    override fun onPositionManagerDetectedPositionLevelChange(level: Level) {

    }

    override fun onPositionManagerPositionIsFading() {

    }

    override fun onPositionManagerPositionIsLost() {

    }

    override fun onPositionManagerPositioningServiceStateChangedTo(state: PositioningTypes.PositioningServiceState?) {

    }
}
