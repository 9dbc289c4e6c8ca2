package com.brabevel.core.map.widget.mapview

import com.brabevel.core.management.models.Level
import com.brabevel.core.map.widget.maptrackingmode.MapTrackingMode
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.positioning.model.CalculatedLocation

/**
 * Moves the canvas after the user: in every mode but NO_TRACKING a location on the current level
 * is centred.
 */
internal class MapTrackingModeCoordinator(private val mapCanvas: PTRMapCanvas, private val currentLevel: () -> Level?) {

    /**
     * Volatile because it is set and read on different threads.
     */
    @Volatile
    var mapTrackingMode = MapTrackingMode.NO_TRACKING

    fun handleLocationUpdate(calculatedLocation: CalculatedLocation) {
        // Locations on other levels never move the map; the current level is read on each update.
        if (mapTrackingMode != MapTrackingMode.NO_TRACKING && calculatedLocation.level == currentLevel()) {
            mapCanvas.post { mapCanvas.scrollToAndCenter(calculatedLocation.x.toDouble(), calculatedLocation.y.toDouble()) }
        }
    }

    /** The map stays north up: paths carry no heading to turn it to. */
    fun updateMapRotationForPath(path: Path) {
    }
}
