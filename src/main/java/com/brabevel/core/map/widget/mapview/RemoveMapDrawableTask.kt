/*
 * Queues removal of one drawable on the fragment's executor; the handler is looked up when the job
 * runs, so a null handler skips it.
 */
package com.brabevel.core.map.widget.mapview

import com.brabevel.core.map.ui.MapDrawable

internal class RemoveMapDrawableTask(private val fragment: PTRMapFragment,
                            private val mapDrawable: MapDrawable) : () -> Unit {
    override fun invoke() {
        fragment.executor.execute({
            fragment.mapDrawableHandler?.removeMapDrawable(mapDrawable)
        })
    }
}
