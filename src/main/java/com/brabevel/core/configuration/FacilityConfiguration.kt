package com.brabevel.core.configuration

/** Geographic corners of a facility's map. */
class FacilityConfiguration(
    val latitudeTopLeft: Double,
    val longitudeTopLeft: Double,
    val latitudeTopRight: Double,
    val longitudeTopRight: Double,
    val latitudeBottomLeft: Double,
    val longitudeBottomLeft: Double
)
