package com.brabevel.core.management;

import com.brabevel.core.dataaccess.models.geofence.Geofence;
import com.brabevel.core.management.models.Facility;

import java.util.List;

public interface GeofenceManager {
    /**
     * The implementation reads the geofences from the native core per facility.
     */
    List<Geofence> getGeofences(Facility facility);
}
