package com.brabevel.core.map.widget.search

enum class SearchResultRowEvent {
    /**
     * The row was tapped to show its POI.
     */
    SHOW_POI
}
