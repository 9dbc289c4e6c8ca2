package com.brabevel

import com.brabevel.core.management.models.Venue

/**
 * Lets callers decide per venue whether it is kept; true keeps it.
 */
interface VenueFilter {

  fun accept(venue: Venue): Boolean

  fun hasDataForVenue(venue: Venue): Boolean
}
