/*
 * Invoking this queues adding one drawable on the fragment's executor; nothing is added if the
 * handler is null when the job runs.
 */
package com.brabevel.core.map.widget.mapview

import com.brabevel.core.map.ui.MapDrawable

internal class AddMapDrawableTask(private val fragment: PTRMapFragment,
                         private val mapDrawable: MapDrawable) : () -> Unit {
    override fun invoke() {
        fragment.executor.execute({fragment.mapDrawableHandler?.addMapDrawable(mapDrawable)})
    }
}
