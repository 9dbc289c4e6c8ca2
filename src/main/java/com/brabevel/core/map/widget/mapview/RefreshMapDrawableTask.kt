/*
 * Queues a refresh of one drawable, fixed at construction, on the fragment's executor; nothing
 * happens if the handler is null.
 */
package com.brabevel.core.map.widget.mapview

import com.brabevel.core.map.ui.MapDrawable

internal class RefreshMapDrawableTask(private val fragment: PTRMapFragment, private val mapDrawableToRefresh: MapDrawable) : () -> Unit {
    override fun invoke() {
        fragment.executor.execute({
            fragment.mapDrawableHandler?.refreshMapDrawable(mapDrawableToRefresh)
        })
    }
}
