package com.brabevel.core.map.widget.drawable

import com.brabevel.core.management.PoiManager
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.ui.MapDrawable

/** The drawables (POIs) of a level; null when there are none to show. */
fun interface MapDrawableSupplier {
    fun getListOfDrawablesForLevel(level: Level): Collection<MapDrawable>?
}

/** The POIs of the level's venue that lie on the level (an empty search matches every POI). */
internal class PoiMapDrawableSupplier(private val poiManager: PoiManager) : MapDrawableSupplier {
    override fun getListOfDrawablesForLevel(level: Level): Collection<MapDrawable>? {
        val venue = level.facility?.venue ?: return null
        // Null when the search returns null or the level has no facility or venue. Otherwise
        // possibly empty; matching relies on Level equality.
        return poiManager.searchPois(venue, "")?.poiList?.filter { it.level == level }
    }
}
