package com.brabevel

/**
 * Source of the location input (beacons, GPS, geofence events) fed to the native core.
 */
interface LocationDataSupplier
