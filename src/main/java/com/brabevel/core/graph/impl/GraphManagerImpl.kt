package com.brabevel.core.graph.impl

import com.brabevel.GraphManager
import com.brabevel.core.management.models.Venue
import com.brabevel.core.util.CppSharedPtr

class GraphManagerImpl(private val cppSharedPtr: CppSharedPtr) : GraphManager {

    /**
     * Only the venue's internalIdentifier reaches native code.
     */
    override fun hasDataForVenue(venue: Venue) = hasDataForVenue0(cppSharedPtr, venue.internalIdentifier)

    /**
     * Delegates to hasDataForVenue, so the two checks always agree.
     */
    override fun accept(venue: Venue) = hasDataForVenue(venue)

    private external fun hasDataForVenue0(cppSharedPtr: CppSharedPtr, venueInternalIdentifier: Int): Boolean
}
