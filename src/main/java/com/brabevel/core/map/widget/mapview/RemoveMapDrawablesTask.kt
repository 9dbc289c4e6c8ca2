/*
 * Removes each drawable of the collection in one executor job, re-reading the handler per item, so
 * a handler cleared mid-loop skips the remaining removals.
 */
package com.brabevel.core.map.widget.mapview

import com.brabevel.core.map.ui.MapDrawable

internal class RemoveMapDrawablesTask(private val fragment: PTRMapFragment,
                             private val mapDrawables: Collection<MapDrawable>) : () -> Unit {
    override fun invoke() {
        fragment.executor.execute({
            for (mapDrawableToRemove in mapDrawables) {
                fragment.mapDrawableHandler?.removeMapDrawable(mapDrawableToRemove)
            }
        })
    }
}
