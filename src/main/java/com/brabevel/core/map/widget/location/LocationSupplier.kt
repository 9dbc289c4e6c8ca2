package com.brabevel.core.map.widget.location

import com.brabevel.core.positioning.model.CalculatedLocation

/**
 * A source of calculated locations for the map.
 */
interface LocationSupplier {
    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)

    interface Listener {
        // May receive null, whereas onLocationUpdated always passes a location.
        fun onLocationCalculated(calculatedLocation: CalculatedLocation?)

        /** The name suppliers call (DefaultLocationSupplier); it hands the location to onLocationCalculated. */
        fun onLocationUpdated(calculatedLocation: CalculatedLocation) = onLocationCalculated(calculatedLocation)
    }
}
