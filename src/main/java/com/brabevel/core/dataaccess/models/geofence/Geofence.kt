package com.brabevel.core.dataaccess.models.geofence

import com.brabevel.core.util.CppSharedPtr

class Geofence(@JvmField val cppSharedPtr: CppSharedPtr) {

    /**
     * Read from native code on every access, not cached.
     */
    val id: Long
        get() = getId0(cppSharedPtr)

    val center: LatLon
        get() = getCenter0(cppSharedPtr)

    private external fun getCenter0(cppSharedPtr: CppSharedPtr): LatLon

    private external fun getId0(cppSharedPtr: CppSharedPtr): Long
}
