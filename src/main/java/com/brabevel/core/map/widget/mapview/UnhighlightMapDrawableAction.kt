/*
 * Removes the highlight from one map drawable, clears the fragment's selection, and asks for the
 * current level's POIs to be updated. For a Poi it also drops the clash resolver's selected POI.
 */
package com.brabevel.core.map.widget.mapview

import com.brabevel.core.dataaccess.models.poi.Poi
import com.brabevel.core.map.ui.MapDrawable

class UnhighlightMapDrawableAction(private val fragment: PTRMapFragment,
                                   private val mapDrawable: MapDrawable) : () -> Unit {

    override fun invoke() {
        fragment.executor.execute {
            fragment.mapDrawableHandler?.unhighlightMapDrawable(mapDrawable)
            // The selection is cleared before the POI update is requested.
            fragment.selectedMapDrawable = null
            fragment.updateMapPois(fragment.mapDataHandler?.level)
            if (mapDrawable is Poi) {
                fragment.poiViewClashResolver?.selectedPoi = null
                // Resolution is posted to the canvas's queue instead of running inside this
                // executor task.
                fragment.mapCanvas.post {
                    fragment.poiViewClashResolver?.resolve()
                }
            }
        }
    }
}
