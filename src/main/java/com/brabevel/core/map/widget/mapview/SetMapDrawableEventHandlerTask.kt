/*
 * Installs or clears the drawable event handler through an executor job; a null argument is
 * allowed and is passed to the handler as it is.
 */
package com.brabevel.core.map.widget.mapview

import com.brabevel.core.map.widget.drawable.MapDrawableEventHandler

internal class SetMapDrawableEventHandlerTask(private val fragment: PTRMapFragment,
                                     private val mapDrawableEventHandler: MapDrawableEventHandler?) : () -> Unit {
    override fun invoke() {
        fragment.executor.execute({
            fragment.mapDrawableHandler?.setMapDrawableEventHandler(mapDrawableEventHandler)
        })
    }
}
