package com.brabevel.core.management.internal

import android.content.Context
import com.brabevel.core.dataaccess.models.geofence.Geofence
import com.brabevel.core.management.ConfigurationManager
import com.brabevel.core.management.GeofenceManager
import com.brabevel.core.management.models.Facility
import com.brabevel.core.util.CppSharedPtr

internal class GeofenceManagerImpl(
    private val nativeRef: CppSharedPtr,
    private val context: Context,
    private val configurationManager: ConfigurationManager
) : GeofenceManager {

    /**
     * toList copies the native array into a new list, so later changes to the list do not reach
     * native memory.
     */
    override fun getGeofences(facility: Facility): List<Geofence> = getGeofences0(nativeRef, facility.cppSharedPtr).toList()

    private external fun getGeofences0(ptr: CppSharedPtr, facility: CppSharedPtr): Array<Geofence>
}
