/*
 * Queues removal of all drawables from the handler; does nothing when the handler is null.
 */
package com.brabevel.core.map.widget.mapview

internal class RemoveAllMapDrawablesTask(private val fragment: PTRMapFragment) : () -> Unit {
    override fun invoke() {
        fragment.executor.execute({ fragment.mapDrawableHandler?.removeAllDrawables() })
    }
}
