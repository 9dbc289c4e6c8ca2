/*
 * Replaces the view supplier on the fragment's map drawable handler and then reruns POI clash
 * resolution, both in a single task on the fragment's executor.
 */
package com.brabevel.core.map.widget.mapview

import com.brabevel.core.map.widget.drawable.MapDrawableViewSupplier

class SetMapDrawableViewSupplierAction(private val fragment: PTRMapFragment,
                                       private val mapDrawableViewSupplier: MapDrawableViewSupplier) : () -> Unit {

    override fun invoke() {
        fragment.executor.execute(Runnable {
            fragment.mapDrawableHandler?.setMapDrawableViewSupplier(mapDrawableViewSupplier)
            // Resolution runs after the supplier swap, in the same task; a null handler or
            // resolver skips that step.
            fragment.poiViewClashResolver?.resolve()
        })
    }

}
