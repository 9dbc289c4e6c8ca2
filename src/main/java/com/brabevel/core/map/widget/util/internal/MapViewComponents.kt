package com.brabevel.core.map.widget.util.internal

import com.brabevel.core.map.widget.mapview.PTRMapFragment

/**
 * Brings back the tracking-mode button that a route hides. Called as `f.showMapViewComponents()`
 * or, inside a fragment's scope, as `showMapViewComponents(f)`.
 */
fun PTRMapFragment.showMapViewComponents(mapFragment: PTRMapFragment = this) {
    // Skipped when the button is null, that is before the view exists.
    mapFragment.mapTrackingModeButton?.show()
}
