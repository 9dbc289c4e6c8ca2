/*
 * Brings a poi picked in the search fragment into view on the map fragment. The map fragment is
 * held only weakly, so every map call is skipped once it is gone. A picked row turns tracking off.
 * If the poi's level is already shown, the poi is selected at once. Otherwise the handler switches
 * level and registers a listener that selects the poi only after that level appears. Both paths
 * end in doSelectPoi.
 */
package com.brabevel.core.map.widget.search

import android.os.Handler
import android.os.Looper
import com.brabevel.core.dataaccess.models.poi.Poi
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.widget.maptrackingmode.MapTrackingMode
import com.brabevel.core.map.widget.mapview.PTRMapFragment
import com.brabevel.core.map.widget.mapview.PTRMapFragmentListener
import com.brabevel.core.map.widget.util.internal.showMapViewComponents
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.poi.models.PoiContainer
import java.lang.ref.WeakReference

open class DefaultSearchFragmentHandler(mapFragment: PTRMapFragment) : PTRSearchFragmentListener {

    internal val mapViewFragment = WeakReference(mapFragment)

    /**
     * Only the first poi of the container is used, and an empty container just dismisses the
     * fragment.
     */
    override fun onSearchRowEvent(fragment: PTRSearchFragment, poiContainer: PoiContainer, event: SearchResultRowEvent) {
        fragment.dismiss()
        poiContainer.poiList.firstOrNull()?.let { poi ->
            mapViewFragment.get()?.setMapTrackingMode(MapTrackingMode.NO_TRACKING)

            if (mapViewFragment.get()?.currentLevel == poi.level) {
                doSelectPoi(poi)
            } else {
                // Switch to the poi's level first and select it once that level's map is shown; a
                // poi with no level leaves the map as it is
                mapViewFragment.get()?.mapDataHandler?.set(poi.level ?: return@let)
                mapViewFragment.get()?.addListener(object : PTRMapFragmentListener {
                    override fun onMapChanged(mapFragment: PTRMapFragment, level: Level) {
                        if (level == poi.level) {
                            // Selection is held back until the map canvas has laid out, then for
                            // another 100 ms on the main looper.
                            mapFragment.doOnGlobalLayout(mapFragment.mapCanvas, Runnable {
                                Handler(Looper.getMainLooper()).postDelayed({ doSelectPoi(poi) }, 100)
                            })
                            // The listener stays registered through changes to other levels and
                            // removes itself only once the poi's level arrives.
                            mapViewFragment.get()?.removeListener(this)
                        }
                    }
                })
            }

        }
    }

    /**
     * Highlights the poi, zooms to it, opens its detail view as a one-poi container and restores
     * the map's view components, or does nothing if the map fragment is gone.
     */
    internal fun doSelectPoi(poi: Poi) {
        mapViewFragment.get()?.let {
            it.highlightMapDrawable(poi, true)
            it.zoomTo(poi)
            it.showPoiDetailView(PoiContainer(poi))
            it.showMapViewComponents()
        }
    }

    override fun onSearchInput(searchQuery: String) {
        Plog.d("Poi searched with query = $searchQuery")
    }
}
