package com.brabevel.core.map.widget.maptrackingmode

/**
 * The order matters: the tracking button shows each mode as state ordinal + 1.
 */
enum class MapTrackingMode {
    NO_TRACKING,
    LOCATION_TRACKING,
    LOCATION_TRACKING_WITH_ROTATION,
    PATH_TRACKING
}
