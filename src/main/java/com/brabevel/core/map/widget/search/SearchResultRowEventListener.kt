package com.brabevel.core.map.widget.search

import com.brabevel.core.poi.models.PoiContainer

interface SearchResultRowEventListener {
    /**
     * Called by a result row with the POIs it stands for.
     */
    fun onSearchResultRowEvent(poiContainer: PoiContainer, event: SearchResultRowEvent)
}
