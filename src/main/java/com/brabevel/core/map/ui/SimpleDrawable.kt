package com.brabevel.core.map.ui

/**
 * Mutable and open. Without a custom view supplier it is drawn with the destination marker.
 */
open class SimpleDrawable : MapDrawable {
    override var identifier = ""
    override var isRotatable = false
    override var x = 0f
    override var y = 0f
}
