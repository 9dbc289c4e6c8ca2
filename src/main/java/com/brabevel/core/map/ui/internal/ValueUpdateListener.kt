package com.brabevel.core.map.ui.internal

/**
 * A fun interface, so a lambda can be passed, as for the knob's return animation.
 */
internal fun interface ValueUpdateListener {
    fun onValueUpdated(value: Float)
}
