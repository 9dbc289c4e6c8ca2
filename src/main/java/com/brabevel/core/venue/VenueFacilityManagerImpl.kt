/*
 * Answers venue, facility and beacon queries by passing the held native pointer to JNI functions
 * and wrapping each returned pointer in a Facility, Venue or MappedBeacon model. Every lookup also
 * passes orFallback a supplier from this package that logs the requested identifier when invoked.
 * Listener bookkeeping comes from NativeAdvertiser, given the same pointer, for which this class
 * supplies the native add and remove calls.
 */
package com.brabevel.core.venue

import com.brabevel.NativeAdvertiser
import com.brabevel.orFallback
import com.brabevel.core.management.models.Facility
import com.brabevel.core.management.models.MappedBeacon
import com.brabevel.core.management.models.Venue
import com.brabevel.core.util.CppSharedPtr

internal class VenueFacilityManagerImpl constructor(
    private val cppSharedPtr: CppSharedPtr
) : NativeAdvertiser<VenueFacilityManager.Listener>(cppSharedPtr), VenueFacilityManager {

    /**
     * Runs once when the class is initialised, before any external function here can be called;
     * without it those calls fail to link.
     */
    companion object {
        init {
            System.loadLibrary("multiplatform")
        }
    }

    /**
     * Hands the listener to native code and returns the wrapper pointer made for it, the kind of
     * pointer removeListener0 takes back.
     */
    override fun createListenerWrapper(ptr: CppSharedPtr, listener: VenueFacilityManager.Listener): CppSharedPtr =
        addListener0(ptr, listener)

    /**
     * A null model pointer builds no Facility, so orFallback receives null together with the
     * fallback for this identifier; the string overload and both getVenue overloads follow the
     * same pattern.
     */
    override fun getFacility(facilityInternalIdentifier: Int): Facility? {
        val facilityModel = getFacilityFromInternalIdentifier0(cppSharedPtr, facilityInternalIdentifier)
        return orFallback(
            facilityModel?.let { Facility(it) },
            fallbackSupplier = FacilityInternalIdFallback(facilityInternalIdentifier)
        )
    }

    override fun getFacility(facilityExternalIdentifier: String): Facility? {
        val facilityModel = getFacilityFromExternalIdentifier0(cppSharedPtr, facilityExternalIdentifier)
        return orFallback(
            facilityModel?.let { Facility(it) },
            fallbackSupplier = FacilityExternalIdFallback(facilityExternalIdentifier)
        )
    }

    override fun getVenue(venueInternalIdentifier: Int): Venue? {
        val venueModel = getVenueFromInternalIdentifier0(cppSharedPtr, venueInternalIdentifier)
        return orFallback(
            venueModel?.let { Venue(it) },
            fallbackSupplier = VenueInternalIdFallback(venueInternalIdentifier)
        )
    }

    override fun getVenue(venueExternalIdentifier: String): Venue? {
        val venueModel = getVenueFromExternalIdentifier0(cppSharedPtr, venueExternalIdentifier)
        return orFallback(
            venueModel?.let { Venue(it) },
            fallbackSupplier = VenueExternalIdFallback(venueExternalIdentifier)
        )
    }

    /**
     * Makes one native call and builds a new set on every read; toSet drops Venues that compare
     * equal, and the !! relies on orFallback returning this set or the empty set from
     * EmptyVenuesFallback.
     */
    override val venues: Set<Venue> get() {
        val venuesModel = getVenues0(cppSharedPtr)
        val venueSet: Set<Venue>? = venuesModel?.map { Venue(it) }?.toSet()
        return orFallback(venueSet, fallbackSupplier = EmptyVenuesFallback)!!
    }

    override fun getMappedBeacons(
        venueId: Int,
        facilityId: Int,
        levelId: Int
    ): Set<MappedBeacon> {
        // Filtering by the three ids happens in native code; for example an array of three
        // pointers yields three MappedBeacons, fewer if toSet finds equal ones.
        val mappedBeaconModel = getMappedBeacons0(cppSharedPtr, venueId, facilityId, levelId)
        val mappedBeaconSet: Set<MappedBeacon>? = mappedBeaconModel?.map { MappedBeacon(it) }?.toSet()
        return orFallback(mappedBeaconSet, fallbackSupplier = EmptyMappedBeaconsFallback)!!
    }

    private external fun getFacilityFromExternalIdentifier0(
        cppSharedPtr: CppSharedPtr,
        facilityExternalIdentifier: String
    ): CppSharedPtr?

    private external fun getFacilityFromInternalIdentifier0(
        cppSharedPtr: CppSharedPtr,
        facilityInternalIdentifier: Int
    ): CppSharedPtr?

    private external fun getMappedBeacons0(
        cppSharedPtr: CppSharedPtr,
        venueId: Int,
        facilityId: Int,
        level: Int
    ): Array<CppSharedPtr>?

    private external fun getVenueFromExternalIdentifier0(
        cppSharedPtr: CppSharedPtr,
        venueExternalIdentifier: String
    ): CppSharedPtr?

    private external fun getVenueFromInternalIdentifier0(
        cppSharedPtr: CppSharedPtr,
        venueInternalIdentifier: Int
    ): CppSharedPtr?

    private external fun getVenues0(
        cppSharedPtr: CppSharedPtr
    ): Array<CppSharedPtr>?

    protected external fun addListener0(
        nativeRef: CppSharedPtr,
        listener: VenueFacilityManager.Listener
    ): CppSharedPtr

    /**
     * Native implementation of the base class's removeListener0, taking the manager pointer and a
     * listener wrapper pointer.
     */
    external override fun removeListener0(
        nativeRef: CppSharedPtr,
        listenerWrapper: CppSharedPtr
    )

}
