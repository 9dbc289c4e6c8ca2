package com.brabevel.core.map.widget.maptrackingmode

import com.google.android.material.snackbar.Snackbar
import com.brabevel.core.R
import com.brabevel.core.map.widget.mapview.PTRMapFragment
import com.brabevel.core.nativecore.wrappers.Plog
import java.lang.ref.WeakReference

/**
 * MapTrackingModeHandler is used by the [PTRMapTrackingModeButton] to determine the state of the button and the number
 * of states it can have. This is done by determining if a path is currently displayed and if the user is positioned.
 *
 * Modes should be switched as follows:
 * - when a POI is chosen
 * - when a POI is chosen from a list of paths
 * - when the user tracking mode is clicked
 * - user goes out of the venue
 */
open class PTRMapTrackingModeHandler(mapFragment: PTRMapFragment) : PTRMapTrackingModeButton.Listener {
    private val mapFragment: WeakReference<PTRMapFragment> = WeakReference(mapFragment)

    private var enabledTrackingModes: List<MapTrackingMode> = listOf(MapTrackingMode.NO_TRACKING)

    /**
     * Setting the same value returns early, so neither the fragment nor the button is touched.
     */
    var currentMapTrackingMode: MapTrackingMode = MapTrackingMode.NO_TRACKING
        set(value) {
            //Ignore duplicates
            if (value == field) {
                Plog.v("Updated map tracking mode is equal to old one.")
                return
            }

            // The field is stored before the fragment check, so the mode changes even when the
            // fragment is gone and no UI update follows.
            field = value

            val fragment = mapFragment.get() ?: return

            fragment.setMapTrackingMode(value)

            // Without a user position the button shows state 0 whatever the mode; otherwise states
            // 1 to 4 follow the mode.
            if (!isUserPositionAvailable()) {
                fragment.mapTrackingModeButton.state = 0
                return
            }

            fragment.mapTrackingModeButton.state = when (value) {
                MapTrackingMode.NO_TRACKING -> 1
                MapTrackingMode.LOCATION_TRACKING -> 2
                MapTrackingMode.LOCATION_TRACKING_WITH_ROTATION -> 3
                MapTrackingMode.PATH_TRACKING -> 4
            }
        }

    protected fun isUserPositionAvailable(): Boolean {
        val fragment = this.mapFragment.get() ?: return false
        return fragment.mapLocationUpdateHandler?.lastCalculatedLocation != null
    }

    /**
     * Called when the user is on a different floor to the one already on the mapview.
     */
    open fun handleLevelChange() {
        currentMapTrackingMode = MapTrackingMode.NO_TRACKING
    }

    /**
     * Called when a POI is highlighted.
     */
    open fun handlePoiHighlighted() {
        currentMapTrackingMode = MapTrackingMode.NO_TRACKING
    }

    /**
     * Called when the user scrolls the mapview.
     */
    open fun handleMapScroll() {
        currentMapTrackingMode = MapTrackingMode.NO_TRACKING
    }

    /**
     * Called when the user rotates the mapview.
     */
    open fun handleMapRotation() {
        currentMapTrackingMode = MapTrackingMode.NO_TRACKING
    }

    /**
     * Called when a path is enabled.
     */
    open fun handlePathFindingStarted() {
        // The list is replaced before the mode is set, so a later click cycles between no tracking
        // and path tracking.
        enabledTrackingModes = listOf(MapTrackingMode.NO_TRACKING, MapTrackingMode.PATH_TRACKING)
        currentMapTrackingMode = MapTrackingMode.PATH_TRACKING
    }

    /**
     * Called when a path is disabled.
     */
    open fun handlePathFindingStopped() {
        val calcLoc = this.mapFragment.get()?.mapLocationUpdateHandler?.lastCalculatedLocation

        if (calcLoc != null) {
            switchModeWhenUserLocationIsAvailable()
        } else {
            switchModeWhenUserLocationIsNotAvailable()
        }
    }

    /**
     * Called when a user location is available.
     */
    open fun handleUserLocationDetected() {
        // An active path session takes priority, so a new location keeps path tracking instead of
        // switching to location tracking.
        if (this.mapFragment.get()?.currentPathSession != null) {
            handlePathFindingStarted()
        } else {
            switchModeWhenUserLocationIsAvailable()
        }
    }

    /**
     * Called when a user location is lost.
     */
    open fun handleUserLocationLost() {
        switchModeWhenUserLocationIsNotAvailable()
    }

    override fun onClick() {
        val calcLoc = this.mapFragment.get()?.mapLocationUpdateHandler?.lastCalculatedLocation

        if (calcLoc != null) {
            currentMapTrackingMode = nextMode()
        } else {
            mapFragment.get()?.let {
                Snackbar.make(it.rootCoordinatorLayout, R.string.location_not_available, Snackbar.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Cycles through the enabled modes with wrap-around. For example, with three modes and
     * LOCATION_TRACKING_WITH_ROTATION at index 2, (2 + 1) % 3 gives index 0, NO_TRACKING. A mode
     * not in the list falls back to the first entry.
     */
    private fun nextMode(): MapTrackingMode {
        val index = enabledTrackingModes.indexOf(currentMapTrackingMode)
        if (index == -1) {
            Plog.v("Current mode[$currentMapTrackingMode] is not available in enabled modes. Enabled modes = ${enabledTrackingModes.joinToString()}"
                    + "Returning first available node ${enabledTrackingModes.first()}")
            return enabledTrackingModes.first()
        }
        return enabledTrackingModes[(index + 1) % enabledTrackingModes.size]
    }

    /**
     * The list always starts with NO_TRACKING and the mode is set to LOCATION_TRACKING, so the
     * next click moves to rotation tracking.
     */
    fun switchModeWhenUserLocationIsAvailable() {
        enabledTrackingModes = listOf(
            MapTrackingMode.NO_TRACKING,
            MapTrackingMode.LOCATION_TRACKING,
            MapTrackingMode.LOCATION_TRACKING_WITH_ROTATION
        )
        currentMapTrackingMode = MapTrackingMode.LOCATION_TRACKING
    }

    /**
     * Only NO_TRACKING stays enabled, so clicks cannot cycle; onClick shows a snackbar instead,
     * because no location is available.
     */
    private fun switchModeWhenUserLocationIsNotAvailable() {
        enabledTrackingModes = listOf(MapTrackingMode.NO_TRACKING)
        currentMapTrackingMode = MapTrackingMode.NO_TRACKING
    }
}
