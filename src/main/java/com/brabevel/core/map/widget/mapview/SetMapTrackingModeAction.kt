/*
 * Switches the map's tracking mode. The mode is stored on the tracking mode handler right away,
 * and the remaining work runs as a task on the executor. That task updates the coordinator and the
 * canvas, can slide to the last calculated location, and tells listeners when the mode actually
 * changed.
 */
package com.brabevel.core.map.widget.mapview

import com.brabevel.core.map.widget.maptrackingmode.MapTrackingMode

class SetMapTrackingModeAction(private val fragment: PTRMapFragment,
                               private val newTrackingMode: MapTrackingMode,
                               private val shouldZoomToPosition: Boolean,
                               private val zoomScale: Float) : () -> Unit {

    override fun invoke() {
        fragment.mapTrackingModeHandler?.currentMapTrackingMode = newTrackingMode

        // Without a coordinator only the handler is updated: the canvas keeps its mode and no
        // listener is notified.
        fragment.mapTrackingModeCoordinator?.let { trackingModeCoordinator ->
            fragment.executor.execute(Runnable {
                if (newTrackingMode != MapTrackingMode.NO_TRACKING) {
                    // The canvas is set to NO_TRACKING before the optional slide and only receives
                    // the new mode after it.
                    fragment.mapCanvas.mapMode = MapTrackingMode.NO_TRACKING

                    if (shouldZoomToPosition) {
                        // With no calculated location yet, no slide or zoom happens, but the mode
                        // change still goes through.
                        fragment.mapLocationUpdateHandler?.lastCalculatedLocation?.let {
                            fragment.mapCanvas.slideToAndCenterWithScale(it.x, it.y, zoomScale)
                        }
                    }
                }

                // The old mode is captured before it is overwritten so listeners receive both
                // values; setting the same mode again sends no event.
                val previousMode = trackingModeCoordinator.mapTrackingMode
                trackingModeCoordinator.mapTrackingMode = newTrackingMode
                fragment.mapCanvas.mapMode = trackingModeCoordinator.mapTrackingMode

                if (previousMode != newTrackingMode) {
                    fragment.advertise { it.onMapTrackingModeChangedTo(fragment, previousMode, newTrackingMode) }
                }
            })
        }
    }
}
