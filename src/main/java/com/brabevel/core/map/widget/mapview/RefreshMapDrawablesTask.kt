/*
 * Refreshes a collection of drawables inside a single executor job in iteration order; the
 * collection is read when the job runs, so changes made to it before then are seen.
 */
package com.brabevel.core.map.widget.mapview

import com.brabevel.core.map.ui.MapDrawable

internal class RefreshMapDrawablesTask(private val fragment: PTRMapFragment,
                              private val mapDrawablesToRefresh: Collection<MapDrawable>) : () -> Unit {
    override fun invoke() {
        fragment.executor.execute({
            for (mapDrawableToRefresh in mapDrawablesToRefresh) {
                fragment.mapDrawableHandler?.refreshMapDrawable(mapDrawableToRefresh)
            }
        })
    }
}
