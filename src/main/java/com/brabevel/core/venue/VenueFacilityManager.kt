/*
 * Declares lookups of facilities and venues by integer internal or string external identifier,
 * mapped beacons by venue, facility and level ids, and a venue set, with listeners registered
 * through the inherited Advertiser methods.
 */
package com.brabevel.core.venue

import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.interfaces.Advertiser
import com.brabevel.core.management.models.Facility
import com.brabevel.core.management.models.MappedBeacon
import com.brabevel.core.management.models.Venue

interface VenueFacilityManager : Advertiser<VenueFacilityManager.Listener> {

    fun getFacility(facilityInternalIdentifier: Int): Facility?
    fun getFacility(facilityExternalIdentifier: String): Facility?
    fun getMappedBeacons(venueId: Int, facilityId: Int, levelId: Int): Set<MappedBeacon>
    fun getVenue(venueInternalIdentifier: Int): Venue?
    fun getVenue(venueExternalIdentifier: String): Venue?
    val venues: Set<Venue>

    /**
     * Callback type accepted by addListener and removeListener; its single method takes no
     * arguments.
     */
    interface Listener : PTRListener {
        fun onVenueFacilityManagerDataChanged()
    }

}
