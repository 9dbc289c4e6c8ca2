package com.brabevel

import com.brabevel.core.management.models.Venue

interface WallAccessor {
    /**
     * True when wall data for this venue is present.
     */
    fun hasDataForVenue(venue: Venue): Boolean
}
