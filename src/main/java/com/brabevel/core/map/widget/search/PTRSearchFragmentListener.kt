package com.brabevel.core.map.widget.search

import com.brabevel.core.poi.models.PoiContainer

interface PTRSearchFragmentListener {
    fun onSearchRowEvent(fragment: PTRSearchFragment, poiContainer: PoiContainer, event: SearchResultRowEvent)

    /**
     * Receives the query text.
     */
    fun onSearchInput(searchQuery: String)
}
