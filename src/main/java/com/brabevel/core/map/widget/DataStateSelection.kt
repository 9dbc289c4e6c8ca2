package com.brabevel.core.map.widget

import com.brabevel.core.management.models.Facility
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Venue

/**
 * What a data-load check looks at: a venue, a facility of it or one of its levels.
 */
class DataStateSelection private constructor(val venue: Venue, val facility: Facility?, val level: Level?) {

    constructor(venue: Venue) : this(venue, null, null)

    /**
     * Throws when the facility has no venue, and likewise for a level without a facility.
     */
    constructor(facility: Facility) : this(facility.venue!!, facility, null)

    constructor(level: Level) : this(level.facility!!, level)

    private constructor(facility: Facility, level: Level) : this(facility.venue!!, facility, level)

    /**
     * Compares the venue only; facility and level are ignored.
     */
    fun checkMatches(venue: Venue): Boolean = this.venue == venue

    /**
     * A venue-only selection matches just the first level of the venue's first facility.
     */
    fun checkMatches(level: Level): Boolean = getEffectiveLevel() == level

    /**
     * The selected level, else the selected facility's first level, else the venue's first facility's first level.
     */
    fun getEffectiveLevel(): Level? =
        level ?: facility?.levels?.firstOrNull() ?: venue.facilities.firstOrNull()?.levels?.firstOrNull()

    override fun toString() = "DataStateSelection(venue=$venue, facility=$facility, level=$level)"
}
