package com.brabevel.core.positioning.model

import com.brabevel.core.management.models.Facility
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Venue
import com.brabevel.core.util.CppSharedPtr

class CalculatedLocation(cppPtr: CppSharedPtr) : Location(cppPtr) {

    /**
     * Both enums cross the native boundary by ordinal, so their constants must keep this order.
     */
    enum class LocationType { UNKNOWN, OUTDOOR, TRANSITION, INDOOR }

    enum class LocationState { ACTIVE, LOST }

    /**
     * An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
     */
    val type: LocationType
        get() = LocationType.values()[getType0(cppPtr)]

    val state: LocationState
        get() = LocationState.values()[getState0(cppPtr)]

    val accuracy: Float
        get() = getAccuracy0(cppPtr)

    val orientationAccuracy: Float
        get() = getOrientationAccuracy0(cppPtr)

    /**
     * Creates a new native location. A null venue, facility or level is passed as a null handle.
     */
    constructor(
        x: Float, y: Float, latitude: Double, longitude: Double,
        venue: Venue?, facility: Facility?, level: Level?, type: LocationType, state: LocationState
    ) : this(
        createCalculatedLocation0(
            x, y, latitude, longitude, venue?.cppSharedPtr, facility?.cppSharedPtr, level?.cppSharedPtr,
            type.ordinal, state.ordinal
        )
    )

    private external fun getType0(cppSharedPtr: CppSharedPtr): Int

    private external fun getState0(cppSharedPtr: CppSharedPtr): Int

    private external fun getAccuracy0(cppSharedPtr: CppSharedPtr): Float

    private external fun getOrientationAccuracy0(cppSharedPtr: CppSharedPtr): Float

    companion object {
        @JvmStatic
        private external fun createCalculatedLocation0(
            x: Float, y: Float, latitude: Double, longitude: Double,
            venuePtr: CppSharedPtr?, facilityPtr: CppSharedPtr?, levelPtr: CppSharedPtr?,
            type: Int, state: Int
        ): CppSharedPtr
    }
}
