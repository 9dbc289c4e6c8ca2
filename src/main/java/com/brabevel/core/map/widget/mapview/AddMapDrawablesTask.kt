/*
 * Batch form of the single add: one executor job adds every drawable in iteration order,
 * re-reading the handler for each item, so a null handler skips that add.
 */
package com.brabevel.core.map.widget.mapview

import com.brabevel.core.map.ui.MapDrawable

internal class AddMapDrawablesTask(private val fragment: PTRMapFragment,
                          private val mapDrawables: Collection<MapDrawable>) : () -> Unit {
    override fun invoke() {
        fragment.executor.execute({
            for (mapDrawable in mapDrawables) {
                fragment.mapDrawableHandler?.addMapDrawable(mapDrawable)
            }
        })
    }
}
