package com.brabevel.core.dataaccess.models.geofence

data class LatLon(val latitude: Double, val longitude: Double) {

    /**
     * Bounds are inclusive, so (90, 180) is valid. NaN fails both checks.
     */
    fun isValid() = latitude in -90.0..90.0 && longitude in -180.0..180.0
}
