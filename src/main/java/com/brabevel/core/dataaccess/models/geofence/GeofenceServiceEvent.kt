package com.brabevel.core.dataaccess.models.geofence

/**
 * Event type 0 is enter, 1 is exit.
 */
class GeofenceServiceEvent(val id: Long?, val latLonRadius: LatLonRadius?, var eventType: Int)
