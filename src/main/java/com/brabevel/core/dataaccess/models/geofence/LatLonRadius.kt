package com.brabevel.core.dataaccess.models.geofence

/**
 * Centre latitude and longitude with a radius. No range checks are made.
 */
class LatLonRadius(val lat: Double, val lon: Double, val radius: Double)
