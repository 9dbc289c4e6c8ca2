package com.brabevel.core.wall.impl

import com.brabevel.WallAccessor
import com.brabevel.core.management.models.Venue
import com.brabevel.core.util.CppSharedPtr

class WallManagerImpl(private val cppSharedPtr: CppSharedPtr) : WallAccessor {

    /**
     * The venue crosses to native only as its internal identifier.
     */
    override fun hasDataForVenue(venue: Venue) = hasDataForVenue0(cppSharedPtr, venue.internalIdentifier)

    private external fun hasDataForVenue0(cppSharedPtr: CppSharedPtr, venueInternalIdentifier: Int): Boolean
}
