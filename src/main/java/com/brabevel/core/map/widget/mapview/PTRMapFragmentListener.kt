package com.brabevel.core.map.widget.mapview

import android.view.MotionEvent
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.widget.maptrackingmode.MapTrackingMode
import com.brabevel.core.map.widget.poi.PoiDetailViewEvent
import com.brabevel.core.map.widget.route.RouteHeaderView
import com.brabevel.core.poi.models.PoiContainer

/** Events of a [PTRMapFragment]; all arrive on the UI thread except onMapTrackingModeChangedTo. */
interface PTRMapFragmentListener {
    /**
     * Optional, as are all the events except onMapChanged.
     */
    fun onMapSingleTapped(mapFragment: PTRMapFragment, event: MotionEvent) {}

    /** A level has been drawn. */
    fun onMapChanged(mapFragment: PTRMapFragment, level: Level)

    fun onMapTrackingModeChangedTo(mapFragment: PTRMapFragment, previousTrackingMode: MapTrackingMode, newTrackingMode: MapTrackingMode) {}

    /**
     * poiContainer is null if the card was never shown.
     */
    fun onPoiDetailViewEvent(mapFragment: PTRMapFragment, event: PoiDetailViewEvent, poiContainer: PoiContainer?) {}

    fun onRouteHeaderViewEvent(mapFragment: PTRMapFragment, event: RouteHeaderView.Event, view: RouteHeaderView) {}
}
