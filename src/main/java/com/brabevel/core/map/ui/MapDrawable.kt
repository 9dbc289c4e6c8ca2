package com.brabevel.core.map.ui

/**
 * Anything drawn on the map at x/y (map coordinates); the identifier keys its view.
 */
interface MapDrawable {
    /**
     * Unique among shown drawables; adding a repeat reuses and moves the earlier view.
     */
    val identifier: String
    val x: Float
    val y: Float

    /** Turns with the map. */
    val isRotatable: Boolean
        get() = false
}
