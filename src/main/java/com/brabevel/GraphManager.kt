package com.brabevel

import com.brabevel.core.management.models.Venue

/**
 * Tells whether the graph data of a venue is there; accept answers the same as hasDataForVenue.
 */
interface GraphManager {

  fun accept(venue: Venue): Boolean

  /**
   * Only this check reads the data. accept gives the same answer.
   */
  fun hasDataForVenue(venue: Venue): Boolean
}
