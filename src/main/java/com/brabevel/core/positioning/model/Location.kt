/*
 * Wraps a native location object held through a shared pointer and exposes its coordinates, venue
 * hierarchy and validity checks as Kotlin properties. Each property calls into native code on
 * every read. The venue, facility and level getters wrap the returned pointer in a new object each
 * time, or give null when native code returns none. A Location can be built from an existing
 * pointer, from a latitude/longitude on a level through createFromLatLon, or from a parcel, where
 * native code serializes and restores the whole object as bytes.
 */
package com.brabevel.core.positioning.model

import android.os.Parcel
import android.os.Parcelable
import com.brabevel.FallbackRunner
import com.brabevel.core.dataaccess.models.geofence.LatLon
import com.brabevel.core.management.models.Facility
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Venue
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.GeometryUtils
import com.brabevel.core.util.Point2D

open class Location(@JvmField val cppPtr: CppSharedPtr) : Parcelable {

    open val x
        get() = getX0(cppPtr)

    open val y
        get() = getY0(cppPtr)

    open val latitude
        get() = getLatitude0(cppPtr)

    open val longitude
        get() = getLongitude0(cppPtr)

    open val venue
        get() = getVenue0(cppPtr)?.let { Venue(it) }

    open val facility
        get() = getFacility0(cppPtr)?.let { Facility(it) }

    open val level
        get() = getLevel0(cppPtr)?.let { Level(it) }

    open val isValid
        get() = isValid0(cppPtr)

    open val isGpsValid
        get() = isGpsValid0(cppPtr)

    open val isValidExceptVenueFacility
        get() = isValidExceptVenueFacility0(cppPtr)

    open val isValidExceptVenue
        get() = isValidExceptVenue0(cppPtr)

    /**
     * Builds the native object from a geographic point, with facility-local x and y worked out
     * from the level's facility in createFromLatLon.
     */
    constructor(latLon: LatLon, level: Level) : this(createFromLatLon(latLon, level))

    override fun toString(): String = "($x, $y) R =  @${level} "

    /**
     * Locations are equal when both coordinate pairs and the level match; venue and facility are
     * not compared, and both sides re-read their values from native code.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Location) {
            return false
        }
        return x == other.x &&
                y == other.y &&
                latitude == other.latitude &&
                longitude == other.longitude &&
                level == other.level
    }

    /**
     * Uses the same fields as equals. A float x or y that equals zero hashes to 0, and since -0f
     * == 0f this also covers -0f, so both zeros agree with equals. Each double folds its 64 bits
     * into 32 by xoring the high and low halves.
     */
    override fun hashCode(): Int {
        var result = if (x != 0f) x.toBits() else 0
        result = 31 * result + if (y != 0f) y.toBits() else 0
        result = 31 * result + latitude.toBits().let { (it xor (it ushr 32)).toInt() }
        result = 31 * result + longitude.toBits().let { (it xor (it ushr 32)).toInt() }
        result = 31 * result + (level?.hashCode() ?: 0)
        return result
    }

    private external fun getX0(cppSharedPtr: CppSharedPtr): Float

    private external fun getY0(cppSharedPtr: CppSharedPtr): Float

    private external fun getLatitude0(cppSharedPtr: CppSharedPtr): Double

    private external fun getLongitude0(cppSharedPtr: CppSharedPtr): Double

    private external fun getVenue0(cppSharedPtr: CppSharedPtr): CppSharedPtr?

    private external fun getFacility0(cppSharedPtr: CppSharedPtr): CppSharedPtr?

    private external fun getLevel0(cppSharedPtr: CppSharedPtr): CppSharedPtr?

    private external fun isValid0(cppSharedPtr: CppSharedPtr): Boolean

    private external fun isGpsValid0(cppSharedPtr: CppSharedPtr): Boolean

    private external fun isValidExceptVenueFacility0(cppSharedPtr: CppSharedPtr): Boolean

    private external fun isValidExceptVenue0(cppSharedPtr: CppSharedPtr): Boolean

    private external fun serializeLocation0(cppSharedPtr: CppSharedPtr): ByteArray

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the native serialized bytes go into the parcel, and flags are not used.
        dest.writeByteArray(serializeLocation0(cppPtr))
    }

    companion object {

        /**
         * Loads the native library when the class is initialized, before any external function can
         * run.
         */
        init {
            System.loadLibrary("multiplatform")
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<Location> {
            override fun createFromParcel(parcel: Parcel): Location {
                // A missing byte array is sent on as an empty array rather than null, so the
                // native deserializer decides what that yields.
                return Location(deserializeLocation0(parcel.createByteArray() ?: ByteArray(0)))
            }

            override fun newArray(size: Int): Array<Location?> = arrayOfNulls(size)
        }

        @JvmStatic
        private external fun createLocation0(
            x: Float,
            y: Float,
            latitude: Double,
            longitude: Double,
            venuePtr: CppSharedPtr?,
            facilityPtr: CppSharedPtr?,
            levelPtr: CppSharedPtr
        ): CppSharedPtr

        @JvmStatic
        private external fun deserializeLocation0(bytes: ByteArray): CppSharedPtr

        /**
         * Returns a native pointer rather than a Location; the secondary constructor wraps it.
         */
        fun createFromLatLon(latLon: LatLon, level: Level): CppSharedPtr {
            val facility = level.facility
            // Without a facility (or a converted point) the location sits at the origin
            val point: Point2D = FallbackRunner.tryOrCatch(
                { facility?.let { GeometryUtils.getPointrCoordinatesFromLatLngForFacility(latLon, it) } },
                { Point2D(0f, 0f) })
            // x and y come from the facility conversion, while latitude and longitude are kept
            // exactly as given, so after the origin fallback the two pairs no longer describe the
            // same point.
            val x = point.x
            val y = point.y
            val latitude = latLon.latitude
            val longitude = latLon.longitude
            // Venue and facility pointers are null when the level has no facility, but the level
            // pointer is always passed.
            val venue = facility?.venue
            return createLocation0(
                x, y, latitude, longitude,
                venue?.cppSharedPtr,
                facility?.cppSharedPtr,
                level.cppSharedPtr
            )
        }
    }
}
