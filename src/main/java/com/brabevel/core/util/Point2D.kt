package com.brabevel.core.util

import com.brabevel.core.positioning.model.PositioningTypes

/**
 * Point2D() is the invalid point; the native side builds points with (x, y).
 */
class Point2D(@JvmField val x: Float, @JvmField val y: Float) {

    constructor() : this(PositioningTypes.INVALID_POSITION, PositioningTypes.INVALID_POSITION)

    /**
     * Either coordinate equal to INVALID_POSITION makes the point invalid, e.g. (3, -999).
     */
    fun isValid(): Boolean = x != PositioningTypes.INVALID_POSITION && y != PositioningTypes.INVALID_POSITION
}
