/*
 * Re-applies a drawable's state to the view already registered under its identifier, inside an
 * executor job, without adding the drawable first.
 */
package com.brabevel.core.map.widget.mapview

import com.brabevel.core.map.ui.MapDrawable
import com.brabevel.core.nativecore.wrappers.Plog

internal class RealignMapDrawableTask(private val fragment: PTRMapFragment,
                                      private val mapDrawable: MapDrawable) : () -> Unit {

    override fun invoke() {
        fragment.executor.execute({
            // A null handler, a null map or no entry for the identifier leads to the logged
            // warning instead of a refresh.
            fragment.mapDrawableHandler?.mapDrawableMap?.get(mapDrawable.identifier)?.let {
                fragment.mapDrawableHandler?.doRefreshMapDrawable(mapDrawable, it)
            } ?: run { Plog.w("No existing view found for mapDrawable with identifier " + mapDrawable.identifier) }
        })
    }
}
