package com.brabevel.core.poi.models

import com.brabevel.core.dataaccess.models.poi.Poi

class PoiContainer(val poiList: List<Poi>) {

    /**
     * A single Poi becomes a one-element list.
     */
    constructor(poi: Poi) : this(listOf(poi))
}
