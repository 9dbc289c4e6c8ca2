/*
 * Adds a drawable and marks it selected on the fragment, all in one executor job. Only if the
 * handler then holds a view under the drawable's identifier does it highlight the drawable,
 * optionally scroll to it and notify tracking mode.
 */
package com.brabevel.core.map.widget.mapview

import com.brabevel.core.dataaccess.models.poi.Poi
import com.brabevel.core.map.ui.MapDrawable
import com.brabevel.core.map.ui.PoiView

internal class HighlightMapDrawableTask (private val fragment: PTRMapFragment,
                               private val mapDrawable: MapDrawable,
                               private val shouldScroll: Boolean) : () -> Unit {

    override fun invoke() {
        fragment.executor.execute({
            fragment.mapDrawableHandler?.addMapDrawable(mapDrawable)
            // Selection is set even when no view is found below, so the fragment can hold a
            // selected drawable that was never highlighted.
            fragment.selectedMapDrawable = mapDrawable

            fragment.mapDrawableHandler?.mapDrawableMap?.get(mapDrawable.identifier)?.let {

                fragment.mapDrawableHandler?.highlightMapDrawable(mapDrawable)
                if (shouldScroll) { fragment.mapCanvas.scrollTo(mapDrawable.x, mapDrawable.y, true, false) }

                // Only a PoiView whose drawable is also a Poi updates the clash resolver, and
                // resolve is posted to mapCanvas rather than run inline.
                if (it is PoiView) {
                    (mapDrawable as? Poi)?.let { poi ->
                        fragment.poiViewClashResolver?.setSelectedPoi(poi)
                        fragment.mapCanvas.post {
                            fragment.poiViewClashResolver?.resolve()
                        }
                    }
                }

                fragment.mapTrackingModeHandler?.handlePoiHighlighted()
            }
        })
    }
}
