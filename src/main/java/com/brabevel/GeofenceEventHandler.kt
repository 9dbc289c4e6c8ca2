package com.brabevel

import android.content.Context

/**
 * Handed to the geofence scanner when Pointr creates it.
 */
class GeofenceEventHandler(context: Context)
