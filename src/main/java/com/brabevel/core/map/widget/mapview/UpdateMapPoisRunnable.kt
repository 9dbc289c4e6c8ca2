/*
 * Rebuilds the map drawables for one level. The level's drawables come from the supplier and the
 * current selection is appended. Then, on the executor, every drawable on the handler is removed,
 * the list is re-added, and clash resolution is refreshed with a refresh.
 */
package com.brabevel.core.map.widget.mapview

import com.brabevel.fallback
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.ui.MapDrawable
import com.brabevel.core.nativecore.wrappers.Plog

class UpdateMapPoisRunnable(private val fragment: PTRMapFragment, private val level: Level?) : Runnable {
    override fun run() {
        // A null level only logs a warning and queues removal of all drawables.
        if (level == null) {
            Plog.w("Level is null on call to updateMapForPois. Removing all map drawables!")

            fragment.executor.execute {
                fragment.mapDrawableHandler?.removeAllDrawables()
            }

            return
        }

        fragment.mapDrawableSupplier?.getListOfDrawablesForLevel(level)?.let {
            Plog.v("Available poi size for (level = ${fragment.mapDataHandler?.level} is ${it.size}")
            // The list and the selection are gathered on the calling thread. For example, four
            // level drawables plus a selection give five adds in the task.
            val pois = ArrayList<MapDrawable>()
            pois.addAll(it)

            fragment.selectedMapDrawable?.let {
                pois.add(it)
            }

            fragment.executor.execute(Runnable {
                fragment.mapDrawableHandler?.hideUserPosition()
                // Removing everything before adding replaces the previous set rather than merging
                // with it.
                fragment.mapDrawableHandler?.removeAllDrawables()

                for (poi in pois) {
                    fragment.mapDrawableHandler?.addMapDrawable(poi)
                }

                fragment.poiViewClashResolver?.resolveWithRefresh()
            })
        }.fallback {
            fragment.executor.execute {
                fragment.mapDrawableHandler?.removeAllDrawables()
            }
        }
    }
}
