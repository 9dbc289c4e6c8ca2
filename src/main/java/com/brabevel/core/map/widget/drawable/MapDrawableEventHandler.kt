package com.brabevel.core.map.widget.drawable

import com.brabevel.core.map.ui.MapDrawable

/** Told when the view of a drawable is tapped. */
fun interface MapDrawableEventHandler {
    /**
     * Receives the drawable the view was created for.
     */
    fun onMapDrawableClicked(mapDrawable: MapDrawable)
}
