package com.brabevel.core.map.widget.poi

/**
 * Sent by the card's two buttons.
 */
enum class PoiDetailViewEvent {
    DISMISS,
    NAVIGATE_TO_POI
}
